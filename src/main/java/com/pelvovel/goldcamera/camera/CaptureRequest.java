/*
 * Holds the parameters for one capture: screen orientation, location, frame page, whether the
 * front camera is used, and AR mode. All values are set in the constructor and only read
 * afterwards. Its simple name is the same as android.hardware.camera2.CaptureRequest, so code that
 * uses both must qualify one of them.
 */
package com.pelvovel.goldcamera.camera;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.framepager.FramePage;

public class CaptureRequest {
    private ScreenOrientation screenOrientation;
    private GeoLocation geoLocation;
    private FramePage framePage;
    private boolean frontCamera;
    private boolean arMode;

    public CaptureRequest(ScreenOrientation screenOrientation,
                          GeoLocation geoLocation,
                          FramePage framePage,
                          boolean frontCamera,
                          boolean arMode) {
        this.screenOrientation = screenOrientation;
        this.geoLocation = geoLocation;
        this.framePage = framePage;
        this.frontCamera = frontCamera;
        this.arMode = arMode;
    }

    public FramePage getFramePage() {
        return framePage;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public ScreenOrientation getScreenOrientation() {
        return screenOrientation;
    }

    public boolean isArMode() {
        return arMode;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }
}
