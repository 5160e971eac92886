/*
 * Lists the device's built-in cameras and opens or closes one camera at a time through the camera2
 * CameraManager. The class is itself the CameraDevice.StateCallback passed to openCamera, so open
 * and close only record the caller's callback, and the matching onOpened, onError, onDisconnected
 * or onClosed later answers it on the given handler's thread. The opened flag, device and
 * currentCameraInfo are shared state kept consistent by those callbacks. The callback receives
 * null whenever no device could be opened.
 */
package com.pelvovel.goldcamera.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.goldcamera.camera.preview.EffectAndModeMap;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CameraController extends CameraDevice.StateCallback {
    /**
     * True from onOpened until close is called or the device reports an error or disconnection.
     */
    private boolean opened;
    private CameraDevice device;
    private List<CameraInfo> cameraInfoList;
    private Callback<CameraDevice> openCallback;
    private Callback<Void> closeCallback;
    private CameraInfo currentCameraInfo;
    private CameraManager cameraManager;

    public CameraController(Activity activity) {
        this.cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * When a device is open, the callback fires from onClosed once camera2 reports the device
     * closed. When none is open, it fires at once with null.
     */
    public void close(Callback<Void> callback) {
        if (opened) {
            // Cleared before closing, so a later open is not answered with the device that is
            // shutting down.
            opened = false;
            closeCallback = callback;
            device.close();
        } else {
            closeCallback = null;
            callback.onComplete(null);
        }
    }

    @NonNull
    public List<CameraInfo> getCameraInfoList() {
        // Built once and then cached. If a CameraAccessException interrupts the scan, the cameras
        // already added stay and later calls return that same partial list.
        if (cameraInfoList == null) {
            cameraInfoList = new ArrayList<>();
            try {
                String[] cameraIds = cameraManager.getCameraIdList();
                for (String cameraId : cameraIds) {

                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // External cameras and cameras with no reported facing are left out.
                    if (facing == null || facing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                        continue;
                    }

                    StreamConfigurationMap info = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (info == null) {
                        continue;
                    }

                    boolean frontFacing = facing == CameraCharacteristics.LENS_FACING_FRONT;
                    Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    // A missing sensor orientation defaults to 0, the flash flag to false and the
                    // maximum zoom to 1.0. The fps ranges and active array size are stored as
                    // reported, possibly null.
                    if (sensorOrientation == null) {
                        sensorOrientation = 0;
                    }

                    // These YUV_420_888 sizes are the candidates that CameraConfig.selectSize
                    // chooses from.
                    Size[] availableSizes = info.getOutputSizes(ImageFormat.YUV_420_888);
                    Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (flashAvailable == null) {
                        flashAvailable = false;
                    }

                    Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                    SparseArray<String> effects = new SparseArray<>();
                    int[] effectsIds = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
                    if (effectsIds != null) {
                        for (int effectId : effectsIds) {
                            // Only effects and scene modes that have a name in EffectAndModeMap
                            // are kept, keyed by their camera2 constant.
                            String effectName = EffectAndModeMap.EFFECTS_MAP.get(effectId);
                            if (effectName != null) {
                                effects.put(effectId, effectName);
                            }
                        }
                    }

                    SparseArray<String> modes = new SparseArray<>();
                    int[] modeIds = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
                    if (modeIds != null) {
                        for (int modeId : modeIds) {
                            String modeName = EffectAndModeMap.MODES_MAP.get(modeId);
                            if (modeName != null) {
                                modes.put(modeId, modeName);
                            }
                        }
                    }

                    Rect activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                    if (maxZoom == null) {
                        maxZoom = 1.0f;
                    }

                    Integer maxAfRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
                    Integer maxAeRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);

                    // Tap focus needs at least one AF region and at least one AE region.
                    boolean focusEnabled = (maxAfRegions != null && maxAeRegions != null && maxAfRegions >= 1 && maxAeRegions >= 1);


                    cameraInfoList.add(new CameraInfo(cameraId, frontFacing,
                            flashAvailable, sensorOrientation, availableSizes,
                            fpsRanges, effects, modes,
                            activeArraySize, maxZoom, focusEnabled));
                }
            } catch (CameraAccessException e) {
                Timber.e(e);
            }
        }
        return cameraInfoList;
    }

    public CameraInfo getCurrentCameraInfo() {
        return currentCameraInfo;
    }

    public CameraDevice getDevice() {
        return device;
    }

    @Override
    public void onClosed(@NonNull CameraDevice camera) {
        Timber.v("Camera closed %s", camera.getId());
        device = null;
        opened = false;
        currentCameraInfo = null;
        if (closeCallback != null) {
            closeCallback.onComplete(null);
            closeCallback = null;
        }
    }

    @Override
    public void onDisconnected(@NonNull CameraDevice camera) {
        Timber.v("Camera disconnected %s", camera.getId());
        // The device is closed and the open callback gets null, so a caller waiting on open sees a
        // failure just as if the open had never succeeded.
        camera.close();
        device = null;
        opened = false;
        currentCameraInfo = null;
        if (openCallback != null) {
            openCallback.onComplete(null);
            openCallback = null;
        }
    }

    @Override
    public void onError(@NonNull CameraDevice camera, int error) {
        Timber.v("Camera error %s %d", camera.getId(), error);
        camera.close();
        device = null;
        opened = false;
        currentCameraInfo = null;
        if (openCallback != null) {
            openCallback.onComplete(null);
            openCallback = null;
        }
    }

    @Override
    public void onOpened(@NonNull CameraDevice camera) {
        Timber.v("Camera opened %s", camera.getId());
        device = camera;
        opened = true;
        if (openCallback != null) {
            // The callback is cleared after use, so a later event cannot answer the same open
            // request twice.
            openCallback.onComplete(device);
            openCallback = null;
        }
    }

    /**
     * The caller must already hold the camera permission, since openCamera is called here without
     * a check.
     */
    @SuppressLint("MissingPermission")
    public void open(CameraInfo info, Handler handler, Callback<CameraDevice> callback) {
        // When a device is already open, the callback gets that device at once, whatever info was
        // passed, and currentCameraInfo keeps its earlier value.
        if (!opened) {
            openCallback = callback;
            currentCameraInfo = info;
            try {
                cameraManager.openCamera(info.getId(), this, handler);
            } catch (CameraAccessException e) {
                Timber.e(e);
                // openCamera failed synchronously, so no state callback will follow; the state is
                // reset here and the caller gets null directly.
                currentCameraInfo = null;
                openCallback = null;
                callback.onComplete(null);
            }
        } else {
            openCallback = null;
            callback.onComplete(device);
        }
    }
}
