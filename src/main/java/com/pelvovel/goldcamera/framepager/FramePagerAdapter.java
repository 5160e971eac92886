/*
 * Drives a horizontal pager of frame pages by choosing a view holder per page type: check-in menu,
 * empty, image or sticker frame, or a fallback page. Binding an image or sticker page builds a key
 * from the frame key and orientation. When that key changes, the holder is reset and a RenderTask
 * goes to the RenderRequestListener; its later setRenderedPath call loads the image and, for
 * stickers, builds a movable entity. A per-holder version counter, bumped on each bind, drops
 * render results and posted work that arrive after the holder was rebound. Orientation, margin and
 * movement setters store state and rebind every item.
 */
package com.pelvovel.goldcamera.framepager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.ImageEntity;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.MotionEntity;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuController;
import com.pelvovel.goldcamera.components.MotionView;
import com.pelvovel.goldcamera.root.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FramePagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ScreenOrientation screenOrientation;
    private int viewWidth;
    private int viewHeight;
    private List<FramePage> pages;
    private RenderRequestListener renderRequestListener;
    private CheckinMenuListener checkinMenuListener;
    private StickerListener stickerListener;
    /**
     * Keyed by rendered sticker path and shared by reference with every FrameViewHolder, so a
     * sticker's moved Layer survives rebinding; only forceUpdatePages clears it.
     */
    private Map<String, Layer> layerMap;
    /**
     * Applied as the Y offset of both the frame image and the motion view in each frame holder.
     */
    private int topImageMargin;
    private boolean movementEnabled;

    public FramePagerAdapter(RenderRequestListener renderRequestListener,
                             CheckinMenuListener checkinMenuListener,
                             StickerListener stickerListener) {
        this.renderRequestListener = renderRequestListener;
        this.checkinMenuListener = checkinMenuListener;
        this.stickerListener = stickerListener;
        pages = new ArrayList<>();
        screenOrientation = ScreenOrientation.PORTRAIT;
        layerMap = new ArrayMap<>();
    }

    /**
     * Example: a frame key "k1" in an orientation whose string form is "LANDSCAPE" gives "k1
     * LANDSCAPE". Changing orientation therefore changes every key and forces re-renders.
     */
    private String buildPageKey(FramePage page, ScreenOrientation screenOrientation) {
        return String.format("%s %s", page.getFrame().getKey(), screenOrientation);
    }
    /**
     * Skips diffing and rebinds everything. Clearing layerMap resets sticker transforms, but
     * holder boundKeys stay, so image holders with an unchanged key are not re-rendered.
     */
    public void forceUpdatePages(List<FramePage> newPages) {
        this.pages = newPages;
        layerMap.clear();
        notifyDataSetChanged();
    }


    public FramePage get(int position) {
        return pages.get(position);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // These numbers must match onCreateViewHolder: 0 and 1 get their own holders, 2 and 3 both
        // fall to its default FrameViewHolder, and 4 (any other type) gets ArViewHolder.
        switch (pages.get(position).getFrameType()) {
            case MENU:
                return 0;
            case EMPTY:
                return 1;
            case STICKER:
                return 2;
            case IMAGE:
                return 3;
            default:
                return 4;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FramePage page = pages.get(position);
        FramePage.FrameType frameType = page.getFrameType();

        // The cast holds because getItemViewType maps IMAGE and STICKER to types that
        // onCreateViewHolder builds as FrameViewHolder.
        if (frameType == FramePage.FrameType.IMAGE || frameType == FramePage.FrameType.STICKER) {
            FrameViewHolder frameViewHolder = (FrameViewHolder) holder;

            frameViewHolder.setMovementEnabled(movementEnabled);
            String key = buildPageKey(page, screenOrientation);
            // Same key means this holder already shows or is rendering this frame in this
            // orientation, so no new render is requested unless a new sticker page is bound.
            if (!key.equals(frameViewHolder.boundKey)) {
                frameViewHolder.bindPage(key, page);
                renderRequestListener.render(new RenderTask(frameViewHolder, page.getFrame(), screenOrientation));
            } else if (page.getFrameType() == FramePage.FrameType.STICKER &&
                    frameViewHolder.stickerPage != page) {
                frameViewHolder.bindPage(key, page);
                renderRequestListener.render(new RenderTask(frameViewHolder, page.getFrame(), screenOrientation));
            }
            // The holder's topMargin starts at 0, so a margin of 0 never triggers setY. A new
            // value moves both views together.
            if (frameViewHolder.topMargin != topImageMargin) {
                frameViewHolder.topMargin = topImageMargin;
                frameViewHolder.frameImageView.setY(topImageMargin);
                frameViewHolder.motionView.setY(topImageMargin);
            }
        } else if (frameType == FramePage.FrameType.MENU) {
            CheckinMenuViewHolder checkinMenuViewHolder = (CheckinMenuViewHolder) holder;
            // Created lazily once per holder, then reused on later binds; only orientation and
            // size are pushed each time.
            if (checkinMenuViewHolder.checkinMenuController == null) {
                checkinMenuViewHolder.checkinMenuController =
                        checkinMenuListener.getCheckinMenuController(checkinMenuViewHolder.itemView,
                                checkinMenuViewHolder.blockingView);
            }
            checkinMenuViewHolder.checkinMenuController.setOrientation(screenOrientation,
                    viewWidth, viewHeight);
            checkinMenuViewHolder.checkinMenuController.invalidateViews();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new CheckinMenuViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.frame_pager_checkin_menu, parent, false));
            case 1:
                return new EmptyViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.empty_page, parent, false));
            // There is no case for types 2 and 3; they reach default and share FrameViewHolder.
            case 4:
                return new ArViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.frame_pager_ar, parent, false));
            default:
                return new FrameViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.frame_page, parent, false), stickerListener, layerMap);
        }
    }

    /**
     * The full rebind reaches each visible FrameViewHolder, whose setMovementEnabled forwards the
     * flag to its MotionView.
     */
    public void setMovementEnabled(boolean movementEnabled) {
        this.movementEnabled = movementEnabled;
        notifyDataSetChanged();
    }

    /**
     * Width and height only reach the menu controller; frame pages pick up the new orientation
     * through their key and re-render.
     */
    public void setOrientation(ScreenOrientation screenOrientation,
                               int viewWidth,
                               int viewHeight) {
        this.screenOrientation = screenOrientation;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        notifyDataSetChanged();
    }

    /**
     * This is a reference check: passing the same list object after mutating it in place
     * dispatches nothing. The diff is computed against the old list before the field is replaced.
     */
    public void updatePages(List<FramePage> newPages) {
        if (pages != newPages) {
            FramePagerDiffCallback diffCallback = new FramePagerDiffCallback(pages, newPages);
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
            pages = newPages;
            diffResult.dispatchUpdatesTo(this);
        }
    }

    public void updateTopImageMargin(int topImageMargin) {
        this.topImageMargin = topImageMargin;
        notifyDataSetChanged();
    }

    private static class CheckinMenuViewHolder extends RecyclerView.ViewHolder {
        private CheckinMenuController checkinMenuController;
        private View blockingView;

        private CheckinMenuViewHolder(@NonNull View itemView) {
            super(itemView);
            blockingView = itemView.findViewById(R.id.blockingView);
        }
    }

    private static class FrameViewHolder extends RecyclerView.ViewHolder {
        /**
         * Null until the first bind, so the first bind of any frame holder always requests a
         * render.
         */
        private String boundKey;
        private ImageView frameImageView;
        private MotionView motionView;
        private int topMargin;
        /**
         * Incremented by bindPage. RenderTask and the posted entity creation compare against it to
         * discard stale results.
         */
        private int version;
        /**
         * Null for image pages, which makes onMove a no-op for them.
         */
        private StickerFramePage stickerPage;
        private boolean movementEnabled;
        private Map<String, Layer> layerMap;

        public FrameViewHolder(View itemView, StickerListener stickerListener, Map<String, Layer> layerMap) {
            super(itemView);
            this.layerMap = layerMap;
            frameImageView = itemView.findViewById(R.id.frameImageView);
            motionView = itemView.findViewById(R.id.motionView);
            motionView.setMotionViewCallback(new MotionView.MotionViewCallback() {
                @Override
                public void onEntityDoubleTap(@NonNull MotionEntity entity) {

                }

                @Override
                public void onEntitySelected(@Nullable MotionEntity entity) {
                    if (entity == null)
                        stickerListener.onStickerDeselected();
                    else
                        stickerListener.onStickerSelected();
                }

                @Override
                public void onMove(@NonNull MotionEntity entity) {
                    // Copies the entity layer's rotation, scale and position into the page before
                    // notifying, so the listener sees current values.
                    if (stickerPage != null) {
                        stickerPage.setRotation(entity.getLayer().getRotationInDegrees());
                        stickerPage.setScale(entity.getLayer().getScale());

                        stickerPage.setX(entity.getLayer().getX());
                        stickerPage.setY(entity.getLayer().getY());
                        stickerListener.onStickerMoved(stickerPage);
                    }
                }
            });
        }

        public void bindPage(String key, FramePage page) {
            // Bumping first invalidates every RenderTask and posted runnable made for the previous
            // binding.
            version++;
            this.boundKey = key;
            // The old entity and image are cleared so the previous frame does not show while the
            // new render is pending.
            motionView.clearEntity();
            stickerPage = null;
            frameImageView.setImageResource(android.R.color.transparent);
            if (page.getFrameType() == FramePage.FrameType.STICKER) {
                stickerPage = (StickerFramePage) page;
            } else {
                stickerPage = null;
            }
        }

        public void showRendered(String imagePath, String renderedPath, StickerRenderInfo renderInfo) {
            // A non-null renderedPath needs a bound sticker page, since stickerPage is
            // dereferenced here.
            if (renderedPath != null) {
                // Entity is not prebuilt at bindPage step so we have to postpone the entity
                // creation to be sure that the motionView has actual size
                Layer layer;
                // Reusing the stored Layer keeps a sticker's moved position and scale when the
                // same rendered file is shown again. A new Layer is built from the frame
                // properties and the render info.
                if (layerMap.containsKey(renderedPath)) {
                    layer = layerMap.get(renderedPath);
                } else {
                    layer = new Layer(stickerPage.getFrame().getFrameProperties(), renderInfo);
                    layerMap.put(renderedPath, layer);
                }
                Bitmap bitmap = BitmapFactory.decodeFile(renderedPath);
                // The version is captured at the time of the call; the runnable below compares it
                // when it runs later.
                final int boundVersion = version;
                final Frame frame = stickerPage.getFrame();
                motionView.post(() -> {
                    // The holder was rebound after this result arrived, so building an entity for
                    // the old page is skipped.
                    if (boundVersion != version) {
                        return;
                    }
                    ImageEntity entity = new ImageEntity(layer, bitmap,
                            frame,
                            motionView.getWidth(), motionView.getHeight());
                    motionView.setEntity(entity);
                    // Reapplied because setEntity runs after the holder's setMovementEnabled may
                    // already have been called.
                    motionView.setMovementEnabled(movementEnabled);
                });
            }
            if (imagePath != null) {
                // Glide loads the source image asynchronously into the frame view. This happens
                // whether or not a sticker was rendered.
                Glide.with(frameImageView).asBitmap().load(imagePath).into(frameImageView);
            }
        }

        /**
         * Stored as well as forwarded, so an entity created later in showRendered gets the same
         * setting.
         */
        public void setMovementEnabled(boolean movementEnabled) {
            this.movementEnabled = movementEnabled;
            motionView.setMovementEnabled(movementEnabled);
        }
    }

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private static class ArViewHolder extends RecyclerView.ViewHolder {
        public ArViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Handed to RenderRequestListener; it snapshots the holder version so a late result cannot
     * land on a rebound holder.
     */
    public static class RenderTask {
        private FrameViewHolder viewHolder;
        private Frame frame;
        private ScreenOrientation screenOrientation;
        private int holderVersion;

        private RenderTask(FrameViewHolder viewHolder, Frame frame, ScreenOrientation screenOrientation) {
            this.viewHolder = viewHolder;
            this.frame = frame;
            this.screenOrientation = screenOrientation;
            this.holderVersion = viewHolder.version;
        }

        public Frame getFrame() {
            return frame;
        }

        public ScreenOrientation getScreenOrientation() {
            return screenOrientation;
        }

        public void setRenderedPath(String sourcePath, String path, StickerRenderInfo renderInfo) {
            // Example: a task created at version 3 whose holder was rebound to version 4 silently
            // drops its result.
            if (this.holderVersion == viewHolder.version) {
                viewHolder.showRendered(sourcePath, path, renderInfo);
            }
        }
    }

    public interface RenderRequestListener {
        void render(RenderTask renderTask);
    }

    public interface CheckinMenuListener {
        CheckinMenuController getCheckinMenuController(View containerView, View blockingView);
    }

    public interface StickerListener {
        void onStickerMoved(StickerFramePage stickerFramePage);

        void onStickerDeselected();

        void onStickerSelected();
    }
}
