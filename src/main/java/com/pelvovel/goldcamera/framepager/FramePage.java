package com.pelvovel.goldcamera.framepager;

import com.pelvovel.cameraplus.sdk.frame.Frame;

/**
 * One page of a frame pager: a loaded frame and how it shows. Menu and empty pages carry no frame.
 */
public class FramePage {

    public enum FrameType {
        MENU, EMPTY, IMAGE, STICKER, AR
    }

    private final Frame frame;
    private final FrameType frameType;

    public FramePage(Frame frame, FrameType frameType) {
        this.frame = frame;
        this.frameType = frameType;
    }

    public Frame getFrame() {
        return frame;
    }

    public FrameType getFrameType() {
        return frameType;
    }
}
