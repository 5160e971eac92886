/*
 * Drives the legacy android.hardware.Camera API behind the CameraViewImpl interface. start() picks
 * the camera whose facing matches, opens it and records its supported preview and picture sizes.
 * It then pushes a shared cached Parameters object and starts the preview; stop() stops the
 * preview and releases the camera. Setters change that cached Parameters object and push it back
 * with setParameters, and most need an open camera. Video goes through startRecording,
 * prepareRecorder and startRecorder, then stopRecording, which hands the camera back with lock().
 * Pictures may pass through a one-shot autofocus before capturePicture, and touch focus draws its
 * result on a DrawingView.
 */
package com.pelvovel.goldcamera.camera2.cameraview.api14;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.Face;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.SurfaceHolder;

import androidx.collection.SparseArrayCompat;

import com.pelvovel.goldcamera.camera2.cameraview.CameraView;
import com.pelvovel.goldcamera.camera2.cameraview.base.AspectRatio;
import com.pelvovel.goldcamera.camera2.cameraview.base.CameraViewImpl;
import com.pelvovel.goldcamera.camera2.cameraview.base.Constants;
import com.pelvovel.goldcamera.camera2.cameraview.base.PreviewImpl;
import com.pelvovel.goldcamera.camera2.cameraview.base.Size;
import com.pelvovel.goldcamera.camera2.cameraview.base.SizeMap;
import com.pelvovel.goldcamera.components.DrawingView;
import com.pelvovel.goldcamera.util.CameraUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

@SuppressWarnings("deprecation")
public class Camera1 extends CameraViewImpl {

    /**
     * Maps CameraView flash constants to Parameters flash-mode strings; updateFlashMode looks
     * values up here, and a key that was never put yields null, which no supported-mode list will
     * contain.
     */
    private final static SparseArrayCompat<String> flashModes = new SparseArrayCompat<>();

    static {
        flashModes.put(CameraView.FLASH_OFF, android.hardware.Camera.Parameters.FLASH_MODE_OFF);
        flashModes.put(CameraView.FLASH_ON, android.hardware.Camera.Parameters.FLASH_MODE_ON);
        flashModes.put(CameraView.FLASH_TORCH, android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
        flashModes.put(CameraView.FLASH_AUTO, android.hardware.Camera.Parameters.FLASH_MODE_AUTO);
        flashModes.put(CameraView.FLASH_RED_EYE, android.hardware.Camera.Parameters.FLASH_MODE_RED_EYE);
    }

    /**
     * capturePicture sets this before calling takePicture and the JPEG callback clears it, so a
     * capture request made while one is pending is dropped.
     */
    private final AtomicBoolean pictureInProgress = new AtomicBoolean(false);
    /**
     * findCameraId fills this through getCameraInfo, and calculateRotation reads facing and
     * orientation from it. It therefore describes the last camera examined, which is the chosen
     * one when a match was found.
     */
    private final CameraInfo cameraInfo = new CameraInfo();
    /**
     * openCamera rebuilds both maps from the driver's lists, and getSupportedAspectRatios prunes
     * preview ratios that lack a matching picture size.
     */
    private final SizeMap previewSizes = new SizeMap();
    private final SizeMap pictureSizes = new SizeMap();
    /**
     * Null while closed; isCameraOpened is just this null check, and releaseCamera resets it.
     */
    Camera camera;
    private int cameraId;
    private int displayOrientation;
    /**
     * Valid only after openCamera; every setter edits this same object and then pushes all of it,
     * so an edit made by one path is re-sent by the next.
     */
    private Parameters parameters;
    private AspectRatio aspectRatio;
    /**
     * flash, autoFocus and facing are kept while the camera is closed and applied again by
     * updateCameraParameters and start.
     */
    private int flash;
    private boolean autoFocus;
    private int facing;
    /**
     * True from start() until stop(). setUpPreview, setDisplayOrientation and
     * updateCameraParameters stop and restart the preview around their changes only while this is
     * set.
     */
    private boolean previewing;
    private android.media.MediaRecorder mediaRecorder;
    /**
     * Set by startRecorder only once its delayed check passes, and read by stopRecording to decide
     * whether to call stop() on the recorder.
     */
    private boolean recording;
    /**
     * colorEffect and sceneMode are written only by the dialog click handlers, from the values
     * read back out of the parameters; setEffect, setMode and setHdrMode leave them unchanged.
     */
    private String colorEffect;
    private List<String> colorEffects = new ArrayList<String>();
    private String sceneMode;
    private List<String> sceneModes = new ArrayList<String>();
    /**
     * Recomputed at the end of each updateCameraParameters call from the parameters read back from
     * the camera.
     */
    private boolean focusSupported;
    private DrawingView focusView;
    /**
     * Screen-space rectangle that autoFocusCallback draws; the rectangle sent to the driver is the
     * separate realRect given to setTouchToFocus.
     */
    private Rect focusArea;

    @Override
    public String appliedMode() {
        return sceneMode;
    }

    @Override
    public void setMode(String mode) {
        // A null mode is ignored; any other mode uses camera and parameters directly, so the
        // camera must already be open.
        if (mode != null) {
            parameters.setSceneMode(mode);
            camera.setParameters(parameters);
            camera.startPreview();
        }
    }

    @Override
    public boolean isCamera2Supported() {
        return false;
    }

    @Override
    public void applyModes() {
        showSceneModeDialog();
    }

    @Override
    public String appliedEffect() {
        return colorEffect;
    }

    @Override
    public void setEffect(String effect) {
        if (effect != null) {
            parameters.setColorEffect(effect);
            camera.setParameters(parameters);
            camera.startPreview();
        }
    }

    public Camera1(Callback callback, PreviewImpl preview, Context context) {
        super(callback, preview);
        this.context = context;
        // When the preview surface reports a change, and only while a camera is open, the surface
        // is attached again and sizes are recomputed, because chooseOptimalSize depends on the
        // surface dimensions.
        preview.setCallback(() -> {
            if (camera != null) {
                try {
                    setUpPreview();
                    updateCameraParameters();
                } catch (IOException e) {
                    Timber.e(e);
                }
            }
        });
    }

    @Override
    public void applyEffects() {
        showColorEffectDialog();
    }

    @Override
    public void applyHDR(boolean enable) {
        setHdrMode(enable);
    }

    private void setHdrMode(boolean enable) {
        List<String> list = parameters.getSupportedSceneModes();
        // The scene mode changes only if the driver lists HDR. Disabling sets AUTO rather than
        // restoring any mode chosen earlier.
        if (list != null && list.size() > 0 && parameters.getSupportedSceneModes().contains(android.hardware.Camera.Parameters.SCENE_MODE_HDR)) {
            if (enable)
                parameters.setSceneMode(android.hardware.Camera.Parameters.SCENE_MODE_HDR);
            else parameters.setSceneMode(android.hardware.Camera.Parameters.SCENE_MODE_AUTO);

            camera.setParameters(parameters);
            camera.startPreview();
        }
    }

    @Override
    public Parameters getCameraParameters() {
        return parameters;
    }

    @Override
    public boolean isCameraOpened() {
        return camera != null;
    }

    @SuppressLint("NewApi")
    public void setUpPreview() throws IOException {
        // A SurfaceHolder can only be swapped with the preview stopped. The one-shot callback
        // reports onPreviewStarted when the next preview frame arrives. A SurfaceTexture is
        // attached without any stop or restart.
        if (mPreview.getOutputClass() == SurfaceHolder.class) {
            final boolean needsToStopPreview = previewing;
            if (needsToStopPreview) {
                camera.stopPreview();
            }
            camera.setOneShotPreviewCallback((data, cam) -> mCallback.onPreviewStarted());
            camera.setPreviewDisplay(mPreview.getSurfaceHolder());
            if (needsToStopPreview) {
                camera.startPreview();
            }
        } else {
            camera.setPreviewTexture((SurfaceTexture) mPreview.getSurfaceTexture());
        }
    }

    private Context context;

    @Override
    public boolean start() {
        try {
            // findCameraId must run first because openCamera opens cameraId. previewing is set
            // before setUpPreview so that a ready surface is attached inside a stop/start pair.
            // Only the IOException from attaching the surface is turned into false; other
            // exceptions propagate.
            findCameraId();
            openCamera();
            previewing = true;
            if (mPreview.isReady()) {
                setUpPreview();
            }
            camera.startPreview();
            return true;
        } catch (IOException ex) {
            Timber.e(ex);
            return false;
        }
    }

    @Override
    public void stop() {
        if (camera != null) {
            camera.stopPreview();
        }
        // Cleared before release so that no later parameter update tries to restart a preview on a
        // closed camera; releaseCamera fires onCameraClosed.
        previewing = false;
        releaseCamera();
    }


    @Override
    public void startRecording(String path, float latitude, float longitude, int videoRotation, boolean frontFacing) {
        camera.startPreview();

        // new Handler() posts to the calling thread's Looper. The recorder is prepared 100 ms
        // after the preview restart, and a failed prepare (already released inside
        // prepareRecorder) ends the task before startRecorder.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // initialize video camera
                try {
                    prepareRecorder(path, latitude, longitude, videoRotation, frontFacing);
                } catch (Exception e) {
                    Timber.e(e);
                    return;
                }

                // Camera is available and unlocked, MediaRecorder is prepared,
                // now you can start recording
                startRecorder();

            }
        }, 100);

    }

    @Override
    public void stopRecording() {
        // stop() is called on the recorder only after startRecorder's delayed check has set
        // recording. releaseRecorder runs in every case, so a recorder stopped within that window
        // is reset and released without stop().
        if (recording) {
            recording = false;
            // stop recording and release camera
            stopRecorder();
        }
        releaseRecorder(); // release the MediaRecorder object
        mCallback.onPreviewStarted();

    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    @Override
    public void setFacing(int facing) {
        // Asking for the current facing does nothing. Otherwise, on an open camera, the full
        // stop/start cycle runs so that findCameraId picks a camera with the new facing.
        if (this.facing == facing) {
            return;
        }
        this.facing = facing;
        if (isCameraOpened()) {
            stop();
            start();
        }
    }

    @Override
    public int getFacing() {
        return facing;
    }

    @Override
    public Set<AspectRatio> getSupportedAspectRatios() {
        // Ratios with no picture size are removed from previewSizes itself, not from a copy, so
        // they stay removed for all later calls.
        for (AspectRatio ratio : previewSizes.ratios()) {
            if (pictureSizes.sizes(ratio) == null) {
                previewSizes.remove(ratio);
            }
        }
        return previewSizes.ratios();
    }

    @Override
    public void setCameraOrientation(int orientation) {

    }

    @Override
    public boolean setAspectRatio(AspectRatio ratio) {
        // Returns true when the ratio is only stored (first call or camera closed), true when an
        // open camera switches to it, false when it equals the current one, and throws for a ratio
        // that has no preview sizes. For example, on an open camera at 4:3, asking for 16:9 with
        // no 16:9 preview sizes throws.
        if (aspectRatio == null || !isCameraOpened()) {
            // Handle this later when camera is opened
            aspectRatio = ratio;
            return true;
        } else if (!aspectRatio.equals(ratio)) {
            final Set<Size> sizes = previewSizes.sizes(ratio);
            if (sizes == null) { // Not supported
                throw new UnsupportedOperationException(ratio + " is not supported");
            } else {
                aspectRatio = ratio;
                updateCameraParameters();
                return true;
            }
        }
        return false;
    }

    @Override
    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public void setAutoFocus(boolean autoFocus) {
        // A closed camera only stores the flag, because updateFocusMode returns false and nothing
        // is pushed.
        if (this.autoFocus == autoFocus) {
            return;
        }
        if (updateFocusMode(autoFocus)) {
            camera.setParameters(parameters);
        }
    }

    @Override
    public CameraCharacteristics getCameraCharacteristics() {
        return null;
    }

    @Override
    public Face[] getFaces() {
        return new Face[0];
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        if (this.displayOrientation == displayOrientation) {
            return;
        }
        // The stored value is used again by openCamera and chooseOptimalSize. On an open camera
        // the rotation needs the preview stopped when it is running.
        this.displayOrientation = displayOrientation;
        if (isCameraOpened()) {
            camera.setParameters(parameters);
            boolean needsToStopPreview = previewing;
            if (needsToStopPreview) {
                camera.stopPreview();
            }
            camera.setDisplayOrientation(calculateRotation(displayOrientation));
            if (needsToStopPreview) {
                camera.startPreview();
            }
        }
    }

    @Override
    public boolean getAutoFocus() {
        if (!isCameraOpened()) {
            return autoFocus;
        }
        // Any focus mode containing "continuous" counts, so continuous-video as well as
        // continuous-picture reports true. After touch focus sets AUTO this reports false.
        String focusMode = parameters.getFocusMode();
        return focusMode != null && focusMode.contains("continuous");
    }

    @Override
    public void setFlash(int flash) {
        if (flash == this.flash) {
            return;
        }
        // A closed camera only stores the value. On an open camera, parameters are pushed only
        // when updateFlashMode changed the mode.
        if (updateFlashMode(flash)) {
            camera.setParameters(parameters);
        }
    }

    @Override
    public int getFlash() {
        return flash;
    }

    @Override
    public void takePicture() {
        if (!isCameraOpened()) {
            throw new IllegalStateException(
                    "Camera is not ready. Call start() before takePicture().");
        }
        // With continuous focus active, the running focus is cancelled and a single autofocus pass
        // is started. The picture is captured whatever the focus outcome.
        if (getAutoFocus()) {
            camera.cancelAutoFocus();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    capturePicture();
                }
            });
        } else {
            capturePicture();
        }
    }

    void capturePicture() {
        // getAndSet returns the previous value, so a true result means a capture is already
        // pending and this call returns.
        if (pictureInProgress.getAndSet(true)) {
            return;
        }
        // Only the JPEG callback is given. The flag is cleared before the data is handed on, and
        // the preview is restarted because Camera.takePicture leaves the preview stopped.
        camera.takePicture(null, null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                pictureInProgress.set(false);
                mCallback.onPictureTaken(data);
                camera.cancelAutoFocus();
                camera.startPreview();
            }
        });
    }

    private int calculateRotation(int screenOrientationDegrees) {
        // The front camera is mirrored, so its sum is negated. Front with orientation 270 and
        // screen 0: 270 % 360 = 270, and 360 - 270 = 90. Back with orientation 90 and screen 90:
        // (90 - 90 + 360) % 360 = 0.
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (cameraInfo.orientation + screenOrientationDegrees) % 360) % 360;
        } else {    // back-facing
            return (cameraInfo.orientation - screenOrientationDegrees + 360) % 360;
        }
    }

    /**
     * Chooses the first {@link Size} that covers the preview surface, or the last one
     * if none does.
     */
    private Size chooseOptimalSize(SortedSet<Size> sizes) {
        if (!mPreview.isReady()) { // Not yet laid out
            return sizes.first(); // Return the smallest size
        }
        int desiredWidth;
        int desiredHeight;
        final int surfaceWidth = mPreview.getWidth();
        final int surfaceHeight = mPreview.getHeight();

        // At 90 or 270 degrees the surface width and height are swapped before comparison. A
        // 1080x1920 surface at 90 degrees wants 1920x1080.
        if (isLandscape(displayOrientation)) {
            desiredWidth = surfaceHeight;
            desiredHeight = surfaceWidth;
        } else {
            desiredWidth = surfaceWidth;
            desiredHeight = surfaceHeight;
        }
        Size result = null;
        Iterator<Size> iterator = sizes.iterator();

        // Walks the sizes in set order and stops at the first that is at least as wide and as tall
        // as wanted. With 640x480, 1280x720 and 1920x1080 and a wanted 1280x720, the result is
        // 1280x720; with a wanted 2560x1440, the loop ends holding 1920x1080.
        while(iterator.hasNext()) {
            result = iterator.next();
            if (desiredWidth <= result.getWidth() && desiredHeight <= result.getHeight()) {
                break;
            }
        }
        return result;
    }


    private boolean isLandscape(int orientationDegrees) {
        return (orientationDegrees == 90 ||
                orientationDegrees == 270);
    }

    private void stopRecorder() {
        mediaRecorder.stop();  // stop the recording
    }

    /**
     * The method starts recording
     */
    private void startRecorder() {
        // Keeps the started instance. If releaseRecorder runs within the next second,
        // mediaRecorder no longer matches it and the delayed task leaves recording false. A failed
        // start() is logged and recording stays false.
        final MediaRecorder startedRecorder = mediaRecorder;
        try {
            mediaRecorder.start();
        } catch (Exception e) {
            Timber.e(e);
            return;
        }
        new Handler().postDelayed(() -> {
            if (mediaRecorder != startedRecorder) {
                return;
            }
            recording = true;
            mCallback.onPreviewStarted();
        }, 1000);

    }

    /**
     * The method releases the MediaRecorder object, if present.
     */

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            // After reset and release, lock() takes the camera back from MediaRecorder, undoing
            // the unlock in prepareRecorder. This step uses camera, so the camera must still be
            // open.
            mediaRecorder.reset();   // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
            camera.lock();           // lock camera for later use
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // onCameraClosed fires only when a camera was actually open, so calling stop() twice
            // notifies once.
            camera.release();
            camera = null;
            mCallback.onCameraClosed();
        }
    }

    /**
     * The method sets up the MediaRecorder to record into the given path.
     */
    private void prepareRecorder(String path, float latitude, float longitude, int orientation, boolean frontFacing) {
        try {


            // The frame size comes from the driver's supported video sizes and the preview's
            // current dimensions, and later replaces the profile's frame width and height.
            Camera.Size optimalPreviewSize = CameraUtil.getOptimalPreviewSize(parameters.getSupportedVideoSizes(),
                    mPreview.getWidth(), mPreview.getHeight());

            if (camera == null) {
                camera = Camera.open();
            }
            if (mediaRecorder == null) {
                mediaRecorder = new android.media.MediaRecorder();
            }
            // Step 1: Unlock and set camera to MediaRecorder
            camera.lock();
            // unlock() lets MediaRecorder use the camera, and must come before setCamera.
            // releaseRecorder re-locks it.
            camera.unlock();
            mediaRecorder.setCamera(camera);

            // Step 2: Set sources
            mediaRecorder.setVideoSource(android.media.MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);

            android.media.CamcorderProfile profile = null;

            // The profile falls back from HIGH to 720P and then to 480P. Availability is checked
            // with id 1 or 0 taken from frontFacing, while the profile itself is read for
            // cameraId.
            if (CamcorderProfile.hasProfile(frontFacing ? 1 : 0,
                    CamcorderProfile.QUALITY_HIGH))
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
            else if (CamcorderProfile.hasProfile(frontFacing ? 1 : 0,
                        CamcorderProfile.QUALITY_720P))
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P);
            else
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);


            // The chosen frame size overrides the profile's own before setProfile, which has to
            // follow the source setup above.
            profile.videoFrameWidth = optimalPreviewSize.width;
            profile.videoFrameHeight = optimalPreviewSize.height;
            mediaRecorder.setProfile(profile);

            // Step 4: Set orientation
            mediaRecorder.setOrientationHint(orientation);
            mediaRecorder.setLocation(latitude, longitude);
            // Step 5: Set the preview output
            mediaRecorder.setPreviewDisplay(mPreview.getSurface());

            // Step 6: Set the output file
            mediaRecorder.setOutputFile(path);

            // Step 7: Prepare configured MediaRecorder
            mediaRecorder.prepare();
        } catch (Exception e) {
            // Any failure in the setup releases the recorder and re-locks the camera, then
            // rethrows so that startRecording's task skips startRecorder.
            releaseRecorder();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closed: stores the value and returns false. Open: a supported mode is applied and returns
     * true. If the request is unsupported but the current mode is still listed, nothing changes
     * and false is returned; otherwise flash falls back to OFF and true is returned. For example,
     * RED_EYE on a device listing off, on and auto, with AUTO current, returns false and stays
     * AUTO.
     */
    private boolean updateFlashMode(int flash) {
        if (isCameraOpened()) {
            List<String> modes = parameters.getSupportedFlashModes();
            // Translate the flash value keys to the actual string
            String mode = flashModes.get(flash);
            // Check if flash is supported
            if (modes != null && modes.contains(mode)) {
                parameters.setFlashMode(mode);
                this.flash = flash;
                return true;
            }
            // Check if previously set flash mode is available
            String currentMode = flashModes.get(this.flash);
            if (modes == null || !modes.contains(currentMode)) {
                parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                this.flash = CameraView.FLASH_OFF;
                return true;
            }
            return false;
        } else {
            this.flash = flash;
            return false;
        }
    }

    private boolean updateFocusMode(boolean autoFocus) {
        // The flag is stored even when the camera is closed. Continuous-picture is chosen only
        // when autoFocus is true and listed; otherwise the fixed, infinity and first-listed modes
        // are tried in that order.
        this.autoFocus = autoFocus;
        if (isCameraOpened()) {
            List<String> modes = parameters.getSupportedFocusModes();
            if (autoFocus && modes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (modes.contains(Parameters.FOCUS_MODE_FIXED)) {
                parameters.setFocusMode(Parameters.FOCUS_MODE_FIXED);
            } else if (modes.contains(Parameters.FOCUS_MODE_INFINITY)) {
                parameters.setFocusMode(Parameters.FOCUS_MODE_INFINITY);
            } else {
                parameters.setFocusMode(modes.get(0));
            }
            return true;
        } else {
            return false;
        }
    }

    private void showColorEffectDialog() {
        // The list is read again on each call, and the dialog items are built from it, so a
        // clicked index maps back to the same entry.
        colorEffects = parameters.getSupportedColorEffects();

        if (colorEffects != null && colorEffects.size() > 0) {
            CharSequence[] items = colorEffects.toArray(new CharSequence[colorEffects.size()]);

            // Creating and Building the Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle("Camera Effects");

            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    String effectname = colorEffects.get(item);
                    parameters.setColorEffect(effectname);
                    camera.setParameters(parameters);
                    camera.startPreview();
                    colorEffect = parameters.getColorEffect();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        }

    }

    private void showSceneModeDialog() {
        // Same pattern as the color-effect dialog: after a click, sceneMode holds the mode read
        // back from the parameters.
        sceneModes = parameters.getSupportedSceneModes();

        if (sceneModes != null && sceneModes.size() > 0) {
            CharSequence[] items = sceneModes.toArray(new CharSequence[sceneModes.size()]);

            // Creating and Building the Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle("Camera Modes");

            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    String modeName = sceneModes.get(item);
                    parameters.setSceneMode(modeName);
                    camera.setParameters(parameters);
                    camera.startPreview();
                    sceneMode = parameters.getSceneMode();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        }

    }

    // Returns the default ratio if available, otherwise the last supported ratio
    private AspectRatio findDefaultAspectRatio() {
        AspectRatio result = null;
        // Iterates in the SizeMap's ratio order. The loop returns the default ratio once seen,
        // otherwise the last ratio, and null when no ratios exist.
        for (AspectRatio ratio : previewSizes.ratios()) {
            result = ratio;
            if (ratio.equals(Constants.DEFAULT_ASPECT_RATIO)) {
                break;
            }
        }
        return result;
    }

    private void findCameraId() {
        int cameraCount = android.hardware.Camera.getNumberOfCameras();
        // Takes the first camera whose CameraInfo.facing equals the facing field, so facing values
        // are compared directly with CameraInfo constants. With no match, cameraId becomes -1.
        for (int i = 0; i < cameraCount; i++) {
            android.hardware.Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                cameraId = i;
                return;
            }
        }
        cameraId = -1;
    }

    private void openCamera() {
        // Reopening first releases the current camera, which also fires onCameraClosed.
        if (camera != null) {
            releaseCamera();
        }
        camera = android.hardware.Camera.open(cameraId);
        parameters = camera.getParameters();
        // Supported preview sizes
        previewSizes.clear();
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            previewSizes.add(new Size(size.width, size.height));
        }
        // Supported picture sizes;
        pictureSizes.clear();
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            pictureSizes.add(new Size(size.width, size.height));
        }
        // AspectRatio
        if (aspectRatio == null) {
            aspectRatio = Constants.DEFAULT_ASPECT_RATIO;
        }
        // Needs both size maps filled, so it runs after the two loops above and before the display
        // rotation is set.
        updateCameraParameters();
        // Display orientation
        camera.setDisplayOrientation(calculateRotation(displayOrientation));
        mCallback.onCameraOpened();
    }

    void updateCameraParameters() {
        SortedSet<Size> sizes = previewSizes.sizes(aspectRatio);
        // An unsupported ratio is replaced in the field itself by findDefaultAspectRatio, so
        // getAspectRatio reports the fallback from then on.
        if (sizes == null) { // Not supported
            aspectRatio = findDefaultAspectRatio();
            sizes = previewSizes.sizes(aspectRatio);
        }
        Size size = chooseOptimalSize(sizes);

        // Always re-apply camera parameters
        // Largest picture size in this ratio
        final SortedSet<Size> ratioPictureSizes = pictureSizes.sizes(aspectRatio);
        // The last picture size in the ratio's sorted set is used. With no picture size for the
        // ratio, the previous picture size stays in the parameters.
        final Size pictureSize = ratioPictureSizes == null ? null : ratioPictureSizes.last();
        // The preview size is changed only while the preview is stopped; it restarts below only if
        // it was running.
        if (previewing) {
            camera.stopPreview();
        }

        parameters.setPreviewSize(size.getWidth(), size.getHeight());
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
        }
        updateFocusMode(autoFocus);
        updateFlashMode(flash);

        camera.setParameters(parameters);
        if (previewing) {
            camera.startPreview();
        }

        // Focus support is read from a fresh getParameters() on the camera, not from the cached
        // object.
        List<String> modes = camera.getParameters().getSupportedFocusModes();
        focusSupported = (modes != null && modes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO));
    }

    @Override
    public Camera getCamera() {
        return this.camera;
    }

    @Override
    public boolean ifHasFocus() {
        return focusSupported;
    }

    @Override
    public void handleZoom(boolean zoomIn, Rect rect) {
    }

    /**
     * Clears any rectangle, redraws focusArea green on success or red on failure, then clears it
     * again after 500 ms.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Redraw the focus rectangle in green or red, then clear it after a short delay
            focusView.setHaveFocusTouch(false, new Rect(0, 0, 0, 0), 0);
            int color = success ? Color.GREEN : Color.RED;
            focusView.setHaveFocusTouch(true, focusArea, color);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusView.setHaveFocusTouch(false, new Rect(0, 0, 0, 0), 0);
                }
            }, 500);
        }
    };

    public void doTouchFocus(final Rect tfocusRect) {
        try {
            // Cancels any running focus, then focuses once on a single area of weight 1000.
            // Camera.Area expects realRect in the driver's -1000..1000 coordinate space. The focus
            // mode is left at AUTO, so getAutoFocus reports false until updateFocusMode runs
            // again. Exceptions are logged, not thrown.
            camera.cancelAutoFocus(); //cancel
            List<Camera.Area> focusList = new ArrayList<>();
            Camera.Area focusArea = new Camera.Area(tfocusRect, 1000);
            focusList.add(focusArea);

            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            parameters.setFocusAreas(focusList);

            camera.setParameters(parameters);
            camera.autoFocus(autoFocusCallback);

        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void setTouchToFocus(boolean isTouchToFocus, Rect rect, Rect realRect, DrawingView drawingView) {
        // rect is kept only for drawing the result; realRect is the one handed to the camera.
        focusArea = rect;
        focusView = drawingView;
        doTouchFocus(realRect);
    }

}
