package com.pelvovel.cameraplus.sdk.render.sticker;

/**
 * Where a rendered sticker sits on its frame, in the frame's pixels. Stored as JSON by
 * StickerCacheRepository.
 */
public class StickerRenderInfo {
    private float x;
    private float y;

    public StickerRenderInfo(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
