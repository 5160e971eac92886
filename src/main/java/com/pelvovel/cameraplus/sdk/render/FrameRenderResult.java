/*
 * Result of one frame render: the task it came from, a success flag, the output paths for the
 * filter, sticker and thumbnail, sticker placement info, and any error text. All fields are set
 * once in the constructor and have no setters.
 */
package com.pelvovel.cameraplus.sdk.render;

import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;

public class FrameRenderResult {
    private FrameRenderTask task;
    private boolean success;
    private String filterPath;
    private String stickerPath;
    private StickerRenderInfo stickerRenderInfo;
    private String thumbnailPath;
    private String error;

    /**
     * Stores the values exactly as given, with no checks, so any path or the error may be null.
     */
    public FrameRenderResult(FrameRenderTask task, boolean success, String filterPath, String stickerPath, StickerRenderInfo stickerRenderInfo, String thumbnailPath, String error) {
        this.task = task;
        this.success = success;
        this.filterPath = filterPath;
        this.stickerPath = stickerPath;
        this.stickerRenderInfo = stickerRenderInfo;
        this.thumbnailPath = thumbnailPath;
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public String getFilterPath() {
        return filterPath;
    }

    public String getStickerPath() {
        return stickerPath;
    }

    public StickerRenderInfo getStickerRenderInfo() {
        return stickerRenderInfo;
    }

    public FrameRenderTask getTask() {
        return task;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public boolean isSuccess() {
        return success;
    }
}
