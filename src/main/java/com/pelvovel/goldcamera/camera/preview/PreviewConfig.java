/*
 * Immutable set of preview and capture settings that can be created only through its Builder.
 * Builder(PreviewConfig) copies every field of an existing config, so a caller can change a single
 * setting, as the preview states do to force the flash off. Each build() call returns a new
 * config, and earlier configs stay unchanged.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import com.pelvovel.goldcamera.camera.FlashState;

public class PreviewConfig {
    private int bitrate;
    private int displayRotation;
    private int effect;
    /**
     * ON makes PhotoCaptureTask add a single-shot flash to the still request.
     */
    private FlashState flashState;
    private int fps;
    /**
     * A change to this value makes PhotoPreviewState restart the preview through the off state
     * instead of updating it in place.
     */
    private boolean frontFacing;
    private boolean enableHdr;
    /**
     * When null, the photo sequence runs an autofocus pass after metering; when set, that pass is
     * skipped.
     */
    private MeteringRectangle meteringRectangle;
    private int mode;
    private Size photoSize;
    private Size videoSize;
    /**
     * Rect is mutable and only the reference is stored, so a later change to the passed Rect shows
     * in every config that shares it.
     */
    private Rect zoomRect;

    /**
     * Copies each of the twelve builder fields, so later builder setter calls do not affect this
     * config.
     */
    private PreviewConfig(Builder builder) {
        this.frontFacing = builder.frontFacing;
        this.photoSize = builder.photoSize;
        this.videoSize = builder.videoSize;
        this.displayRotation = builder.displayRotation;
        this.fps = builder.fps;
        this.flashState = builder.flashState;
        this.enableHdr = builder.enableHdr;
        this.effect = builder.effect;
        this.mode = builder.mode;
        this.zoomRect = builder.zoomRect;
        this.meteringRectangle = builder.meteringRectangle;
        this.bitrate = builder.bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getDisplayRotation() {
        return displayRotation;
    }

    public int getEffect() {
        return effect;
    }

    public FlashState getFlashState() {
        return flashState;
    }

    public int getFps() {
        return fps;
    }

    public MeteringRectangle getMeteringRectangle() {
        return meteringRectangle;
    }

    public int getMode() {
        return mode;
    }

    public Size getPhotoSize() {
        return photoSize;
    }

    public Size getVideoSize() {
        return videoSize;
    }

    public Rect getZoomRect() {
        return zoomRect;
    }

    public boolean isEnableHdr() {
        return enableHdr;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public static class Builder {
        private int bitrate;
        private int displayRotation;
        private int effect;
        private FlashState flashState;
        private int fps;
        private boolean frontFacing;
        private boolean enableHdr;
        private MeteringRectangle meteringRectangle;
        private int mode;
        private Size photoSize;
        private Size videoSize;
        private Rect zoomRect;

        /**
         * Starts from an existing config. All twelve fields are copied, including references, so
         * the Size, Rect and MeteringRectangle objects are shared with it.
         */
        public Builder(PreviewConfig config) {
            this.frontFacing = config.frontFacing;
            this.photoSize = config.photoSize;
            this.videoSize = config.videoSize;
            this.displayRotation = config.displayRotation;
            this.fps = config.fps;
            this.flashState = config.flashState;
            this.enableHdr = config.enableHdr;
            this.effect = config.effect;
            this.mode = config.mode;
            this.zoomRect = config.zoomRect;
            this.meteringRectangle = config.meteringRectangle;
            this.bitrate = config.bitrate;
        }

        /**
         * Fields that are not passed here start at Java defaults: effect and mode are 0, enableHdr
         * is false, and meteringRectangle and zoomRect are null.
         */
        public Builder(boolean frontFacing,
                       Size photoSize,
                       Size videoSize,
                       int displayRotation,
                       int fps,
                       FlashState flashState,
                       int bitrate) {
            this.frontFacing = frontFacing;
            this.photoSize = photoSize;
            this.videoSize = videoSize;
            this.displayRotation = displayRotation;
            this.fps = fps;
            this.flashState = flashState;
            this.bitrate = bitrate;
        }

        /**
         * A builder can be reused; each call produces a separate config from its current values.
         */
        public PreviewConfig build() {
            return new PreviewConfig(this);
        }

        /**
         * Each setter returns the builder so calls can be chained.
         */
        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder setDisplayRotation(int displayRotation) {
            this.displayRotation = displayRotation;
            return this;
        }

        public Builder setEffect(int effect) {
            this.effect = effect;
            return this;
        }

        public Builder setEnableHdr(boolean enableHdr) {
            this.enableHdr = enableHdr;
            return this;
        }

        public Builder setFlashState(FlashState flashState) {
            this.flashState = flashState;
            return this;
        }

        public Builder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public Builder setFrontFacing(boolean frontFacing) {
            this.frontFacing = frontFacing;
            return this;
        }

        public Builder setMeteringRectangle(MeteringRectangle meteringRectangle) {
            this.meteringRectangle = meteringRectangle;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setPhotoSize(Size photoSize) {
            this.photoSize = photoSize;
            return this;
        }

        public Builder setVideoSize(Size videoSize) {
            this.videoSize = videoSize;
            return this;
        }

        public Builder setZoomRect(Rect zoomRect) {
            this.zoomRect = zoomRect;
            return this;
        }
    }
}
