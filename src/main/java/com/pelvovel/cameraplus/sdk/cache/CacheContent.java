package com.pelvovel.cameraplus.sdk.cache;

/**
 * Kind of a cached file; the value is what the cache table stores.
 */
public enum CacheContent {
    PROPERTY(1),
    IMAGE(2),
    FONT(3),
    RENDER(4),
    AR(5);

    private final int value;

    CacheContent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
