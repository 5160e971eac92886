/*
 * Holds one camera's properties as read by CameraController.getCameraInfoList, and CameraConfig
 * chooses a preview size and fps range from them. Values are set only in the constructor, and the
 * getters return the stored arrays and SparseArrays themselves.
 */
package com.pelvovel.goldcamera.camera;

import android.graphics.Rect;
import android.util.Range;
import android.util.Size;
import android.util.SparseArray;

public class CameraInfo {
    private String id;
    private boolean frontFacing;
    private boolean flashAvailable;
    /**
     * Sensor orientation in degrees; CameraConfig compares it with 0, 90, 180 and 270.
     */
    private int sensorOrientation;
    private Size[] availableSizes;
    private Range<Integer>[] fpsRanges;
    /**
     * Maps camera2 effect constants to the names given by EffectAndModeMap; modes does the same
     * for scene modes.
     */
    private SparseArray<String> effects;
    private SparseArray<String> modes;
    /**
     * Stored as reported, so it can be null when the characteristic is missing.
     */
    private Rect activeArraySize;
    /**
     * Defaults to 1.0 when the camera reports no digital zoom limit.
     */
    private float maxZoom;
    /**
     * True only when the camera supports at least one AF region and at least one AE region.
     */
    private boolean focusEnabled;

    public CameraInfo(String id, boolean frontFacing,
                      boolean flashAvailable, int sensorOrientation,
                      Size[] availableSizes, Range<Integer>[] fpsRanges,
                      SparseArray<String> effects, SparseArray<String> modes,
                      Rect activeArraySize, float maxZoom, boolean focusEnabled) {
        this.id = id;
        this.activeArraySize = activeArraySize;
        this.frontFacing = frontFacing;
        this.flashAvailable = flashAvailable;
        this.sensorOrientation = sensorOrientation;
        this.availableSizes = availableSizes;
        this.fpsRanges = fpsRanges;
        this.effects = effects;
        this.modes = modes;
        this.maxZoom = maxZoom;
        this.focusEnabled = focusEnabled;
    }

    public Rect getActiveArraySize() {
        return activeArraySize;
    }

    public Size[] getAvailableSizes() {
        return availableSizes;
    }

    public SparseArray<String> getEffects() {
        return effects;
    }

    public Range<Integer>[] getFpsRanges() {
        return fpsRanges;
    }

    public String getId() {
        return id;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public SparseArray<String> getModes() {
        return modes;
    }

    public int getSensorOrientation() {
        return sensorOrientation;
    }

    public boolean isFlashAvailable() {
        return flashAvailable;
    }

    public boolean isFocusEnabled() {
        return focusEnabled;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }
}
