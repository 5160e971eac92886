/*
 * Shows a gallery photo's rendered frames as a swipeable pager. Menu pages sit at both ends and
 * padding items let swiping wrap around. onCreateView builds the views, the adapter and the snap
 * helper. onActivityCreated must come after it, because that is where the activity-scoped view
 * models are fetched and the scroll listener and LiveData observers are wired. Scroll callbacks
 * track the visible positions, toggle menu visibility, jump from a padding position to the real
 * page it mirrors, and resize the top and bottom masks. The adapter calls back into ensureRendered
 * for frame images and into createCheckinMenu for the menu page's controls.
 */
package com.pelvovel.goldcamera.gallery;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.FrameLoader;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.render.FrameCacheRepository;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.render.FrameRenderer;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerCacheRepository;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.cameraplus.sdk.userevent.SwipeEvent;
import com.pelvovel.cameraplus.sdk.userevent.TTToggleEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuController;
import com.pelvovel.goldcamera.framepager.ControllableLinearLayoutManager;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.FramePageLoader;
import com.pelvovel.goldcamera.framepager.SinglePagerSnapHelper;
import com.pelvovel.goldcamera.root.R;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GalleryFramePagerFragment extends Fragment {

  public interface OnFramePageChangeListener {
    void onChange(FramePage framePage, int index);
  }

  /**
   * Created in onCreateView, then filled with pages in onActivityCreated, whose callbacks need
   * pagerViewModel and checkinViewModel.
   */
  private GalleryFramePagerAdapter pagerAdapter;
  /**
   * Replaced on every orientation change, so callers read this field at call time rather than
   * keeping a reference.
   */
  private ControllableLinearLayoutManager layoutManager;
  private RecyclerView frameRecyclerView;
  private View rootView, topMask, bottomMask, cameraSpace;

  private FrameRenderer frameRenderer;
  private FrameCacheRepository frameCacheRepository;
  private StickerCacheRepository stickerCacheRepository;

  private GalleryFramePagerViewModel pagerViewModel;
  private GalleryCheckinViewModel checkinViewModel;

  private FramePage leadingMenuPage, emptyPage, trailingMenuPage;

  /**
   * currentPosition is the adapter position of the settled page; the visible positions cache the
   * last values seen so a page's type is only looked up again when they change.
   */
  private int currentPosition, firstVisiblePosition, lastVisiblePosition;
  private boolean firstItemIsMenu, lastItemIsMenu;

  /**
   * Pixel sizes used by updateMaskHeights; the mask heights are kept so the layout is only
   * requested when they change.
   */
  private int frameTopMargin, topMaskHeight, bottomMaskHeight;

  private boolean menuVisible;

  private UserEventReporter userEventReporter;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.frame_pager, container, false);

    frameRecyclerView = rootView.findViewById(R.id.frameRecyclerView);
    topMask = rootView.findViewById(R.id.topMask);
    bottomMask = rootView.findViewById(R.id.bottomMask);
    cameraSpace = rootView.findViewById(R.id.cameraSpace);

    frameRenderer = GoldCamera.getInstance().getPlatform().getFrameRenderer();
    userEventReporter = GoldCamera.getInstance().getPlatform().getUserEventReporter();
    GoldCamera.getInstance().getPlatform().getDateStampRenderer();

    // Selecting a sticker stops the pager from scrolling, and deselecting it lets the pager scroll
    // again; the view model records the state either way.
    pagerAdapter = new GalleryFramePagerAdapter(
        this::ensureRendered,
        this::createCheckinMenu,
        new GalleryFramePagerAdapter.StickerListener() {
          @Override
          public void onStickerSelected() {
            // layoutManager is read when the callback runs, so this reaches the manager installed
            // by the latest orientation change.
            layoutManager.setScrollable(false);
            pagerViewModel.setStickerSelected(true);
          }

          @Override
          public void onStickerDeselected() {
            layoutManager.setScrollable(true);
            pagerViewModel.setStickerSelected(false);
          }
        });

    frameRecyclerView.setHasFixedSize(true);
    layoutManager = new ControllableLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    frameRecyclerView.setLayoutManager(layoutManager);

    SinglePagerSnapHelper pagerSnapHelper = new SinglePagerSnapHelper();
    pagerSnapHelper.attachToRecyclerView(frameRecyclerView);

    frameRecyclerView.setAdapter(pagerAdapter);

    return rootView;
  }

  /**
   * Called by the adapter for the menu page with the menu's root view and its checkin button. The
   * adapter only holds pages once onActivityCreated has run, so checkinViewModel and
   * pagerViewModel are already set here.
   */
  private CheckinMenuController createCheckinMenu(View menuRoot, View button) {
    CheckinMenuController checkinMenuController = new CheckinMenuController(menuRoot);

    TextView locationTextView = menuRoot.findViewById(R.id.locationTextView);
    TextView dateTimeTextView = menuRoot.findViewById(R.id.dateTimeTextView);
    Switch toggleSwitch = menuRoot.findViewById(R.id.toggleSwitch);
    TextView toggleTextView = menuRoot.findViewById(R.id.toggleTextView);

    checkinMenuController.getCloseButton().setOnClickListener(v -> {
      // Position 2 is the first real page after the end-copy padding item and the leading menu, so
      // closing moves from the menu to the first frame.
      frameRecyclerView.smoothScrollToPosition(2);
      pagerViewModel.setCurrentIndex(2, true);
    });

    checkinMenuController.getExitButton().setOnClickListener(v -> {
      getActivity().finish();
    });

    checkinMenuController.setOnItemClickListener((parent, view, position, id) -> {
      // Row 0 is the global entry; every other row maps to cell index position - 1, so row 3
      // selects cell 2.
      if (position == 0) {
        checkinViewModel.selectGlobal(true);
      } else {
        checkinViewModel.selectCell(position - 1, true);
      }
    });

    checkinMenuController.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The position is saved only when the list comes to rest: the first visible row and its
        // top pixel offset. The getScrollPosition observer below feeds it back. There is no child
        // when the list is empty.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          View viewAtTop = view.getChildAt(0);
          if (viewAtTop != null) {
            checkinViewModel.setScrollPosition(view.getFirstVisiblePosition(), viewAtTop.getTop());
          }
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      }
    });

    checkinViewModel.getCells().observe(getViewLifecycleOwner(), cells -> checkinMenuController.updateMenu(cells));
    checkinViewModel.getAroundMeName().observe(getViewLifecycleOwner(), aroundMeName -> checkinMenuController.setAroundMeName(aroundMeName));
    checkinViewModel.getAlert().observe(getViewLifecycleOwner(), alert -> checkinMenuController.setAlertBox(alert));
    checkinViewModel.getScrollPosition().observe(this, scrollPosition -> checkinMenuController.setScrollPosition(scrollPosition));

    // checkin button
    button.setOnClickListener(v -> {
      frameRecyclerView.smoothScrollToPosition(2);
      pagerViewModel.setCurrentIndex(2, true);
    });

    // location and date-time
    checkinViewModel.getLocationText().observe(this, (String locationName) -> {
      locationTextView.setText(locationName);
    });

    checkinViewModel.getTimeText().observe(this, (String timeName) -> {
      dateTimeTextView.setText(timeName);
    });

    checkinViewModel.shouldUseTimeTravel().observe(this, (Boolean shouldUseTimeTravel) -> {
      toggleSwitch.setChecked(shouldUseTimeTravel);
      // Both views turn dark grey when the toggle is hidden or time travel is off, and white
      // otherwise. The current values of both LiveData are read, so either observer can recompute
      // the colours.
      setTextColors(locationTextView, dateTimeTextView, checkinViewModel.shouldHideToggle().getValue() || !checkinViewModel.shouldUseTimeTravel().getValue());
    });

    checkinViewModel.shouldHideToggle().observe(this, (Boolean hideToggle) -> {
      if (hideToggle) {
        toggleSwitch.setVisibility(View.GONE);
        toggleTextView.setVisibility(View.GONE);
      } else {
        toggleSwitch.setVisibility(View.VISIBLE);
        toggleTextView.setVisibility(View.VISIBLE);
      }
      setTextColors(locationTextView, dateTimeTextView, checkinViewModel.shouldHideToggle().getValue() || !checkinViewModel.shouldUseTimeTravel().getValue());
    });

    toggleSwitch.setOnCheckedChangeListener((compoundButton, shouldUseTimeTravel) -> {
      checkinViewModel.setUseTimeTravel(shouldUseTimeTravel);
      userEventReporter.reportEvent(new TTToggleEvent(shouldUseTimeTravel));
    });

    // The live-sticker settings are shown only once the app state reports it has launched.
    if (GoldCamera.getInstance().getAppState().isLaunched()) {
      checkinMenuController.showLiveStickersConfig();
    } else {
      checkinMenuController.hideLiveStickersConfig();
    }

    return checkinMenuController;
  }

  private void setTextColors(TextView locationTextView, TextView dateTimeTextView, boolean isInPast) {
    int colorResId = isInPast ? Color.DKGRAY : Color.WHITE;
    locationTextView.setTextColor(colorResId);
    dateTimeTextView.setTextColor(colorResId);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Scoped to the activity, so any other fragment in the same activity that asks for these
    // classes gets the same instances.
    pagerViewModel = ViewModelProviders.of(getActivity()).get(GalleryFramePagerViewModel.class);
    checkinViewModel = ViewModelProviders.of(getActivity()).get(GalleryCheckinViewModel.class);

    frameRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Runs only once the adapter holds more than two items; the initial list set below already
        // has four.
        if (pagerAdapter.getItemCount() > 2) {
          int firstPosition = layoutManager.findFirstVisibleItemPosition();
          int lastPosition = layoutManager.findLastVisibleItemPosition();

          if (firstPosition != RecyclerView.NO_POSITION && firstPosition != firstVisiblePosition) {
            firstVisiblePosition = firstPosition;
            firstItemIsMenu = pagerAdapter.get(firstPosition).getFrameType() == FramePage.FrameType.MENU;
          }
          if (lastPosition != RecyclerView.NO_POSITION && lastPosition != lastVisiblePosition) {
            lastVisiblePosition = lastPosition;
            lastItemIsMenu = pagerAdapter.get(lastPosition).getFrameType() == FramePage.FrameType.MENU;
          }

          // Visibility is pushed only when it flips, so continuous scrolling does not flood the
          // view model. The menu counts as visible if either edge of the viewport shows a menu
          // page.
          if (menuVisible != (firstItemIsMenu || lastItemIsMenu)) {
            menuVisible = firstItemIsMenu || lastItemIsMenu;
            pagerViewModel.setMenuVisible(menuVisible);
            if (menuVisible) {
              Timber.d("Menu visible");
            } else {
              Timber.d("Menu gone");
            }
          }

          // While a page is only partly on screen there may be no completely visible item, so the
          // index changes only when a page fully settles.
          final int newPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
          if (newPosition != RecyclerView.NO_POSITION && newPosition != currentPosition) {
            Timber.d("Scrolled to %d", newPosition);
            // Wraparound: with three loaded pages the list is [p3, menu, p1, p2, p3, menu] (6
            // items). Settling on 0 jumps to 4, the real p3. Settling on 5 jumps to 1, the leading
            // menu.
            if (newPosition == 0) {
              Timber.d("Looped from 0");
              currentPosition = pagerAdapter.getItemCount() - 2;
              frameRecyclerView.scrollToPosition(currentPosition);
            } else if (newPosition == pagerAdapter.getItemCount() - 1) {
              Timber.d("Looped from end");
              currentPosition = 1;
              frameRecyclerView.scrollToPosition(currentPosition);
            } else {
              currentPosition = newPosition;
            }
            // The currentIndex observer then finds the position equal to currentPosition and does
            // not scroll a second time.
            pagerViewModel.setCurrentIndex(currentPosition);
            userEventReporter.reportEvent(new SwipeEvent());
          }

          updateMaskHeights();
        }
      }
    });

    // Stored so that every loaded list is padded with these same menu page objects.
    leadingMenuPage = new FramePage(null, FramePage.FrameType.MENU);
    emptyPage = new FramePage(null, FramePage.FrameType.EMPTY);
    trailingMenuPage = new FramePage(null, FramePage.FrameType.MENU);

    FramePage leadingEmptyPage = new FramePage(null, FramePage.FrameType.EMPTY);
    List<FramePage> initialPages = new ArrayList<>(3);
    initialPages.add(leadingEmptyPage);
    initialPages.add(leadingMenuPage);
    initialPages.add(emptyPage);
    initialPages.add(trailingMenuPage);
    pagerAdapter.updatePages(initialPages);
    // Position 2 is the empty placeholder between the two menus. Position 0 mirrors it, so
    // wrapping from 0 lands back on 2, and wrapping from 3 lands on the leading menu at 1.
    currentPosition = 2;
    pagerViewModel.setCurrentIndex(currentPosition);
    frameRecyclerView.scrollToPosition(currentPosition);

    CameraPlusPlatform platform = GoldCamera.getInstance().getPlatform();
    FrameLoader frameLoader = platform.getFrameLoader();
    frameCacheRepository = platform.getFrameCacheRepository();
    stickerCacheRepository = platform.getStickerCacheRepository();
    FramePageLoader framePageLoader = new FramePageLoader(frameLoader, frameCacheRepository, stickerCacheRepository, frameRenderer);
    framePageLoader.areAllPagesProcessed().observe(this, processed -> {
      if (processed != null) {
        pagerViewModel.setAllPagesProcessed(processed);
      }
    });

    // Pages are reloaded each time the POI changes. Orientation, space-time location and the
    // landscape flag are read at that moment, so a change to those alone does not reload here.
    LiveData<List<FramePage>> framePages = Transformations.switchMap(pagerViewModel.getPoi(), poi -> framePageLoader
        .loadFramePages(poi, pagerViewModel.getOrientation().getValue(), pagerViewModel.getSpaceTimeLocation(), pagerViewModel.isLandscapePhoto()));

    // The loaded list is padded in place. [p1, p2] becomes [menu, p1, p2], then [p2, menu, p1,
    // p2], then [p2, menu, p1, p2, menu]. The copy must be inserted after the leading menu, so it
    // takes the real last page and not a menu.
    framePages.observe(this, pages -> {
      if (pages != null) {
        // pad both ends so the pager can loop around
        pages.add(0, leadingMenuPage);
        pages.add(0, pages.get(pages.size() - 1));
        pages.add(trailingMenuPage);
        // The reset request is cleared as soon as it is used, so only one load forces a full
        // update.
        if (pagerViewModel.isResetList()) {
          pagerViewModel.setResetList(false);
          pagerAdapter.forceUpdatePages(pages);
        } else {
          pagerAdapter.updatePages(pages);
        }
        // This also fires the getPages observer below, which passes the same list to updatePages
        // again.
        pagerViewModel.setPages(pages);
      }
    });

    pagerViewModel.getPages().observe(this, pages -> {
      pagerAdapter.updatePages(pages);
    });

    // Applies the same wraparound mapping as the scroll listener to indexes set from elsewhere.
    // The animated flag picks smooth scrolling over an instant jump. Positions outside the adapter
    // clear the current page.
    pagerViewModel.getCurrentIndex().observe(this, position -> {
      if (position != null) {
        if (position == 0) {
          position = pagerAdapter.getItemCount() - 2;
        } else if (position == pagerAdapter.getItemCount() - 1) {
          position = 1;
        }

        if (currentPosition != position) {
          currentPosition = position;
          if (pagerViewModel.isAnimated()) {
            frameRecyclerView.smoothScrollToPosition(currentPosition);
          } else {
            frameRecyclerView.scrollToPosition(currentPosition);
          }
        }
        if (position > 0 && position < pagerAdapter.getItemCount() - 1) {
          FramePage framePage = pagerAdapter.get(position);
          pagerViewModel.setCurrentPage(framePage);
        } else {
          pagerViewModel.setCurrentPage(null);
        }
      }
    });

    pagerViewModel.getOrientation().observe(this, orientation -> {
      if (orientation != null) {
        // Portrait pages horizontally and landscape pages vertically, with the order reversed for
        // reverse landscape. The adapter is attached again to the new manager, then scrolled back
        // to the saved position.
        int rvOrientation = orientation.isPortrait() ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL;
        boolean doReverse = orientation == ScreenOrientation.REVERSE_LANDSCAPE;
        layoutManager = new ControllableLinearLayoutManager(getContext(), rvOrientation, doReverse);
        frameRecyclerView.setLayoutManager(layoutManager);
        frameRecyclerView.setAdapter(pagerAdapter);
        pagerAdapter.setOrientation(orientation, pagerViewModel.getWidth(), pagerViewModel.getHeight());
        frameRecyclerView.scrollToPosition(currentPosition);
      }
    });

    pagerViewModel.getFrameTopMargin().observe(this, topMargin -> {
      if (topMargin != null) {
        // Kept for updateMaskHeights, which clamps the top mask to this margin.
        frameTopMargin = topMargin;
        pagerAdapter.updateTopImageMargin(topMargin);
      }
    });

    // Read only once here; a later change to the flag does not reach the adapter through this
    // call.
    pagerAdapter.setLandscapePhoto(pagerViewModel.isLandscapePhoto());
  }

  /**
   * A filter render is needed when the frame has an image file but no cached render for this
   * orientation and photo shape. A sticker render is needed when it has a sticker file but its
   * cached path or render info is missing. If neither is needed, cached values, possibly null, are
   * handed back at once. Otherwise a FrameRenderTask is queued, and only a successful result
   * reaches the render task; a failure leaves it untouched.
   */
  private void ensureRendered(GalleryFramePagerAdapter.RenderTask renderTask) {
    String filterPath = frameCacheRepository.getRenderedImageCachePath(renderTask.getFrame(), renderTask.getScreenOrientation(), pagerViewModel.isLandscapePhoto());
    String stickerPath = stickerCacheRepository.getStickerCachePath(renderTask.getFrame());
    StickerRenderInfo stickerRenderInfo = stickerCacheRepository.getStickerRenderInfo(renderTask.getFrame());

    final boolean needsFilterRendering = renderTask.getFrame().getImageFile() != null && filterPath == null;
    final boolean needsStickerRendering = renderTask.getFrame().getStickerFile() != null && (stickerPath == null || stickerRenderInfo == null);

    if (!needsFilterRendering && !needsStickerRendering) {
      renderTask.setRenderedPath(filterPath, stickerPath, stickerRenderInfo);
    } else {
      FrameRenderTask frameRenderTask = new FrameRenderTask(renderTask.getFrame(), renderTask.getScreenOrientation(), true, false, pagerViewModel.isLandscapePhoto(), null);
      // Observing with the fragment as owner drops the result if the fragment is destroyed before
      // rendering finishes.
      frameRenderTask.getResult().observe(GalleryFramePagerFragment.this, result -> {
        if (result != null && result.isSuccess()) {
          renderTask.setRenderedPath(result.getFilterPath(), result.getStickerPath(), result.getStickerRenderInfo());
        }
      });
      frameRenderer.add(frameRenderTask);
    }
  }

  /**
   * Sizes the masks in pixels. When a menu page is visible in landscape, the masks follow that
   * page's top edge. When no menu is visible in landscape with a positive top margin, they cover
   * the full margins. In portrait, or with no top margin, they are reduced to 1. It returns early
   * whenever nothing changes, so requestLayout is not called on every scroll event.
   */
  private void updateMaskHeights() {

    // For example, a 1000 px root with a 100 px top margin and a 600 px camera space leaves 300
    // px.
    int totalVerticalMargin = rootView.getHeight() - frameTopMargin - cameraSpace.getHeight();

    ScreenOrientation orientation = pagerViewModel.getOrientation().getValue();

    if (menuVisible) {
      View child;
      // When the first visible item is not a menu, the menu must be the trailing one, taken as the
      // second child.
      if (firstItemIsMenu) {
        child = frameRecyclerView.getChildAt(0);
      } else if (frameRecyclerView.getChildCount() > 1) {
        child = frameRecyclerView.getChildAt(1);
      } else {
        return;
      }
      if (child == null) return;

      int offset = child.getTop();

      int newTop;
      int newBottom;
      // Using a 100 px margin and a 300 px total: a menu top at 40 gives top 40 and bottom 1. A
      // top at -250 gives bottom 250. A top at -400 is clamped to a bottom of 300.
      if (orientation != null && !orientation.isPortrait()) {
        if (offset > 0) {
          newTop = offset;
          newBottom = 1;
        } else {
          newTop = 1;
          newBottom = -offset;
        }
      } else {
        newTop = 1;
        newBottom = 1;
      }

      if (newTop > frameTopMargin) newTop = frameTopMargin;
      if (newBottom < 1) newBottom = 1;
      else if (newBottom > totalVerticalMargin) newBottom = totalVerticalMargin;

      if (topMaskHeight != newTop || bottomMaskHeight != newBottom) {
        topMaskHeight = newTop;
        bottomMaskHeight = newBottom;
      } else return;
    } else if (!orientation.isPortrait() && frameTopMargin > 0
        && (topMaskHeight != frameTopMargin || bottomMaskHeight != totalVerticalMargin)) {
      topMaskHeight = frameTopMargin;
      bottomMaskHeight = totalVerticalMargin;
    } else {
      // Stops when nothing needs shrinking; otherwise this is the portrait case with a positive
      // margin and masks larger than 1.
      if (!orientation.isPortrait() || frameTopMargin <= 0 || (topMaskHeight <= 1 && bottomMaskHeight <= 1)) {
        return;
      } else {
        topMaskHeight = 1;
        bottomMaskHeight = 1;
      }
    }

    topMask.getLayoutParams().height = topMaskHeight;
    bottomMask.getLayoutParams().height = bottomMaskHeight;

    // The new heights are written directly into the existing layout params, so a layout pass is
    // requested to apply them.
    rootView.requestLayout();
  }
}
