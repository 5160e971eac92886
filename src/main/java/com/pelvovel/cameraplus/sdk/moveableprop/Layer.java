package com.pelvovel.cameraplus.sdk.moveableprop;

import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.render.sticker.StickerRenderInfo;

/**
 * Position, size and turn of a moveable sticker: x and y are its top-left corner as fractions of
 * the canvas size, scale multiplies its size and the rotation is in degrees.
 */
public class Layer {

    private float x;
    private float y;
    private float scale = 1.0f;
    private float rotationInDegrees;
    private boolean flipped;

    public Layer() {
    }

    /**
     * Placed where the sticker was rendered on its frame, unscaled and unturned.
     */
    public Layer(FrameProperties frameProperties, StickerRenderInfo renderInfo) {
        x = renderInfo.getX() / frameProperties.getWidth();
        y = renderInfo.getY() / frameProperties.getHeight();
    }

    public float getRotationInDegrees() {
        return rotationInDegrees;
    }

    public float getScale() {
        return scale;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean isFlipped() {
        return flipped;
    }

    /**
     * Turns by the given degrees, keeping the angle within [0, 360).
     */
    public void postRotate(float degrees) {
        rotationInDegrees = ((rotationInDegrees + degrees) % 360 + 360) % 360;
    }

    /**
     * Grows by a relative change: 0.1 makes it 10% bigger, -0.1 10% smaller.
     */
    public void postScale(float scaleDiff) {
        scale *= 1 + scaleDiff;
    }

    public void postTranslate(float dx, float dy) {
        x += dx;
        y += dy;
    }

    public void setRotationInDegrees(float rotationInDegrees) {
        this.rotationInDegrees = rotationInDegrees;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }
}
