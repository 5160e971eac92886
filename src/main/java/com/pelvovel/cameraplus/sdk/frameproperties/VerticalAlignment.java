package com.pelvovel.cameraplus.sdk.frameproperties;

/**
 * From the properties' settings.orienation: 2 MIDDLE, 3 BOTTOM; any other value, 1 (top)
 * included, is NONE, which renders at the top.
 */
public enum VerticalAlignment {
    NONE,
    MIDDLE,
    BOTTOM;

    public static VerticalAlignment fromInt(int value) {
        return value == 2 ? MIDDLE : value == 3 ? BOTTOM : NONE;
    }
}
