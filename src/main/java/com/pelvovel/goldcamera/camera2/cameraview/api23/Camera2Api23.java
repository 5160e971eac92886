/*
 * Camera2 variant for API 23 and up. It adds a camera's high-resolution JPEG sizes to the picture
 * sizes, then lets the base class add its own.
 */
package com.pelvovel.goldcamera.camera2.cameraview.api23;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.params.StreamConfigurationMap;

import com.pelvovel.goldcamera.camera2.cameraview.api21.Camera2;
import com.pelvovel.goldcamera.camera2.cameraview.base.PreviewImpl;
import com.pelvovel.goldcamera.camera2.cameraview.base.Size;
import com.pelvovel.goldcamera.camera2.cameraview.base.SizeMap;

/**
 * Camera2 from API 23, where a camera lists its largest JPEG sizes apart from the others.
 */
@TargetApi(23)
public class Camera2Api23 extends Camera2 {

    public Camera2Api23(Callback callback, PreviewImpl preview, Context context) {
        super(callback, preview, context);
    }

    @Override
    protected void collectPictureSizes(SizeMap sizes, StreamConfigurationMap map) {
        // May be null, and the check then skips straight to the base sizes.
        android.util.Size[] highResolution = map.getHighResolutionOutputSizes(ImageFormat.JPEG);
        if (highResolution != null) {
            for (android.util.Size size : highResolution) {
                // Converted to this package's Size type, which SizeMap holds.
                sizes.add(new Size(size.getWidth(), size.getHeight()));
            }
        }
        // The base call comes last, so the high-resolution sizes are already in the map when the
        // regular ones are added.
        super.collectPictureSizes(sizes, map);
    }
}
