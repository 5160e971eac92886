/*
 * Shows a point of interest's frame pages in a snapping RecyclerView that loops. The lists built
 * here are padded so that position 0 repeats the page at count - 2 and the last position repeats
 * the menu at 1; reaching either end jumps to that twin. onCreateView creates the views, adapter
 * and layout manager that onActivityCreated then relies on. Data flows from the activity-scoped
 * FramePagerViewModel's POI through FramePageLoader into the adapter, while scrolling and the
 * currentIndex LiveData each move the other. Scroll callbacks also track whether a menu page is on
 * screen and resize the top and bottom masks around it.
 */
package com.pelvovel.goldcamera.framepager;

import static com.pelvovel.goldcamera.framepager.FramePage.FrameType.AR;
import static com.pelvovel.goldcamera.framepager.FramePage.FrameType.EMPTY;
import static com.pelvovel.goldcamera.framepager.FramePage.FrameType.MENU;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.render.FrameCacheRepository;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.cameraplus.sdk.userevent.SwipeEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuController;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuViewModel;
import com.pelvovel.goldcamera.root.R;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class FramePagerFragment extends Fragment {
    private RecyclerView recyclerView;
    private FramePagerAdapter adapter;
    private FramePagerViewModel viewModel;
    /**
     * Adapter position treated as current. Both the scroll listener and the currentIndex observer
     * write it and compare against it, so a change made by one is not applied again by the other.
     */
    private int currentPosition;

    /**
     * Whether the first and last partly visible items are MENU pages. They are recomputed only
     * when those positions change, and together they decide menuVisible.
     */
    private boolean firstItemIsMenu, lastItemIsMenu;
    private int firstVisiblePosition, lastVisiblePosition;
    /**
     * Replaced on every orientation change, so code reading this field acts on the manager
     * currently attached.
     */
    private ControllableLinearLayoutManager layoutManager;

    /**
     * Placeholder pages created once in onActivityCreated; the same objects go into the initial
     * list and into every loaded list.
     */
    private FramePage firstMenuPage, lastMenuPage, firstEmptyPage;

    private FrameRenderer frameRenderer;
    private FrameCacheRepository frameCacheRepository;
    private StickerCacheRepository stickerCacheRepository;

    private View rootView, topMask, bottomMask, cameraSpace;
    /**
     * True when a menu page is at either visible edge; pushed to the ViewModel only when it flips.
     */
    private boolean menuVisible;
    /**
     * frameTopMargin comes from the ViewModel. The two mask heights are the last values applied
     * and are compared so that layout is requested only when they change.
     */
    private int frameTopMargin, topMaskHeight, bottomMaskHeight;
    private CheckinMenuViewModel menuViewModel;

    public interface OnFramePageChangeListener {
        void onChange(FramePage page, int position);
    }

    public FramePagerFragment() {

    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.frame_pager, container, false);
        recyclerView = rootView.findViewById(R.id.frameRecyclerView);
        topMask = rootView.findViewById(R.id.topMask);
        bottomMask = rootView.findViewById(R.id.bottomMask);
        cameraSpace = rootView.findViewById(R.id.cameraSpace);
        // renderPageTask queues its render work on this renderer.
        frameRenderer = GoldCamera.getInstance().getPlatform().getFrameRenderer();
        userEventReporter = GoldCamera.getInstance().getPlatform().getUserEventReporter();
        // The adapter calls back into this fragment to render pages and to build the check-in
        // menu. The sticker listener keeps the ViewModel's sticker state in step and re-evaluates
        // whether paging is allowed.
        adapter = new FramePagerAdapter(this::renderPageTask, this::createCheckinMenu, new FramePagerAdapter.StickerListener() {
            @Override
            public void onStickerMoved(StickerFramePage stickerFramePage) {
                viewModel.setStickerMoved(stickerFramePage);
            }

            @Override
            public void onStickerSelected() {
                viewModel.setStickerSelected(true);
                updateScrollable();
            }

            @Override
            public void onStickerDeselected() {
                viewModel.setStickerSelected(false);
                // Deselecting also clears the moved sticker, so the ViewModel no longer points at
                // the old page.
                viewModel.setStickerMoved(null);
                updateScrollable();
            }
        });

        recyclerView.setHasFixedSize(true);
        // Starts horizontal. The orientation observer swaps in a new manager whenever the
        // orientation LiveData emits, including its initial PORTRAIT value.
        layoutManager = new ControllableLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Snaps one page at a time; SinglePagerSnapHelper filters slow flings.
        PagerSnapHelper snapHelper = new SinglePagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    /**
     * Assigned in onCreateView and used by the scroll listener to report swipes.
     */
    private UserEventReporter userEventReporter;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both ViewModels are scoped to the activity, so their state outlives this fragment's view
        // and is shared with anything else using the activity's provider.
        viewModel = ViewModelProviders.of(getActivity()).get(FramePagerViewModel.class);
        menuViewModel = ViewModelProviders.of(getActivity()).get(CheckinMenuViewModel.class);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The loop jumps use positions 1 and count - 2, so lists of two items or fewer are
                // ignored; the initial placeholder list already has four.
                if (adapter.getItemCount() > 2) {
                    int firstVisibleItemPos = layoutManager.findFirstVisibleItemPosition(),
                            lastVisibleItemPos = layoutManager.findLastVisibleItemPosition();
                    // -1 means no item is laid out yet, and the previous menu flags are then kept.
                    if (firstVisibleItemPos != -1) {
                        if (firstVisibleItemPos != firstVisiblePosition) {
                            firstVisiblePosition = firstVisibleItemPos;
                            firstItemIsMenu = adapter.get(firstVisibleItemPos).getFrameType() == FramePage.FrameType.MENU;
                        }
                    }
                    if (lastVisibleItemPos != -1) {
                        if (lastVisibleItemPos != lastVisiblePosition) {
                            lastVisiblePosition = lastVisibleItemPos;
                            lastItemIsMenu = adapter.get(lastVisibleItemPos).getFrameType() == FramePage.FrameType.MENU;
                        }
                    }
                    // Example: with [B, menu, empty, A, B, menu], scrolling until positions 4 and
                    // 5 are visible makes lastItemIsMenu true. menuVisible = true is then
                    // published once.
                    if (menuVisible != (firstItemIsMenu || lastItemIsMenu)) {
                        menuVisible = firstItemIsMenu || lastItemIsMenu;
                        viewModel.setMenuVisible(menuVisible);
                        if (menuVisible) {
                            Timber.d("Menu visible");
                        } else {
                            Timber.d("Menu gone");
                        }
                    }
                    // Only a fully visible item counts as arrived, so half-scrolled states do not
                    // change the current page.
                    int firstCompletePos = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (firstCompletePos != -1 && firstCompletePos != currentPosition) {
                        Timber.d("Scrolled to %d", firstCompletePos);
                        // Position 0 is a copy of count - 2 and the last position is a copy of the
                        // menu at 1, so an unanimated jump hides the seam. With six items,
                        // arriving at 0 moves to 4 and arriving at 5 moves to 1.
                        if (firstCompletePos == 0) {
                            Timber.d("Looped from 0");
                            currentPosition = adapter.getItemCount() - 2;
                            recyclerView.scrollToPosition(currentPosition);
                        } else if (firstCompletePos == adapter.getItemCount() - 1) {
                            Timber.d("Looped from end");
                            currentPosition = 1;
                            recyclerView.scrollToPosition(currentPosition);
                        } else {
                            currentPosition = firstCompletePos;
                        }
                        // The currentIndex observer then finds currentPosition already equal, so
                        // it does not scroll and only updates the current page. Every position
                        // change, loop jumps included, is reported as a swipe.
                        viewModel.setCurrentIndex(currentPosition);
                        userEventReporter.reportEvent(new SwipeEvent());
                    }
                    // Runs on every scroll callback while the list has more than two items,
                    // because the menu view's top moves with the scroll.
                    updateMaskHeights();
                }
            }
        });
        // The two menu pages and the first empty page are kept in fields to pad every loaded list;
        // the second empty page only fills position 0 here.
        firstMenuPage = new FramePage(null, MENU);
        firstEmptyPage = new FramePage(null, EMPTY);
        lastMenuPage = new FramePage(null, MENU);
        FramePage secondEmptyPage = new FramePage(null, EMPTY);

        // The initial list [empty, menu, empty, menu] already follows the loop padding: position 0
        // matches count - 2, and the last position matches 1.
        List<FramePage> pages = new ArrayList<>(3);
        pages.add(secondEmptyPage);
        pages.add(firstMenuPage);
        pages.add(firstEmptyPage);
        pages.add(lastMenuPage);
        adapter.updatePages(pages);
        // Position 2 is firstEmptyPage, between the opening menu and the frames. The close and
        // camera buttons return here.
        currentPosition = 2;
        viewModel.setCurrentIndex(currentPosition);
        recyclerView.scrollToPosition(currentPosition);

        CameraPlusPlatform platform = GoldCamera.getInstance().getPlatform();
        FrameLoader frameLoader = platform.getFrameLoader();
        frameCacheRepository = platform.getFrameCacheRepository();
        stickerCacheRepository = platform.getStickerCacheRepository();
        // One loader per onActivityCreated call. Its all-processed LiveData is forwarded to the
        // ViewModel, with null values skipped.
        FramePageLoader pageLoader = new FramePageLoader(frameLoader, frameCacheRepository, stickerCacheRepository, frameRenderer);
        pageLoader.areAllPagesProcessed().observe(this, areAllPagesProcessed -> {
            if (areAllPagesProcessed != null) {
                viewModel.setAllPagesProcessed(areAllPagesProcessed);
            }
        });
        // switchMap drops the previous source when a new POI arrives, so only the latest POI's
        // pages reach the observer below. Only the first frame info's type picks the branch.
        // "deep_ar" turns every info into an AR page without loading. Anything else, including an
        // empty list, goes through FramePageLoader with the current orientation and location.
        Transformations.switchMap(viewModel.getPoi(), poi -> {
            if (poi.getFrameInfoList().size() > 0 &&
                    poi.getFrameInfoList().get(0).getFrameType().equals("deep_ar")) {
                List<FramePage> framePages = new ArrayList<>();
                for (FrameInfo frameInfo : poi.getFrameInfoList()) {
                    framePages.add(new FramePage(new Frame(frameInfo), AR));
                }
                MutableLiveData<List<FramePage>> result = new MutableLiveData<>();
                // postValue delivers the list on a later main-thread pass, not during this
                // mapping.
                result.postValue(framePages);
                return result;
            } else {
                return pageLoader.loadFramePages(poi, viewModel.getOrientation().getValue(), viewModel.getSpaceTimeLocation(), false);
            }
        }).observe(this, loadedPages -> {
            // loadedPages is changed in place. The menu and empty page go to the front, the last
            // loaded page is copied to index 0, and the closing menu is appended. With frames A
            // and B the result is [B, menu, empty, A, B, menu]. With no frames, the copy is the
            // empty page.
            if (loadedPages != null) {
                loadedPages.add(0, firstMenuPage);
                loadedPages.add(1, firstEmptyPage);
                loadedPages.add(0, loadedPages.get(loadedPages.size() - 1));
                loadedPages.add(lastMenuPage);
                // setPoi sets resetList when the POI key changed. It is cleared here, so only the
                // first list for a new POI is force-applied and later emissions use the normal
                // update.
                if (viewModel.isResetList()) {
                    viewModel.setResetList(false);
                    adapter.forceUpdatePages(loadedPages);
                } else {
                    adapter.updatePages(loadedPages);
                }
                // Storing the list also fires the getPages observer, which passes the same list to
                // adapter.updatePages again.
                viewModel.setPages(loadedPages);
            }
        });

        viewModel.getPages().observe(this, adapter::updatePages);
        // Maps the two end copies onto their twins the same way the scroll listener does. It
        // scrolls only when the result differs from currentPosition, and animates only if the last
        // setCurrentIndex asked for it. With six items, index 0 becomes 4 and the current page is
        // item 4. A null current page is stored when the remapped index still sits at or beyond an
        // end, as with two or fewer items or an index past the end.
        viewModel.getCurrentIndex().observe(this, index -> {
            if (index != null) {
                if (index == 0) {
                    index = adapter.getItemCount() - 2;
                } else if (index == adapter.getItemCount() - 1) {
                    index = 1;
                }
                if (currentPosition != index) {
                    currentPosition = index;
                    if (viewModel.isAnimated()) {
                        recyclerView.smoothScrollToPosition(currentPosition);
                    } else {
                        recyclerView.scrollToPosition(currentPosition);
                    }
                }
                if (index <= 0 || index >= adapter.getItemCount() - 1) {
                    viewModel.setCurrentPage(null);
                } else {
                    viewModel.setCurrentPage(adapter.get(index));
                }
            }
        });
        // Portrait pages scroll horizontally and landscape pages vertically; REVERSE_LANDSCAPE
        // also reverses the order. A new layout manager is installed and the adapter set again,
        // then the list is scrolled back to currentPosition. The field now holds the new manager,
        // so later scroll and scrollable calls target it.
        viewModel.getOrientation().observe(this, orientation -> {
            if (orientation != null) {
                //LinearLayoutManager.HORIZONTAL -> 0 and VERTICAL -> 1
                int orientationInt = orientation.isPortrait() ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL;
                boolean reverseLayout = orientation == ScreenOrientation.REVERSE_LANDSCAPE;
                layoutManager = new ControllableLinearLayoutManager(getContext(), orientationInt, reverseLayout);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
                adapter.setOrientation(orientation, viewModel.getWidth(), viewModel.getHeight());
                recyclerView.scrollToPosition(currentPosition);
            }
        });
        // The margin goes to the adapter and is kept for updateMaskHeights.
        viewModel.getFrameTopMargin().observe(this, i -> {
            if (i != null) {
                frameTopMargin = i;
                adapter.updateTopImageMargin(frameTopMargin);
            }
        });
        // Paging stays locked while a sticker is selected, even if movement is enabled;
        // updateScrollable applies the same rule from the sticker callbacks.
        viewModel.isMovementEnabled().observe(this, movementEnabled -> {
            adapter.setMovementEnabled(movementEnabled);
            layoutManager.setScrollable(movementEnabled && !viewModel.isStickerSelected());
        });
    }

    /**
     * Called by the adapter with the menu page's view and its camera button. The close and camera
     * buttons both scroll back to position 2 and mark the index change as animated.
     */
    private CheckinMenuController createCheckinMenu(View menu, View cameraButton) {
        CheckinMenuController menuController = new CheckinMenuController(menu);
        menuController.getCloseButton().setOnClickListener(v -> {
            recyclerView.smoothScrollToPosition(2);
            viewModel.setCurrentIndex(2, true);
        });
        menuController.getExitButton().setOnClickListener(v -> getActivity().finish());
        // Row 0 selects the global entry, and row n selects cell n - 1; for example, row 3 selects
        // cell 2.
        menuController.setOnItemClickListener((adapterView, view, position, id) -> {
            if (position == 0) {
                menuViewModel.selectGlobal(true);
            } else {
                menuViewModel.selectCell(position - 1, true);
            }
        });
        menuController.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the idle position is saved: the first visible row and its top offset. The
                // scroll position observer below passes the saved value to setScrollPosition.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    View firstRow = view.getChildAt(0);
                    if (firstRow != null) {
                        menuViewModel.setScrollPosition(view.getFirstVisiblePosition(), firstRow.getTop());
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // These three observers use the activity as lifecycle owner, so they stay registered until
        // the activity ends, and each call of this method adds another set. The scroll position
        // observer uses the fragment instead.
        menuViewModel.getCells().observe(getActivity(), menuController::updateMenu);
        menuViewModel.getAroundMeName().observe(getActivity(), menuController::setAroundMeName);
        menuViewModel.getAlert().observe(getActivity(), menuController::setAlertBox);
        menuViewModel.getScrollPosition().observe(this, menuController::setScrollPosition);
        cameraButton.setOnClickListener(view -> {
            recyclerView.smoothScrollToPosition(2);
            viewModel.setCurrentIndex(2, true);
        });
        // The live-stickers section is shown only when the app state reports launched.
        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            menuController.showLiveStickersConfig();
        } else {
            menuController.hideLiveStickersConfig();
        }
        return menuController;
    }

    /**
     * Paging is allowed only when no sticker is selected and movement is enabled. getValue() is
     * unboxed; it is non-null because the ViewModel constructor sets it to true and its setter
     * takes a primitive.
     */
    private void updateScrollable() {
        layoutManager.setScrollable(!viewModel.isStickerSelected() && viewModel.isMovementEnabled().getValue());
    }

    /**
     * Uses cached output when it exists. A render is queued only if the frame has an image file
     * but no cached filter path, or a sticker file but no cached sticker path or render info.
     * Otherwise the cached values go straight to the task; they may be null for parts the frame
     * lacks.
     */
    private void renderPageTask(FramePagerAdapter.RenderTask pageTask) {
        String filterPath = frameCacheRepository.getRenderedImageCachePath(pageTask.getFrame(), pageTask.getScreenOrientation());
        String stickerPath = stickerCacheRepository.getStickerCachePath(pageTask.getFrame());
        StickerRenderInfo stickerRenderInfo = stickerCacheRepository.getStickerRenderInfo(pageTask.getFrame());
        if ((pageTask.getFrame().getImageFile() != null && filterPath == null)
                || (pageTask.getFrame().getStickerFile() != null && (stickerPath == null || stickerRenderInfo == null))) {
            FrameRenderTask renderTask = new FrameRenderTask(pageTask.getFrame(), pageTask.getScreenOrientation(), true, false, null);
            // Only successful results update the task; a failed or null result leaves it
            // unchanged. The observer is tied to this fragment's lifecycle.
            renderTask.getResult().observe(this, result -> {
                if (result != null && result.isSuccess()) {
                    pageTask.setRenderedPath(result.getFilterPath(), result.getStickerPath(), result.getStickerRenderInfo());
                }
            });
            frameRenderer.add(renderTask);
        } else {
            pageTask.setRenderedPath(filterPath, stickerPath, stickerRenderInfo);
        }
    }

    private void updateMaskHeights() {
        // Space below the frame margin not taken by the camera area; for example, root 1920,
        // margin 200 and camera 1000 give 720.
        int maxMaskHeight = rootView.getHeight() - frameTopMargin - cameraSpace.getHeight();
        int shouldBeTopMaskHeight;
        int shouldBeBottomMaskHeight;
        ScreenOrientation orientation = viewModel.getOrientation().getValue();
        // With no menu on screen, landscape with a positive margin sets the top mask to the margin
        // and the bottom mask to maxMaskHeight. Portrait with a positive margin shrinks both masks
        // to 1 pixel. Any other case, or masks already in the target state, returns without
        // touching layout.
        if (!menuVisible) {
            if (!orientation.isPortrait() && frameTopMargin > 0
                    && (topMaskHeight != frameTopMargin || bottomMaskHeight != maxMaskHeight)) {
                topMaskHeight = frameTopMargin;
                bottomMaskHeight = maxMaskHeight;
            } else if (!orientation.isPortrait() || frameTopMargin <= 0
                    || topMaskHeight <= 1 && bottomMaskHeight <= 1) {
                return;
            } else {
                topMaskHeight = 1;
                bottomMaskHeight = 1;
            }
        } else {
            View menuView = null;
            if (firstItemIsMenu) {
                menuView = recyclerView.getChildAt(0);
            } else if (recyclerView.getChildCount() > 1) {
                menuView = recyclerView.getChildAt(1);
            }
            // With no child to measure, the masks are left as they are.
            if (menuView == null) {
                return;
            }
            // Portrait keeps both masks at 1 pixel. In landscape the list is vertical. A positive
            // top is a gap above the menu, covered by the top mask up to frameTopMargin; a
            // negative top means the menu is pushed up, covered by the bottom mask up to
            // maxMaskHeight. Example: top -300 with max 720 gives 1 and 300; top 500 with margin
            // 200 gives 200 and 1.
            int topPos = menuView.getTop();
            if (orientation == null || orientation.isPortrait()) {
                shouldBeTopMaskHeight = 1;
                shouldBeBottomMaskHeight = 1;
            } else if (topPos > 0) {
                shouldBeTopMaskHeight = topPos;
                shouldBeBottomMaskHeight = 1;
            } else {
                shouldBeTopMaskHeight = 1;
                shouldBeBottomMaskHeight = -topPos;
            }
            if (shouldBeTopMaskHeight > frameTopMargin) {//protect against over-scrolling
                shouldBeTopMaskHeight = frameTopMargin;
            }
            if (shouldBeBottomMaskHeight < 1) {//lock on top
                shouldBeBottomMaskHeight = 1;
            } else if (shouldBeBottomMaskHeight > maxMaskHeight) {//protect against over-scrolling
                shouldBeBottomMaskHeight = maxMaskHeight;
            }

            if (topMaskHeight == shouldBeTopMaskHeight && bottomMaskHeight == shouldBeBottomMaskHeight) {
                return;//already updated
            }
            topMaskHeight = shouldBeTopMaskHeight;
            bottomMaskHeight = shouldBeBottomMaskHeight;
        }
        // Heights are written into the existing layout params, so requestLayout is what makes them
        // take effect.
        topMask.getLayoutParams().height = topMaskHeight;
        bottomMask.getLayoutParams().height = bottomMaskHeight;
        rootView.requestLayout();
    }
}
