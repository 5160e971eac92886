package com.pelvovel.cameraplus.sdk.frameproperties;

/**
 * How a frame's artwork is laid out, from the properties' settings.type: 0 VERTICAL, 1 HORIZONTAL,
 * 2 VERTICAL_HORIZONTAL, 3 HORIZONTAL_VERTICAL. Other values give VERTICAL, FrameProperties'
 * default.
 */
public enum Orientation {
    VERTICAL,
    HORIZONTAL,
    VERTICAL_HORIZONTAL,
    HORIZONTAL_VERTICAL;

    public static Orientation fromInt(int value) {
        return value >= 0 && value < values().length ? values()[value] : VERTICAL;
    }
}
