/*
 * Runs a camera through the Camera2 API behind the CameraViewImpl interface. start() picks a
 * non-legacy camera for the requested facing, collects preview and JPEG sizes, creates the JPEG
 * reader and opens the device. deviceCallback.onOpened then calls createPreviewSession, and
 * sessionCallback.onConfigured starts a repeating request carrying effect, scene mode, flash,
 * autofocus and face detection. A still picture runs through the StillCaptureCallback state
 * machine (focus lock, then optional AE precapture), which calls captureStillPicture; the JPEG
 * bytes come back through imageListener. Most setters change the shared requestBuilder and resend
 * it on captureSession, so both fields must belong to the current session; recording swaps in a
 * session that also targets a MediaRecorder surface.
 */
package com.pelvovel.goldcamera.camera2.cameraview.api21;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvovel.goldcamera.camera2.cameraview.CameraView;
import com.pelvovel.goldcamera.camera2.cameraview.base.AspectRatio;
import com.pelvovel.goldcamera.camera2.cameraview.base.CameraViewImpl;
import com.pelvovel.goldcamera.camera2.cameraview.base.Constants;
import com.pelvovel.goldcamera.camera2.cameraview.base.PreviewImpl;
import com.pelvovel.goldcamera.camera2.cameraview.base.Size;
import com.pelvovel.goldcamera.camera2.cameraview.base.SizeMap;
import com.pelvovel.goldcamera.components.DrawingView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import timber.log.Timber;

@TargetApi(21)
public class Camera2 extends CameraViewImpl {
    /**
     * Maps CameraView facing constants to Camera2 LENS_FACING values. selectCamera reads it
     * forward to find the wanted lens, and in reverse (valueAt/keyAt) to turn a fallback camera's
     * lens back into a CameraView constant.
     */
    private static final SparseIntArray facingMap = new SparseIntArray();
    /**
     * Static, so it is shared by every instance. setTouchToFocus sets it and a completed still
     * capture clears it. While it is true, lockFocus skips its own AF trigger and the LOCKING
     * state also accepts a passive scan as ready.
     */
    private static boolean touchFocusActive;

    static {
        facingMap.put(CameraView.FACING_BACK, CameraCharacteristics.LENS_FACING_BACK);
        facingMap.put(CameraView.FACING_FRONT, CameraCharacteristics.LENS_FACING_FRONT);
    }

    /**
     * Obtained once in the constructor and used for camera selection and for opening the device.
     */
    private final CameraManager cameraManager;
    /**
     * Rebuilt each time either dialog opens. It maps a camera constant to its label, and the click
     * handlers turn the chosen label back into the constant by scanning it, so the dialog opened
     * last decides what it holds.
     */
    Map<Integer, String> effectNames;
    ArrayList<String> effectList;
    ArrayList<String> sceneModeList;
    CameraDevice cameraDevice;
    CameraCaptureSession captureSession;
    CaptureRequest.Builder requestBuilder;
    /**
     * Receives each JPEG from imageReader. For JPEG the first plane holds the whole compressed
     * file, which is copied into a new array for the callback. try-with-resources closes the
     * Image, which frees one of the reader's two slots for the next picture.
     */
    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            try (Image image = reader.acquireNextImage()) {
                Image.Plane[] planes = image.getPlanes();
                if (planes.length > 0) {
                    ByteBuffer buffer = planes[0].getBuffer();
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data);
                    mCallback.onPictureTaken(data);
                }
            }
        }

    };
    /**
     * Watches the two captures sent by setTouchToFocus. When the request tagged with the focus tag
     * completes, the AF trigger is cleared and the repeating preview that setTouchToFocus stopped
     * is sent again.
     */
    CameraCaptureSession.CaptureCallback focusCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            if (request.getTag() == "FOCUS_TAG") {
                //the focus trigger is complete -
                //resume repeating (preview surface will get frames), clear AF trigger
                try {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
        }
    };
    /**
     * Degrees from setCameraOrientation. It is read only in captureStillPicture, where it is
     * combined with the sensor orientation into JPEG_ORIENTATION.
     */
    int cameraOrientation = 0;

    /**
     * Preview sizes are capped at 1920x1080, and collectSizes keeps only the ratios that also have
     * a JPEG size. That way, any ratio chosen here also has a picture size for setupImageReader.
     */
    private final SizeMap previewSizes = new SizeMap();
    private final SizeMap pictureSizes = new SizeMap();
    private Context context;
    private String cameraId;
    private CameraCharacteristics characteristics;
    private int displayOrientation;
    private int facing;
    /**
     * Starts at the library default. collectSizes replaces it with the first available ratio when
     * the selected camera has no preview size for it.
     */
    private AspectRatio aspectRatio = Constants.DEFAULT_ASPECT_RATIO;
    private boolean autoFocus;
    private int flash;
    private boolean recording;
    /**
     * Zoom rectangle from handleZoom, copied into each still capture request. openCamera resets it
     * to null, so a newly opened camera starts unzoomed.
     */
    private Rect cropRegion;
    private Size previewSize;
    private MediaRecorder mediaRecorder;
    private File videoFile;
    /**
     * The value -1 means no effect was chosen. Any other value is written again into each rebuilt
     * preview request, still capture request and recording request.
     */
    private int effect = -1;
    /**
     * The value -1 means no scene mode was chosen, and it is reapplied in the same places as
     * effect. setSceneHdr does not touch this field.
     */
    private int sceneMode = -1;
    /**
     * Set by collectSizes and read by prepareRecorder, so start() must have run before a recording
     * is prepared.
     */
    private android.util.Size videoSize;
    /**
     * JPEG reader sized from the current aspect ratio. Its surface is the second output of every
     * preview session, which lets a still capture target it without reconfiguring.
     */
    private ImageReader imageReader;
    /**
     * This callback is attached to the repeating preview, so each preview frame drives the still
     * capture state machine. Its triggerPrecapture sends one capture with the AE precapture
     * trigger set to START and then puts the builder back to IDLE, so later repeating builds do
     * not start a precapture again.
     */
    StillCaptureCallback stillCallback = new StillCaptureCallback() {
        @Override
        public void triggerPrecapture() {
            //precapture has started, take pic once AE = CONVERGED
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // The state changes before the capture is sent, so the result of that capture is
            // already handled as waiting for precapture.
            setState(STATE_WAITING_PRECAPTURE, Camera2.this.context);
            try {
                captureSession.capture(requestBuilder.build(), this, null);
                //reset AE trigger since precapture has been started
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            } catch (CameraAccessException e) {
                Timber.e(e);
            }
        }

        @Override
        public void onStillCaptureReady() {
            captureStillPicture();
        }

    };

    /**
     * Handles preview sessions built by createPreviewSession.
     */
    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // The device may have been closed or lost while the session was being configured; in
            // that case the session is not stored.
            if (cameraDevice == null) {
                return;
            }
            captureSession = session;
            // A fresh TEMPLATE_PREVIEW builder has no AF or flash settings from this class, so
            // both are written before the first repeating request.
            updateAutoFocusMode();
            updateFlashMode();
            try {
                if (captureSession != null)
                    captureSession.setRepeatingRequest(requestBuilder.build(), stillCallback, null);
            } catch (CameraAccessException | IllegalStateException e) {
                Timber.e(e);
            }
            // Called even when sending the repeating request failed.
            mCallback.onPreviewStarted();
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            // Only logged; captureSession keeps its old value and nothing retries.
            Log.e("Camera2", "Failed to configure capture session.");
        }

        @Override
        public void onClosed(@NonNull CameraCaptureSession session) {
            // The field is cleared only when it still refers to this session, so an older session
            // that closes after a newer one was configured does not drop the newer one.
            if (captureSession != null && captureSession.equals(session)) {
                captureSession = null;
            }
        }

    };
    /**
     * Opening is asynchronous: openCamera returns at once and this callback continues the start
     * sequence.
     */
    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            mCallback.onCameraOpened();
            // Succeeds only if the preview surface is ready and imageReader exists; otherwise the
            // preview callback set in the constructor calls it again when the surface changes.
            createPreviewSession();
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            mCallback.onCameraClosed();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // Nulling the field makes isCameraOpened return false and makes the delayed recording
            // and preview tasks return early.
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.e("Camera2", "onError: " + camera.getId() + " (" + error + ")");
            cameraDevice = null;
        }

    };

    /**
     * The constructor wires the pieces that do not depend on which camera is chosen.
     */
    public Camera2(Callback callback, PreviewImpl preview, Context context) {
        super(callback, preview);
        this.context = context;
        // processResult sends broadcasts through this context, so it must be set before the first
        // result arrives.
        stillCallback.setState(StillCaptureCallback.STATE_PREVIEW, context);
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Each surface change rebuilds the preview session with a newly chosen preview size.
        mPreview.setCallback(new PreviewImpl.Callback() {
            @Override
            public void onSurfaceChanged() {
                createPreviewSession();
            }
        });
        // One recorder is created here and reused: finishRecording resets it after a good
        // recording, and replaces it after a failed stop.
        mediaRecorder = new MediaRecorder();

    }

    /**
     * Returns the first size whose width is exactly 4/3 of its height, using integer division,
     * with width at most 1080. For 960x720, 720*4/3 = 960 matches; 1440x1080 is rejected for
     * width. If none match, it returns the last entry, and an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    private static android.util.Size chooseVideoSize(android.util.Size[] choices) {
        for (android.util.Size size : choices) {
            if (size.getWidth() == size.getHeight() * 4 / 3 && size.getWidth() <= 1080) {
                return size;
            }
        }
        return choices[choices.length - 1];
    }

    @Override
    public boolean isCamera2Supported() {
        try {
            return selectCamera();
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * prepare MediaRecorder for video capture
     *
     * @param path the video file path to save
     * @throws IOException
     */
    private void prepareRecorder(String path, float latitude, float longitude,
                                 int orientation) throws IOException {
        // MediaRecorder needs this order: sources, then output format, then file, encoders and
        // size, then prepare. The video bit rate is 10,000,000 bits per second at 30 frames per
        // second.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(path);
        mediaRecorder.setVideoEncodingBitRate(10000000);

        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setLocation(latitude, longitude);
        // The hint is stored in the MP4 so players can rotate the video; the frames themselves are
        // not rotated.
        mediaRecorder.setOrientationHint(orientation);
        mediaRecorder.prepare();
    }

    /**
     * Ignored while a recording is running. If the camera or preview is not ready, start() opens
     * the device asynchronously, and the session is built only after a fixed 1000 ms delay.
     */
    private void beginRecording(final String path, final float latitude, final float longitude, final int orientation) {
        if (recording) return;

        if (cameraDevice == null || !mPreview.isReady() || previewSize == null) {
            start();
        }
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The device may still not be open after the delay; the recording is then
                    // silently skipped.
                    if (cameraDevice == null) {
                        return;
                    }
                    // The preview session is closed first because the camera needs a new session
                    // with the recorder surface added.
                    closeCaptureSession();
                    // prepare must run before getSurface, since the recorder surface only exists
                    // after prepare.
                    prepareRecorder(path, latitude, longitude, orientation);
                    SurfaceTexture surfaceTexture = (SurfaceTexture) mPreview.getSurfaceTexture();
                    // Keeps the preview surface at the preview size chosen earlier; previewSize is
                    // only non-null once createPreviewSession has run.
                    surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                    // A new TEMPLATE_RECORD builder replaces the preview builder. Only the preview
                    // and recorder surfaces are targets, so stills cannot be taken through
                    // imageReader during recording.
                    requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                    List<Surface> surfaces = new ArrayList<>();

                    Surface previewSurface = new Surface(surfaceTexture);
                    surfaces.add(previewSurface);
                    requestBuilder.addTarget(previewSurface);

                    Surface recorderSurface = mediaRecorder.getSurface();
                    surfaces.add(recorderSurface);
                    requestBuilder.addTarget(recorderSurface);

                    cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            // recording becomes true only once the session exists, so
                            // finishRecording does nothing for a recording whose session never
                            // configured.
                            captureSession = cameraCaptureSession;
                            updateRepeatingRequest();
                            recording = true;
                            // The recorder starts after the repeating request, which is already
                            // feeding its surface.
                            mediaRecorder.start();
                            mCallback.onPreviewStarted();
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {

                        }
                    }, null);
                } catch (CameraAccessException | IOException e) {
                    Timber.e(e);
                }
            }
        }, 1000);


    }

    @Override
    public void setEffect(String effectId) {
        // Without a builder, that is before the first preview session, the call is ignored and the
        // effect is not stored.
        if (requestBuilder != null) {
            // Integer.parseInt throws NumberFormatException for text that is not a decimal
            // integer. Stored so the rebuilt preview session reapplies the effect.
            effect = Integer.parseInt(effectId);
            requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE
                    ,
                    effect
            );
            // The rebuild is posted to run later, so the resend below still goes to the current
            // session with the current builder.
            createPreviewSession();
            if (captureSession != null)
                try {
                    captureSession.setRepeatingRequest(requestBuilder.build(), stillCallback, null);
                } catch (CameraAccessException e) {
                    Timber.e(e);
                }
        }
    }

    /**
     * HDR turns on CONTROL_MODE_USE_SCENE_MODE with the HDR scene; off returns to
     * CONTROL_MODE_AUTO with scenes disabled. Because sceneMode is not updated, a later
     * createPreviewSession builds its request without HDR.
     */
    private void setSceneHdr(boolean hdrOn) {
        if (requestBuilder != null) {
            requestBuilder.set(CaptureRequest.CONTROL_MODE, hdrOn
                    ? CaptureRequest.CONTROL_MODE_USE_SCENE_MODE : CaptureRequest.CONTROL_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE
                    ,
                    hdrOn ? CaptureRequest.CONTROL_SCENE_MODE_HDR
                            : CaptureRequest.CONTROL_SCENE_MODE_DISABLED
            );
            try {
                captureSession.setRepeatingRequest(requestBuilder.build(), stillCallback, null);
            } catch (CameraAccessException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Show dialog to apply effect by user for Camera2 API.
     */
    private void showEffectsDialog() {
        // LinkedHashMap keeps the insertion order, so the lookup by label scans the constants in
        // the order they were added.
        effectNames = new LinkedHashMap<>();
        effectNames.put(CameraCharacteristics.CONTROL_EFFECT_MODE_OFF, "Off");
        effectNames.put(CameraCharacteristics.CONTROL_EFFECT_MODE_MONO, "Mono");
        effectNames.put(CameraCharacteristics.CONTROL_EFFECT_MODE_NEGATIVE, "Negative");
        effectNames.put(CameraCharacteristics.CONTROL_EFFECT_MODE_SOLARIZE, "Solarize");
        effectNames.put(CameraCharacteristics.CONTROL_EFFECT_MODE_SEPIA, "Sepia");
        effectNames.put(CameraCharacteristics.CONTROL_EFFECT_MODE_POSTERIZE, "Posterize");
        effectNames.put(CameraCharacteristics.CONTROL_EFFECT_MODE_WHITEBOARD, "Whiteboard");
        effectNames.put(CameraCharacteristics.CONTROL_EFFECT_MODE_BLACKBOARD, "Blackboard");
        effectNames.put(CameraCharacteristics.CONTROL_EFFECT_MODE_AQUA, "Aqua");

        CameraCharacteristics characteristics = null;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // A fresh characteristics lookup for the current cameraId; the cached field is not
            // used here.
            characteristics = manager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            Timber.e(e);
        }

        // Each effect the camera reports is mapped to its label; a constant missing from
        // effectNames adds a null entry.
        int[] effects = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
        effectList = new ArrayList<>();
        if (effects != null && effects.length > 0) {
            for (int i = 0; i < effects.length; i++) {
                effectList.add(effectNames.get(effects[i]));
            }
        }
        // The dialog is shown only when the camera reports at least one effect.
        if (effectList != null && effectList.size() > 0) {
            CharSequence[] cs = effectList.toArray(new CharSequence[effectList.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Camera Effects");
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no session the choice is dropped and effect stays unchanged.
                    if (captureSession != null) {
                        try {
                            for (Integer i : effectNames.keySet()) {
                                if (effectNames.get(i).equals(effectList.get(which))) {
                                    // Storing the constant lets later preview rebuilds and still
                                    // captures reapply it.
                                    effect = i;
                                    requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, i);
                                    captureSession.setRepeatingRequest(requestBuilder.build(), stillCallback, null);
                                    break;
                                }
                            }
                        } catch (CameraAccessException e) {
                            Timber.e(e);
                        }
                    }
                }
            });
            builder.create().show();
        }
    }

    /**
     * Show dialog to apply scene mode (like Portrait, Sports, landscape, dim environments etc.)
     * by user for Camera2 API.
     */
    private void showSceneModesDialog() {
        // The same effectNames field is reused for scene labels, replacing any effect labels from
        // the other dialog.
        effectNames = new LinkedHashMap<>();
        sceneModeList = new ArrayList<>();
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_LANDSCAPE, "Landscape");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_SNOW, "Snow");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_BEACH, "Beach");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_SUNSET, "Sunset");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_NIGHT, "Night");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_PORTRAIT, "Portrait");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_SPORTS, "Sports");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_STEADYPHOTO, "SteadyPhoto");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_CANDLELIGHT, "Candlelight");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_FIREWORKS, "Fireworks");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_PARTY, "Party");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_NIGHT_PORTRAIT, "Night_Portrait");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_THEATRE, "Theatre");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_ACTION, "Action");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_FACE_PRIORITY, "Face_Priority");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_DISABLED, "Off");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_BARCODE, "Barcode");
        effectNames.put(CameraCharacteristics
                .CONTROL_SCENE_MODE_HDR, "Hdr");

        CameraCharacteristics characteristics = null;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            characteristics = manager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            Timber.e(e);
        }

        // Scene modes the camera reports, mapped to labels as in the effects dialog.
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);

        if (modes != null && modes.length > 0) {
            for (int i = 0; i < modes.length; i++) {
                sceneModeList.add(effectNames.get(modes[i]));
            }
        }
        if (sceneModeList != null && sceneModeList.size() > 0) {
            CharSequence[] cs = sceneModeList.toArray(new CharSequence[sceneModeList.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Camera Modes");
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        for (Integer i : effectNames.keySet()) {
                            if (effectNames.get(i).equals(sceneModeList.get(which))) {
                                sceneMode = i;
                                // CONTROL_SCENE_MODE is only honored when CONTROL_MODE is
                                // USE_SCENE_MODE, so both are set.
                                requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraCharacteristics
                                        .CONTROL_MODE_USE_SCENE_MODE);
                                requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE
                                        , i
                                );
                                captureSession.setRepeatingRequest(requestBuilder.build(), stillCallback, null);
                                break;
                            }
                        }
                    } catch (CameraAccessException e) {
                        Timber.e(e);
                    }
                }
            });
            builder.create().show();
        }
    }

    /**
     * Chooses a camera ID by the current {@link #facing}, falling back to the first camera.
     */
    private boolean selectCamera() {
        try {
            // SparseIntArray.get returns 0 for a facing value that is not in the map.
            int internalFacing = facingMap.get(facing);
            String[] ids = cameraManager.getCameraIdList();
            if (ids.length == 0) { // No camera
                throw new RuntimeException("No camera available.");
            }
            for (String id : ids) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer level = characteristics.get(
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // Cameras that report no hardware level, or the LEGACY level, are skipped.
                if (level == null ||
                        level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    continue;
                }
                Integer internalFacingFetch = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (internalFacingFetch == null) {
                    throw new NullPointerException("Unexpected state: LENS_FACING null");
                }
                // The first non-legacy camera with the wanted lens is chosen, and its
                // characteristics are cached for collectSizes and the capture code.
                if (internalFacingFetch == internalFacing) {
                    cameraId = id;
                    this.characteristics = characteristics;
                    return true;
                }
            }
            // Not found
            cameraId = ids[0];
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer level = characteristics.get(
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (level == null ||
                    level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                return false;
            }
            Integer internalFacingFetch = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (internalFacingFetch == null) {
                throw new NullPointerException("Unexpected state: LENS_FACING null");
            }
            // Reverse lookup turns the fallback camera's lens into a CameraView facing; a lens not
            // in the map, such as an external one, is reported as FACING_BACK.
            for (int i = 0, count = facingMap.size(); i < count; i++) {
                if (facingMap.valueAt(i) == internalFacingFetch) {
                    facing = facingMap.keyAt(i);
                    return true;
                }
            }
            facing = CameraView.FACING_BACK;
            return true;
        } catch (CameraAccessException e) {
            Timber.e(e);
            return false;
        }
    }

    @Override
    public boolean start() {
        try {
            if (!selectCamera()) {
                return false;
            }
            collectSizes();
            setupImageReader();
            openCamera();
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    @Override
    public void stop() {
        // Closes the session, then the device, then the reader, and nulls each field so
        // isCameraOpened is false afterwards. The MediaRecorder is left as it is.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    @Override
    public boolean isCameraOpened() {
        return cameraDevice != null;
    }

    @Override
    public void setFacing(int facing) {
        // A change while the camera is closed is only stored and takes effect on the next start().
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
        return previewSizes.ratios();
    }

    @Override
    public boolean setAspectRatio(AspectRatio ratio) {
        // Rejects null, the current ratio, and ratios with no preview size.
        if (ratio == null || ratio.equals(aspectRatio) ||
                !previewSizes.ratios().contains(ratio)) {
            return false;
        }
        aspectRatio = ratio;
        // The reader is recreated first so the rebuilt session uses a surface sized for the new
        // ratio; with no session, only the reader changes.
        setupImageReader();
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
            createPreviewSession();
        }
        return true;
    }

    @Override
    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public boolean getAutoFocus() {
        return autoFocus;
    }

    @Override
    public void setAutoFocus(boolean autoFocus) {
        if (this.autoFocus == autoFocus) {
            return;
        }
        this.autoFocus = autoFocus;
        if (requestBuilder != null) {
            updateAutoFocusMode();
            if (captureSession != null) {
                try {
                    captureSession.setRepeatingRequest(requestBuilder.build(), stillCallback, null);
                } catch (CameraAccessException e) {
                    // The flag is flipped back so it matches the repeating request still running.
                    this.autoFocus = !this.autoFocus; // Revert
                    Timber.e(e);
                }
            }
        }
    }

    @Override
    public int getFlash() {
        return flash;
    }

    @Override
    public void setFlash(int flash) {
        if (this.flash == flash) {
            return;
        }
        // The old value is kept so a failed resend can restore the field to what the running
        // request uses.
        int saved = this.flash;
        this.flash = flash;
        if (requestBuilder != null) {
            updateFlashMode();
            if (captureSession != null) {
                try {
                    captureSession.setRepeatingRequest(requestBuilder.build(), stillCallback, null);
                } catch (CameraAccessException e) {
                    this.flash = saved; // Revert
                    Timber.e(e);
                }
            }
        }
    }

    @Override
    public void startRecording(String videoPath, float latitude, float longitude, int orientation,
                               boolean isFront) {
        // Kept so finishRecording can delete the file when the recorder fails to stop.
        videoFile = new File(videoPath);
        beginRecording(videoPath, latitude, longitude, orientation);
    }

    @Override
    public void stopRecording() {
        finishRecording();
    }

    @Override
    public void takePicture() {
        if (autoFocus) {
            lockFocus();
        } else {
            captureStillPicture();
        }
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        displayOrientation = orientation;
        mPreview.setDisplayOrientation(displayOrientation);
    }

    @Override
    public void setTouchToFocus(boolean touchToFocus, Rect focusArea, Rect meterArea,
                                DrawingView drawingView) {
        // Only works once a camera was selected. A missing session or builder raises an exception,
        // which is logged.
        if (characteristics != null) {
            try {
                touchFocusActive = true;
                //first stop the existing repeating request
                captureSession.stopRepeating();

                //cancel any existing AF trigger
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                // The first capture cancels any AF sweep with AF off. The second starts a fresh
                // AUTO sweep and carries the tag that focusCallback waits for before restarting
                // the repeating preview.
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                captureSession.capture(requestBuilder.build(), focusCallback, null);
                //Now add a new AF trigger
                requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                // The tag stays on requestBuilder, so later requests built from it carry the same
                // tag.
                requestBuilder.setTag("FOCUS_TAG"); //we'll capture this later for resuming the preview
                captureSession.capture(requestBuilder.build(), focusCallback, null);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    @Override
    public void applyModes() {
        showSceneModesDialog();
    }

    @Override
    public void applyEffects() {
        showEffectsDialog();

    }

    @Override
    public void applyHDR(boolean isHDR) {
        setSceneHdr(isHDR);
    }

    @Override
    public String appliedEffect() {
        // Returns "-1" when no effect was chosen; setEffect parses this string form back.
        return String.valueOf(effect);
    }

    @Override
    public String appliedMode() {
        return String.valueOf(sceneMode);
    }

    @Override
    public void setMode(String mode) {
        // Like setEffect, it is ignored before the first preview session exists and uses the
        // posted rebuild plus an immediate resend.
        if (requestBuilder != null) {
            // Integer.parseInt throws NumberFormatException for text that is not a decimal
            // integer. Stored so the rebuilt preview session reapplies the scene mode.
            sceneMode = Integer.parseInt(mode);
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraCharacteristics
                    .CONTROL_MODE_USE_SCENE_MODE);
            requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE
                    ,
                    sceneMode
            );
            createPreviewSession();
            if (captureSession != null)
                try {
                    captureSession.setRepeatingRequest(requestBuilder.build(), stillCallback, null);
                } catch (CameraAccessException e) {
                    Timber.e(e);
                }
        }
    }

    @Override
    public void handleZoom(boolean isZoomIn, Rect rect) {
        // Zooming in only records the rectangle in cropRegion and the builder without resending.
        // Zooming out resends the builder as it stands, including the last crop it holds; a
        // missing session or builder is caught and logged.
        if (isZoomIn) {
            cropRegion = rect;
            if (requestBuilder != null) requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);
        } else {
            try {
                captureSession.setRepeatingRequest(requestBuilder.build(),
                        stillCallback, null);
            } catch (CameraAccessException | IllegalStateException | NullPointerException e) {
                Timber.e(e);
            }
        }
    }

    @Override
    public boolean ifHasFocus() {
        // Both methods return constants.
        return false;
    }

    @Override
    public Face[] getFaces() {
        // Returns the last faces seen in any capture result, or null before any were reported.
        return StillCaptureCallback.faces;
    }

    @Override
    public CameraCharacteristics getCameraCharacteristics() {
        return characteristics;
    }

    @Override
    public void setCameraOrientation(int orientation) {
        cameraOrientation = orientation;
    }

    @Override
    public Camera.Parameters getCameraParameters() {
        // This class holds no android.hardware.Camera object, so these return null or 0.
        return null;
    }


    @Override
    public int getCameraId() {
        return 0;
    }

    @Override
    public Camera getCamera() {
        return null;
    }

    /**
     * Camera sizes are listed in landscape, so a portrait view's width and height are swapped
     * first. The result is the first size, in the set's order, that covers both; otherwise the
     * last. A 1080x2160 view needs 2160x1080, which no size passes under the 1920x1080 cap, so the
     * last size is used.
     */
    private Size chooseOptimalPreviewSize() {
        int desiredWidth = mPreview.getWidth();
        int desiredHeight = mPreview.getHeight();
        if (desiredWidth < desiredHeight) {
            int temp = desiredHeight;
            desiredHeight = desiredWidth;
            desiredWidth = temp;
        }

        // collectSizes and setAspectRatio keep aspectRatio inside previewSizes, so this set has
        // entries.
        SortedSet<Size> sizes = previewSizes.sizes(aspectRatio);
        for (Size s : sizes) {
            if (s.getWidth() >= desiredWidth && s.getHeight() >= desiredHeight) {
                return s;
            }
        }
        return sizes.last();
    }

    private void closeCaptureSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    /**
     * <p>This rewrites {@link #previewSizes}, {@link #pictureSizes}, and optionally,
     * {@link #aspectRatio}.</p>
     */
    private void collectSizes() {
        StreamConfigurationMap map = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Thrown inside start(), which catches it and returns false.
        if (map == null) {
            throw new IllegalStateException("Failed to get configuration map: " + cameraId);
        }
        previewSizes.clear();
        for (android.util.Size size : map.getOutputSizes(mPreview.getOutputClass())) {
            int width = size.getWidth();
            int height = size.getHeight();
            // Sizes above 1920 wide or 1080 high are dropped from the preview list.
            if (width <= 1920 && height <= 1080) {
                previewSizes.add(new Size(width, height));
            }
        }
        pictureSizes.clear();
        collectPictureSizes(pictureSizes, map);
        // Ratios with no JPEG size are removed from the preview sizes, so setupImageReader can
        // find a picture size for any remaining ratio.
        for (AspectRatio ratio : previewSizes.ratios()) {
            if (!pictureSizes.ratios().contains(ratio)) {
                previewSizes.remove(ratio);
            }
        }
        if (!previewSizes.ratios().contains(aspectRatio)) {
            // If no ratio remains, next() throws NoSuchElementException, which start() catches.
            aspectRatio = previewSizes.ratios().iterator().next();
        }
        // The recorder size comes from MediaRecorder's own output sizes, separate from the preview
        // sizes.
        videoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
    }

    /**
     * Locks the focus as the first step for a still image capture.
     */
    private void lockFocus() {
        try {
            // A touch-to-focus trigger has already run, so only the normal path sets START here.
            // The trigger stays START on the builder until unlockFocus cancels it and sets it to
            // IDLE.
            if (!touchFocusActive)
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_START);
            // Tell stillCallback to wait for the lock.
            if (captureSession != null) {
                // The state is set before the capture so its result is read as the start of
                // locking.
                stillCallback.setState(StillCaptureCallback.STATE_LOCKING, context);
                captureSession.capture(requestBuilder.build(), stillCallback,
                        null);
            }
        } catch (CameraAccessException e) {
            Timber.e(e);
        }
    }

    /**
     * <p>This method sets up {@link #imageReader}.</p>
     */
    private void setupImageReader() {
        if (imageReader != null) {
            // The old reader is closed because the preview session gets the new reader's surface
            // when it is rebuilt.
            imageReader.close();
        }

        // The last size in the set's order for the current ratio. With maxImages 2, at most two
        // unclosed images can be held at once.
        Size size = pictureSizes.sizes(aspectRatio).last();
        imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(),
                ImageFormat.JPEG, /* maxImages */2);
        imageReader.setOnImageAvailableListener(imageListener, null);
    }

    private void openCamera() throws CameraAccessException {
        // Each open starts unzoomed; the rest continues in deviceCallback.onOpened.
        cropRegion = null;
        cameraManager.openCamera(cameraId, deviceCallback, null);

    }

    private void finishRecording() {
        // Does nothing unless beginRecording's session was configured.
        if (recording) {
            recording = false;
            try {
                // Stop recording
                captureSession.stopRepeating();
                // The repeating request is stopped and pending captures are dropped so nothing
                // more reaches the recorder surface before it stops.
                captureSession.abortCaptures();
            } catch (CameraAccessException e) {
                Timber.e(e);
            }
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded. In
                // that case the partial file is deleted and the recorder is replaced, because it
                // cannot be reused after the failure.
                mediaRecorder.stop();
                mediaRecorder.reset();
            } catch (RuntimeException e) {
                Timber.e(e);
                videoFile.delete();
                mediaRecorder.release();
                mediaRecorder = new MediaRecorder();
                mCallback.onCameraError();
            }
            // After 250 ms, start() selects the camera again, collects sizes, rebuilds the reader
            // and reopens the device, which then builds a preview session with the preview
            // template.
            new Handler().postDelayed(this::start, 250);
        }
    }

    /**
     * <p>This method creates a preview session that displays a realtime preview of the camera.</p>
     */
    void createPreviewSession() {
        // Needs an open device, a ready preview and a reader; otherwise it returns, and
        // deviceCallback.onOpened or a preview surface change calls it again.
        if (isCameraOpened() && mPreview != null && mPreview.isReady() && imageReader != null) {
            // The size is chosen and applied to the preview buffer at once, while the session
            // itself is built in a task posted to the current thread's Looper.
            previewSize = chooseOptimalPreviewSize();
            mPreview.setBufferSize(previewSize.getWidth(), previewSize.getHeight());
            new Handler().postDelayed(() -> {
                try {
                    if (mPreview.getSurface() == null) {
                        return;
                    }
                    Surface surface = mPreview.getSurface();
                    // The device may have closed before the posted task ran.
                    if (cameraDevice == null) {
                        return;
                    }
                    // Set up request builder
                    requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    // A new TEMPLATE_PREVIEW builder drops earlier settings, so the stored effect
                    // and scene mode are written again below; AF and flash are added in
                    // sessionCallback.onConfigured.
                    requestBuilder.addTarget(surface);

                    if (requestBuilder != null) {
                        if (effect != -1) {
                            requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE
                                    ,
                                    effect
                            );
                        }
                        if (sceneMode != -1) {
                            requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraCharacteristics
                                    .CONTROL_MODE_USE_SCENE_MODE);
                            requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE
                                    ,
                                    sceneMode
                            );
                        }
                        // Full face detection is requested on every preview, which gives
                        // StillCaptureCallback the face data it broadcasts.
                        requestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest
                                .STATISTICS_FACE_DETECT_MODE_FULL);
                    }

                    // Both surfaces belong to one session so a still capture can target the reader
                    // without reconfiguring.
                    if (imageReader != null) {
                        // Set up Surface for the still picture
                        Surface readerSurface = imageReader.getSurface();
                        // Create a captureSession for camera preview
                        cameraDevice.createCaptureSession(Arrays.asList(surface,
                                readerSurface), sessionCallback, null);
                    }
                } catch (CameraAccessException e) {
                    Timber.e(e);
                }
            }, 0);
        }
    }

    /**
     * Adds every JPEG output size to the pictureSizes field. It is protected so a subclass can
     * supply other sizes.
     */
    protected void collectPictureSizes(SizeMap sizes, StreamConfigurationMap map) {
        for (android.util.Size size : map.getOutputSizes(ImageFormat.JPEG)) {
            pictureSizes.add(new Size(size.getWidth(), size.getHeight()));
        }
    }

    /**
     * Unlock the focus. This method should be called when still image capture sequence is
     * finished.
     */
    void unlockFocus() {
        // The first capture carries CANCEL to release the focus lock. The AF and flash modes are
        // then restored, and the trigger goes to IDLE so the resumed repeating request does not
        // retrigger.
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        if (captureSession != null) {
            try {
                captureSession.capture(requestBuilder.build(), stillCallback,
                        null);
                updateAutoFocusMode();
                updateFlashMode();
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(requestBuilder.build(), stillCallback,
                        null);
                // Back to PREVIEW, so later preview frames only feed face detection until the next
                // takePicture.
                stillCallback.setState(StillCaptureCallback.STATE_PREVIEW, context);
            } catch (CameraAccessException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Updates the internal state of auto-focus to {@link #autoFocus}.
     */
    void updateAutoFocusMode() {
        if (autoFocus) {
            // Requires characteristics and requestBuilder to be set. If the camera lists no AF
            // modes, or only OFF, the autoFocus flag itself is cleared so getAutoFocus reports
            // what the camera does.
            int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (modes == null || modes.length == 0
                    || (modes.length == 1 && modes[0] == CameraCharacteristics.CONTROL_AF_MODE_OFF)) {
                autoFocus = false;
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            } else {
                // Continuous picture AF keeps focusing during preview; lockFocus later freezes it
                // with a trigger.
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        }
    }

    /**
     * Updates the internal state of flash to {@link #flash}.
     */
    void updateFlashMode() {
        // In the non-torch modes, firing the flash is left to the AE mode and FLASH_MODE stays
        // off; only torch uses FLASH_MODE. A value outside these cases leaves the builder
        // unchanged.
        switch (flash) {
            case CameraView.FLASH_OFF:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case CameraView.FLASH_ON:
                // ON_ALWAYS_FLASH makes auto-exposure fire the flash for each still capture.
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case CameraView.FLASH_TORCH:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;
            case CameraView.FLASH_AUTO:
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case CameraView.FLASH_RED_EYE:
                // Red-eye reduction is applied through the AE mode.
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
        }
    }

    void captureStillPicture() {
        try {

            // This is the CaptureRequest.Builder that we use to take a picture.
            CaptureRequest.Builder captureRequestBuilder = cameraDevice.createCaptureRequest(
                    CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the reader is a target; the bytes arrive through imageListener, apart from the
            // capture callback below.
            captureRequestBuilder.addTarget(imageReader.getSurface());

            // The AF mode is copied from the preview so the still does not restart focusing.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    requestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            // FLASH_ON and FLASH_AUTO leave FLASH_MODE at the template default, and FLASH_RED_EYE
            // uses plain auto flash here, unlike the preview request.
            switch (flash) {
                case CameraView.FLASH_OFF:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    break;
                case CameraView.FLASH_ON:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    break;
                case CameraView.FLASH_TORCH:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    break;
                case CameraView.FLASH_AUTO:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    break;
                case CameraView.FLASH_RED_EYE:
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    break;
            }
            // JPEG_ORIENTATION is (sensor + cameraOrientation * sign + 270) % 360, with sign -1
            // for a back camera and +1 for a front camera. Back camera, sensor 90, orientation 0
            // gives (90 + 0 + 270) % 360 = 0. Front camera, sensor 270, orientation 90 gives 630 %
            // 360 = 270.
            int sensorOrientation = characteristics.get(
                    CameraCharacteristics.SENSOR_ORIENTATION);
            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION,
                    (sensorOrientation +
                            cameraOrientation * (facing != CameraView.FACING_FRONT ? -1 : 1) +
                            270) % 360);
            if (effect != -1) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE
                        ,
                        effect
                );
            }
            if (sceneMode != -1) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraCharacteristics
                        .CONTROL_MODE_USE_SCENE_MODE);
                captureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE
                        ,
                        sceneMode
                );
            }
            // Zoom
            if (cropRegion != null) {
                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }
            if (captureSession != null) {
                captureSession.capture(captureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                   @NonNull CaptureRequest request,
                                                   @NonNull TotalCaptureResult result) {
                        // unlockFocus restarts the repeating preview first. The effect and scene
                        // mode written afterwards reach the camera only with the next request
                        // built from requestBuilder.
                        unlockFocus();
                        touchFocusActive = false;
                        if (effect != -1) {
                            requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE
                                    ,
                                    effect
                            );
                        }
                        if (sceneMode != -1) {
                            requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraCharacteristics
                                    .CONTROL_MODE_USE_SCENE_MODE);
                            requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE
                                    ,
                                    sceneMode
                            );
                        }
                        // Clearing the flag makes the next capture sequence wait for precapture
                        // again instead of skipping straight to capture.
                        if (stillCallback != null) stillCallback.setPrecaptureDone(false);
                    }
                }, null);
            }
        } catch (CameraAccessException e) {
            Timber.e(e);
        }
    }

    /**
     * Used for the recording session. No callback is passed, so StillCaptureCallback does not see
     * recording frames and no face broadcasts are sent while recording.
     */
    private void updateRepeatingRequest() {
        if (cameraDevice == null) {
            return;
        }
        try {
            if (effect != -1) {
                requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE
                        ,
                        effect
                );
            }
            if (sceneMode != -1) {
                requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraCharacteristics
                        .CONTROL_MODE_USE_SCENE_MODE);
                requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE
                        ,
                        sceneMode
                );
            }

            // The caller must have stored the session first, as the recording onConfigured does.
            captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            Timber.e(e);
        }
    }

    /**
     * State machine for a still capture, driven by every result of the repeating preview and of
     * the one-shot captures it is attached to. LOCKING waits for the AF lock; it then either
     * captures when AE has converged or reports no state, or starts an AE precapture. The WAITING
     * states follow AE until capture. CAPTURING and PREVIEW ignore results apart from faces until
     * unlockFocus sets PREVIEW again.
     */
    private abstract static class StillCaptureCallback extends CameraCaptureSession.CaptureCallback {
        // Steps of the still capture sequence
        static final int STATE_PREVIEW = 0;
        static final int STATE_LOCKING = 1;
        static final int STATE_LOCKED = 2;
        static final int STATE_WAITING_PRECAPTURE = 3;
        static final int STATE_WAITING_NON_PRECAPTURE = 4;
        static final int STATE_CAPTURING = 5;

        /**
         * Static, so the last detected faces are shared by every instance; getFaces reads it after
         * the broadcast.
         */
        private static Face[] faces;
        private int state;
        /**
         * Needed for LocalBroadcastManager; replaced by each setState call.
         */
        private Context context;
        /**
         * Set to true 400 ms after a precapture is retriggered. While true, WAITING_NON_PRECAPTURE
         * treats AE as FLASH_REQUIRED and captures, so a camera that keeps reporting PRECAPTURE
         * still gets a picture.
         */
        boolean precaptureDone = false;

        StillCaptureCallback() {
        }

        public void setPrecaptureDone(boolean precaptureDone) {
            this.precaptureDone = precaptureDone;
        }

        void setState(int state, Context context) {
            this.state = state;
            this.context = context;
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                        @NonNull CaptureRequest request,
                                        @NonNull CaptureResult partialResult) {
            // Partial results go through the same processing, so a state change can happen before
            // the full result arrives.
            processResult(partialResult);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            processResult(result);
        }

        private void processResult(@NonNull CaptureResult result) {
            Integer mode = result.get(CaptureResult.STATISTICS_FACE_DETECT_MODE);
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            // A broadcast with no extras is sent for each result that reports a face mode and a
            // faces array, even an empty one; receivers read the faces through getFaces.
            if ((faces != null) && (mode != null)) {
                Intent broadcastIntent = new Intent("CameraCallback");
                StillCaptureCallback.faces = faces;
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            }

            Integer afMode = result.get(CaptureResult.CONTROL_AF_MODE);
            switch (state) {
                case STATE_LOCKING: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Without an AF state the sequence waits for the next result.
                    if (afState == null) {
                        return;
                    }
                    if (!touchFocusActive) {
                        // A camera with AF off reports INACTIVE, so INACTIVE counts as locked;
                        // otherwise the state machine would stay in LOCKING.
                        if (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                            afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
                        }
                        // Any other AF state, such as an active scan, leaves the state as LOCKING
                        // until a later result.
                        if (afState == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED || afState ==
                                CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                            if (aeState == null || aeState ==
                                    CaptureRequest.CONTROL_AE_STATE_CONVERGED) {
                                setState(STATE_CAPTURING, context);
                                onStillCaptureReady();
                            } else {
                                setState(STATE_LOCKED, context);
                                //trigger for precapture
                                triggerPrecapture();
                            }
                        }
                    } else {
                        // After touch focus the lens may report a passive scan, which is also
                        // accepted as ready here.
                        if (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                            afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
                        }
                        if (afState == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED || afState ==
                                CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
                                afState == CaptureRequest.CONTROL_AF_STATE_PASSIVE_SCAN) {
                            if (aeState == null || aeState ==
                                    CaptureRequest.CONTROL_AE_STATE_CONVERGED) {
                                setState(STATE_CAPTURING, context);
                                onStillCaptureReady();
                            } else {
                                setState(STATE_LOCKED, context);
                                //trigger for precapture
                                triggerPrecapture();
                            }
                        }
                    }
                    break;
                }

                case STATE_WAITING_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // AE entering precapture, needing flash, having converged, or reporting no
                    // state all move on to the next wait.
                    if (aeState == null ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED  ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED ) {
                        setState(STATE_WAITING_NON_PRECAPTURE, context);
                    }
                    break;
                }

                case STATE_WAITING_NON_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // Example: AE reports PRECAPTURE, so triggerPrecapture fires again and sets
                    // WAITING_PRECAPTURE, and the flag is scheduled for 400 ms later. Once it is
                    // true, the next result in this state captures whatever AE reports.
                    if (precaptureDone) {
                        aeState = CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED;
                    }
                    if (aeState != null && aeState == CaptureRequest.CONTROL_AE_STATE_PRECAPTURE) {
                        triggerPrecapture();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                precaptureDone = true;
                            }
                        }, 400);
                    } else {
                        // Any AE state other than PRECAPTURE, including none, ends the wait and
                        // takes the picture.
                        setState(STATE_CAPTURING, context);
                        onStillCaptureReady();
                    }
                    break;
                }

                default:
                    break;
            }
        }

        /**
         * Called after the state is set to CAPTURING, so results that arrive during the capture
         * are ignored until unlockFocus sets PREVIEW again.
         */
        public abstract void onStillCaptureReady();

        //call precapture here
        public abstract void triggerPrecapture();
    }
}
