/*
 * Pairs a rendered sticker bitmap with the StickerRenderInfo giving its offset; only code in this
 * package can construct it.
 */
package com.pelvovel.cameraplus.sdk.render.sticker;

import android.graphics.Bitmap;

public class StickerRenderResult {
    private Bitmap bitmap;
    private StickerRenderInfo renderInfo;

    StickerRenderResult(Bitmap bitmap, StickerRenderInfo renderInfo) {
        this.bitmap = bitmap;
        this.renderInfo = renderInfo;
    }

    public StickerRenderInfo getRenderInfo() {
        return renderInfo;
    }

    public Bitmap getResultBitmap() {
        return bitmap;
    }
}
