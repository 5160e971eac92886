/*
 * A RecyclerView adapter for frame pages. Menu pages get a checkin-menu holder, empty pages a
 * blank holder, and image and sticker pages a shared StickerViewHolder. Binding an image or
 * sticker page asks RenderRequestListener for a render, passing a RenderTask that snapshots the
 * holder's bind counter. When rendering finishes, setRenderedPath hands back file paths: the
 * holder loads the frame image with Glide and places the sticker as a movable entity in its
 * MotionView. Orientation, the landscape-photo flag and the margins are held for the whole
 * adapter, and each of their setters rebinds every item.
 */
package com.pelvovel.goldcamera.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.ArrayMap;
import android.util.Size;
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
import com.pelvovel.cameraplus.sdk.util.FilterUtils;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuController;
import com.pelvovel.goldcamera.components.MotionView;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.FramePagerDiffCallback;
import com.pelvovel.goldcamera.framepager.StickerFramePage;
import com.pelvovel.goldcamera.root.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GalleryFramePagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private RenderRequestListener renderRequestListener;
    private CheckinMenuListener checkinMenuListener;
    private StickerListener stickerListener;
    private ScreenOrientation screenOrientation;
    private int screenRotation;
    private List<FramePage> framePages;
    /**
     * Keyed by the sticker file path, not by buildKey. It keeps the Layer fitted the first time a
     * sticker arrives so later binds reuse that placement. It is shared by every
     * StickerViewHolder.
     */
    private Map<String, Layer> layerCache;
    private int topImageMargin;
    private int menuTopMargin;
    private boolean landscapePhoto;

    public GalleryFramePagerAdapter(RenderRequestListener renderRequestListener, CheckinMenuListener checkinMenuListener, StickerListener stickerListener) {
        this.renderRequestListener = renderRequestListener;
        this.checkinMenuListener = checkinMenuListener;
        this.stickerListener = stickerListener;
        framePages = new ArrayList<>();
        screenOrientation = ScreenOrientation.PORTRAIT;
        layerCache = new ArrayMap<>();
    }

    /**
     * The key is the frame's key, a space, then the orientation's string form. A holder re-renders
     * when either part changes.
     */
    private String buildKey(FramePage framePage, ScreenOrientation screenOrientation) {
        return String.format("%s %s", framePage.getFrame().getKey(), screenOrientation);
    }

    /**
     * Replaces the list without diffing and clears the layer cache, so each sticker is fitted
     * again on its next render.
     */
    public void forceUpdatePages(List<FramePage> newFramePages) {
        framePages = newFramePages;
        layerCache.clear();
        notifyDataSetChanged();
    }

    public FramePage get(int position) {
        return framePages.get(position);
    }

    @Override
    public int getItemCount() {
        return framePages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // IMAGE breaks out to the final return of 3, as does any frame type not listed here.
        // STICKER (2) and IMAGE (3) both get a StickerViewHolder in onCreateViewHolder.
        switch (framePages.get(position).getFrameType()) {
            case EMPTY:
                return 1;
            case STICKER:
                return 2;
            case IMAGE:
                break;
            case MENU:
                return 0;
        }
        return 3;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        FramePage framePage = framePages.get(position);
        FramePage.FrameType frameType = framePage.getFrameType();
        if (frameType == FramePage.FrameType.IMAGE || frameType == FramePage.FrameType.STICKER) {
            StickerViewHolder stickerViewHolder = (StickerViewHolder) viewHolder;
            String key = this.buildKey(framePage, screenOrientation);
            // A render is requested only when the holder's key has changed. A rebind with the same
            // frame and orientation, such as one caused by notifyDataSetChanged after a margin
            // update, reuses the holder's existing content.
            if (!key.equals(stickerViewHolder.boundKey)) {
                stickerViewHolder.bindFrame(key, framePage);
                renderRequestListener.render(
                    new RenderTask(stickerViewHolder, framePage.getFrame(), screenOrientation, landscapePhoto)
                );
            } else if (framePage.getFrameType() == FramePage.FrameType.STICKER && stickerViewHolder.stickerFramePage != framePage) {
                // Same key but a different sticker page: binding turns the pending render stale, so
                // a new render is requested for the new page.
                stickerViewHolder.bindFrame(key, framePage);
                renderRequestListener.render(
                    new RenderTask(stickerViewHolder, framePage.getFrame(), screenOrientation, landscapePhoto)
                );
            }
            // holder.topMargin starts at 0 and caches the last offset applied, so setY runs only
            // when the margin actually changes.
            if (stickerViewHolder.topMargin != topImageMargin) {
                stickerViewHolder.topMargin = topImageMargin;

                stickerViewHolder.frameImageView.setY(topImageMargin);
                stickerViewHolder.motionView.setY(topImageMargin);
            }
        } else if (frameType == FramePage.FrameType.MENU) {
            CheckinMenuViewHolder checkinMenuViewHolder = (CheckinMenuViewHolder) viewHolder;
            // The controller is created once per holder and reused after that. Every bind pushes
            // the current orientation, rotation and menu margin to it, then invalidates its views.
            if (checkinMenuViewHolder.checkinMenuController == null) {
                checkinMenuViewHolder.checkinMenuController =
                    checkinMenuListener.getCheckinMenuController(checkinMenuViewHolder.itemView, checkinMenuViewHolder.blockingView);
            }
            checkinMenuViewHolder.checkinMenuController.setOrientation(screenOrientation, screenRotation, menuTopMargin);
            checkinMenuViewHolder.checkinMenuController.invalidateViews();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 0 builds a menu holder and 1 an empty holder. Any other type, in practice 2 or
        // 3, builds a sticker holder that shares the adapter's layer cache.
        if (viewType != 0) {
            return viewType != 1 ?
                new StickerViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.frame_page, parent, false),
                    stickerListener,
                    layerCache
                ) :
                new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_page, parent, false));
        }
        return new CheckinMenuViewHolder(
            LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_frame_pager_checkin_menu, parent, false)
        );
    }

    /**
     * Rebinds every item so later render requests carry the new flag. The flag is not part of
     * buildKey.
     */
    public void setLandscapePhoto(boolean landscapePhoto) {
        this.landscapePhoto = landscapePhoto;
        notifyDataSetChanged();
    }

    /**
     * Rebinds every item. The new orientation changes buildKey, which triggers fresh renders for
     * image and sticker pages.
     */
    public void setOrientation(ScreenOrientation screenOrientation, int screenRotation, int menuTopMargin) {
        this.screenOrientation = screenOrientation;
        this.screenRotation = screenRotation;
        this.menuTopMargin = menuTopMargin;
        notifyDataSetChanged();
    }

    /**
     * The identity check skips the diff when the same list instance is passed again. A list
     * changed in place and then passed back dispatches no updates.
     */
    public void updatePages(List<FramePage> newFramePages) {
        if (framePages != newFramePages) {
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new FramePagerDiffCallback(framePages, newFramePages));
            framePages = newFramePages;
            diffResult.dispatchUpdatesTo(this);
        }
    }

    /**
     * Stores the offset, then rebinds every item so onBindViewHolder applies it to each image
     * holder through setY.
     */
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

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public interface CheckinMenuListener {
        CheckinMenuController getCheckinMenuController(View rootView, View blockingView);
    }

    public static class RenderTask {

        private Frame frame;
        private ScreenOrientation screenOrientation;
        private boolean landscapePhoto;
        private StickerViewHolder holder;
        /**
         * The holder's bindCount when this task was made. setRenderedPath compares it with the
         * holder's current count.
         */
        private int holderBindCount;

        private RenderTask(StickerViewHolder holder, Frame frame, ScreenOrientation screenOrientation, boolean landscapePhoto) {
            this.holder = holder;
            this.frame = frame;
            this.screenOrientation = screenOrientation;
            this.landscapePhoto = landscapePhoto;
            holderBindCount = holder.bindCount;
        }

        public Frame getFrame() {
            return frame;
        }

        public ScreenOrientation getScreenOrientation() {
            return screenOrientation;
        }

        // Results are dropped if the holder was rebound since this task was created.
        public void setRenderedPath(String imagePath, String stickerPath, StickerRenderInfo stickerRenderInfo) {
            if (this.holderBindCount == this.holder.bindCount) {
                this.holder.bindSticker(imagePath, stickerPath, stickerRenderInfo, screenOrientation, landscapePhoto);
            }
        }
    }

    public interface RenderRequestListener {
        void render(RenderTask renderTask);
    }

    public interface StickerListener {
        void onStickerDeselected();
        void onStickerSelected();
    }

    private static class StickerViewHolder extends RecyclerView.ViewHolder {

        private ImageView frameImageView;
        private MotionView motionView;
        private StickerFramePage stickerFramePage;
        private String boundKey;
        private int topMargin;
        private int bindCount;
        private Map<String, Layer> layerCache;

        public StickerViewHolder(
            @NonNull View itemView,
            StickerListener stickerListener,
            Map<String, Layer> layerCache
        ) {
            super(itemView);
            this.layerCache = layerCache;
            frameImageView = itemView.findViewById(R.id.frameImageView);
            motionView = itemView.findViewById(R.id.motionView);
            motionView.setMotionViewCallback(
                new MotionView.MotionViewCallback() {
                    @Override
                    public void onEntityDoubleTap(@NonNull MotionEntity entity) {
                    }

                    @Override
                    public void onEntitySelected(@Nullable MotionEntity entity) {
                        if (entity == null) {
                            stickerListener.onStickerDeselected();
                        } else {
                            stickerListener.onStickerSelected();
                        }
                    }

                    @Override
                    public void onMove(@NonNull MotionEntity entity) {
                        if (stickerFramePage != null) {
                            stickerFramePage.setRotation(entity.getLayer().getRotationInDegrees());
                            stickerFramePage.setScale(entity.getLayer().getScale());
                            stickerFramePage.setX(entity.getLayer().getX());
                            stickerFramePage.setY(entity.getLayer().getY());
                        }
                    }
                }
            );
        }

        public void bindFrame(String boundKey, FramePage framePage) {
            // Raising bindCount makes every RenderTask and pending post made for the earlier
            // binding stale. The entity and image are cleared so old content is not shown while
            // the new render is pending.
            ++bindCount;
            this.boundKey = boundKey;
            motionView.clearEntity();
            stickerFramePage = null;
            frameImageView.setImageResource(android.R.color.transparent);
            if (framePage.getFrameType() == FramePage.FrameType.STICKER) {
                stickerFramePage = (StickerFramePage) framePage;
            }
        }

        public void bindSticker(
            String imagePath,
            String stickerPath,
            StickerRenderInfo stickerRenderInfo,
            ScreenOrientation screenOrientation,
            boolean landscapePhoto
        ) {
            // A non-null stickerPath requires stickerFramePage to be set, because it is used for
            // fitting.
            if (stickerPath != null) {
                // The sticker bitmap is decoded every time, even when the layer comes from the
                // cache.
                Bitmap image = BitmapFactory.decodeFile(stickerPath);
                Layer layer;
                // On a cache miss the sticker is fitted from the render position, the bitmap size
                // and the frame size, and the result is written into the page and cached. On a hit
                // the page's stored values are not rewritten.
                if (!layerCache.containsKey(stickerPath)) {
                    layer =
                            FilterUtils.fitSticker(
                                    new PointF(stickerRenderInfo.getX(), stickerRenderInfo.getY()),
                                    new Size(image.getWidth(), image.getHeight()),
                                    new Size(
                                            stickerFramePage.getFrame().getFrameProperties().getWidth(),
                                            stickerFramePage.getFrame().getFrameProperties().getHeight()
                                    ),
                                    screenOrientation,
                                    landscapePhoto
                            );

                    stickerFramePage.setX(layer.getX());
                    stickerFramePage.setY(layer.getY());
                    stickerFramePage.setScale(layer.getScale());
                    stickerFramePage.setRotation(layer.getRotationInDegrees());
                    layerCache.put(stickerPath, layer);
                } else {
                    layer = layerCache.get(stickerPath);
                }

                // Posting defers entity creation until the MotionView can report its width and
                // height. The captured count drops the work if the holder is rebound before the
                // post runs.
                final int boundCount = bindCount;
                final Frame frame = stickerFramePage.getFrame();
                motionView.post(
                    () -> {
                        if (boundCount != bindCount) {
                            return;
                        }
                        ImageEntity imageEntity =
                            new ImageEntity(layer, image, frame, motionView.getWidth(), motionView.getHeight());
                        motionView.setEntity(imageEntity);
                    }
                );
            }

            // The frame image loads on its own, whether or not a sticker path was given.
            if (imagePath != null) {
                Glide.with(frameImageView).asBitmap().load(imagePath).into(frameImageView);
            }
        }
    }
}
