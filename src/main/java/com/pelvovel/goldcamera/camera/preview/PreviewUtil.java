/*
 * Static helpers for the preview states. One copies a YUV_420_888 camera frame into a packed NV21
 * byte array. One writes focus, exposure, flash, scene and crop settings from a PreviewConfig onto
 * a capture request builder. One derives photo and video CameraConfigs and keeps ImageReaders of
 * matching size in PreviewResources. The methods hold no state, and everything they read or change
 * lives in their arguments.
 */
package com.pelvovel.goldcamera.camera.preview;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;

import com.pelvovel.goldcamera.camera.CameraConfig;
import com.pelvovel.goldcamera.camera.CameraInfo;
import com.pelvovel.goldcamera.camera.FlashState;

import java.nio.ByteBuffer;

public class PreviewUtil {

    /**
     * Copies only the crop rectangle. nv21 must hold width*height luma bytes plus the interleaved
     * chroma, and rowBuffer must hold one strided chroma row of (w - 1) * pixelStride + 1 bytes.
     * Each plane buffer's position is moved as it is read.
     */
    public static void Yuv420ImageToNV21Data(Image image, byte[] nv21, byte[] rowBuffer) {
        final Rect crop = image.getCropRect();
        final int width = crop.width();
        final int height = crop.height();
        final Image.Plane[] planes = image.getPlanes();

        int channelOffset = 0;
        int outputStride = 1;

        for (int i = 0; i < planes.length; i++) {
            // NV21: full Y plane, followed by interleaved V (even) and U (odd) samples
            switch (i) {
                case 0: {
                    channelOffset = 0;
                    outputStride = 1;
                    break;
                }
                // U (plane 1) samples go to the odd slots after the luma block and V (plane 2)
                // samples to the even ones. For a 4x2 crop, luma fills 0..7, V lands at 8 and 10,
                // and U at 9 and 11.
                case 1: {
                    channelOffset = width * height + 1;
                    outputStride = 2;
                    break;
                }
                case 2: {
                    channelOffset = width * height;
                    outputStride = 2;
                    break;
                }
            }

            ByteBuffer buffer = planes[i].getBuffer();

            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();

            // Chroma planes are subsampled by two in both directions, so a 640x480 crop yields
            // 320x240 chroma samples, and the crop origin is halved as well.
            int shift = (i == 0) ? 0 : 1;
            int w = width >> shift;
            int h = height >> shift;

            buffer.position(rowStride * (crop.top >> shift) + pixelStride * (crop.left >> shift));

            for (int row = 0; row < h; row++) {
                int length;
                // Fast path: a tightly packed luma row is copied with one bulk get.
                if (pixelStride == 1 && outputStride == 1) {
                    length = w;
                    buffer.get(nv21, channelOffset, length);
                    channelOffset += length;
                } else {
                    // Reads only up to the last sample of the row, e.g. 639 bytes for w = 320 and
                    // pixelStride 2, because the last row of a plane need not be padded out to the
                    // full stride.
                    length = (w - 1) * pixelStride + 1;
                    buffer.get(rowBuffer, 0, length);
                    for (int col = 0; col < w; col++) {
                        nv21[channelOffset] = rowBuffer[col * pixelStride];
                        channelOffset += outputStride;
                    }
                }
                // The skip to the next row is left out after the last row, so the position is
                // never moved past the end of the buffer.
                if (row < h - 1) {
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
        }
    }

    /**
     * Writes onto an existing builder, and values from an earlier call stay unless overwritten
     * here. That is why the scene mode is explicitly disabled when none is chosen. photoMode only
     * changes the continuous focus mode and how flash ON is done.
     */
    public static void applyCaptureSettings(CaptureRequest.Builder builder, PreviewConfig config, boolean photoMode) {
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

        // With no metering rectangle, focus runs continuously and any previous focus region is
        // cleared. With one, auto focus targets that single region.
        if (config.getMeteringRectangle() == null) {
            if (photoMode) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            }
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, null);
        } else {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{config.getMeteringRectangle()});
        }

        // Flash mode starts OFF on every call. Only video with flash ON turns on the torch, with
        // plain auto exposure, so the light stays on steadily.
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        if (config.getFlashState() == FlashState.AUTO) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        } else if (config.getFlashState() == FlashState.ON) {
            if (photoMode) {
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
            } else {
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        }

        builder.set(CaptureRequest.CONTROL_EFFECT_MODE, config.getEffect());

        boolean sceneModeSelected = false;
        // HDR scene mode is only requested on API 22 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (config.isEnableHdr()) {
                builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_HDR);
                sceneModeSelected = true;
            }
        }

        // A scene mode from the config is applied after HDR, so it replaces the HDR scene when
        // both are set.
        if (config.getMode() != CaptureRequest.CONTROL_SCENE_MODE_DISABLED) {
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, config.getMode());
            sceneModeSelected = true;
        }
        // Scene modes only take effect while CONTROL_MODE is USE_SCENE_MODE.
        if (sceneModeSelected) {
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
        } else {
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
        }

        // A null zoom rectangle leaves whatever crop region the builder already holds.
        if (config.getZoomRect() != null) {
            builder.set(CaptureRequest.SCALER_CROP_REGION, config.getZoomRect());
        }
    }

    /**
     * Both configs use the same rotation and fps but different requested sizes. A reader is only
     * recreated when it is missing or its size differs from the best size, so repeated calls with
     * unchanged sizes keep the same reader surfaces. The JPEG reader holds one image and the YUV
     * reader two.
     */
    public static void populateProperties(PreviewResources resources, CameraInfo cameraInfo, PreviewConfig previewConfig) {
        CameraConfig photoConfig = CameraConfig.createCameraConfig(cameraInfo, previewConfig.getDisplayRotation(), previewConfig.getPhotoSize(), previewConfig.getFps());
        CameraConfig videoConfig = CameraConfig.createCameraConfig(cameraInfo, previewConfig.getDisplayRotation(), previewConfig.getVideoSize(), previewConfig.getFps());

        if (resources.getImageReader() == null || resources.getImageReader().getWidth() != photoConfig.getBestSize().getWidth() || resources.getImageReader().getHeight() != photoConfig.getBestSize().getHeight()) {
            resources.setImageReader(ImageReader.newInstance(photoConfig.getBestSize().getWidth(), photoConfig.getBestSize().getHeight(), ImageFormat.JPEG, 1));
        }

        if (resources.getSecondImageReader() == null || resources.getSecondImageReader().getWidth() != videoConfig.getBestSize().getWidth() || resources.getSecondImageReader().getHeight() != videoConfig.getBestSize().getHeight()) {
            resources.setSecondImageReader(ImageReader.newInstance(videoConfig.getBestSize().getWidth(), videoConfig.getBestSize().getHeight(), ImageFormat.YUV_420_888, 2));
        }

        // The configs are stored after the readers have been matched to them.
        resources.setPhotoConfig(photoConfig);
        resources.setVideoConfig(videoConfig);
        resources.setConfig(previewConfig);
    }
}
