package com.pelvovel.cameraplus.sdk.frameproperties;

/**
 * From the properties' settings.alignment: 1 LEFT, 2 CENTER, 3 RIGHT; any other value is NONE.
 */
public enum HorizontalAlignment {
    NONE,
    LEFT,
    CENTER,
    RIGHT;

    public static HorizontalAlignment fromInt(int value) {
        return value >= 0 && value < values().length ? values()[value] : NONE;
    }
}
