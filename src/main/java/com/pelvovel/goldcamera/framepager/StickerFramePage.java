/*
 * A STICKER page that carries the sticker's placement. Position is kept as a fraction of the frame
 * size, scale starts at 1 and rotation at 0. All of them can be set freely afterwards.
 */
package com.pelvovel.goldcamera.framepager;

import static com.pelvovel.goldcamera.framepager.FramePage.FrameType.STICKER;

import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;

public class StickerFramePage extends FramePage {

    private float x, y, scale = 1;
    private float rotation;

    public StickerFramePage(Frame frame, StickerRenderInfo stickerRenderInfo) {
        super(frame, STICKER);
        // The render info's x and y are divided by the frame's width and height, so the stored
        // position is relative to the frame, not in its pixels.
        x = stickerRenderInfo.getX() / frame.getFrameProperties().getWidth();
        y = stickerRenderInfo.getY() / frame.getFrameProperties().getHeight();
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }
}
