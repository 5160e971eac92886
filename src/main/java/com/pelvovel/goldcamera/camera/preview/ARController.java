/*
 * Converts camera frames into NV21 bytes and feeds them to a DeepAR instance. It also drives
 * DeepAR screenshots and video recording, and forwards each AREventListener event to the wrapped
 * listener. setCameraConfig supplies the orientation, facing and preview size used for frames and
 * recording; until it runs these stay 0 and false. Recording follows RecordState: startRecording
 * moves OFF to STARTING, videoRecordingStarted moves to RECORDING, pause and resume toggle PAUSED,
 * stopRecording moves to STOPPING and videoRecordingFinished returns to OFF. Result callbacks wait
 * in fields until the matching DeepAR event arrives, which needs start to have registered this
 * object as listener.
 */
package com.pelvovel.goldcamera.camera.preview;

import ai.deepar.ar.ARErrorType;
import ai.deepar.ar.AREventListener;
import ai.deepar.ar.DeepAR;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Callback;
import com.pelvovel.goldcamera.camera.CameraConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import timber.log.Timber;

public class ARController implements AREventListener {
    private DeepAR deepAr;
    private AREventListener listener;
    private int previewWidth;
    private int previewHeight;
    private int sensorOrientation;
    private boolean frontFacing;
    /**
     * Direct buffer handed to DeepAR. It is reallocated together with nv21Buffer, so both always
     * have the same capacity.
     */
    private ByteBuffer frameBuffer;
    private byte[] nv21Buffer;
    /**
     * Scratch row buffer passed to PreviewUtil, sized to at least the luma plane's row stride.
     */
    private byte[] rowBuffer;
    /**
     * Holds a single pending photo request until screenshotTaken fires; a second capturePhoto
     * before then replaces it.
     */
    private Callback<byte[]> photoCallback;
    private RecordState recordState;
    private Callback<Boolean> startCallback;
    private Callback<Long> stopCallback;
    /**
     * Set when recording starts and never adjusted on pause, so the reported duration includes
     * paused time.
     */
    private long recordStartNanos;

    public ARController(@NonNull DeepAR deepAr, @NonNull AREventListener listener) {
        this.deepAr = deepAr;
        this.listener = listener;
        this.recordState = RecordState.OFF;
        // Zero-length buffers make the first non-empty frame allocate real ones in
        // onImageAvailable.
        this.nv21Buffer = new byte[0];
        this.rowBuffer = new byte[0];
        this.frameBuffer = ByteBuffer.allocateDirect(0);
    }

    public RecordState getRecordState() {
        return recordState;
    }

    public void onImageAvailable(@NonNull Image image) {
        Rect crop = image.getCropRect();
        int format = image.getFormat();
        int width = crop.width();
        int height = crop.height();
        Image.Plane[] planes = image.getPlanes();
        // Byte count from the crop size and the format's bits per pixel. A 640x480 YUV_420_888
        // frame at 12 bits gives 640*480*12/8 = 460800 bytes.
        int bufferSize = width * height * ImageFormat.getBitsPerPixel(format) / 8;
        // Buffers only grow. A smaller later frame reuses the larger arrays, and because both are
        // reallocated together, put never overflows frameBuffer.
        if (nv21Buffer.length < bufferSize) {
            nv21Buffer = new byte[bufferSize];
            frameBuffer = ByteBuffer.allocateDirect(bufferSize);
            frameBuffer.order(ByteOrder.nativeOrder());
            ((Buffer) frameBuffer).position(0);
        }
        if (rowBuffer == null || rowBuffer.length < planes[0].getRowStride()) {
            rowBuffer = new byte[planes[0].getRowStride()];
        }
        PreviewUtil.Yuv420ImageToNV21Data(image, nv21Buffer, rowBuffer);
        // put advances the position by the array length, so it is rewound to 0 afterwards or
        // DeepAR would read from the end.
        frameBuffer.put(nv21Buffer);
        ((Buffer) frameBuffer).position(0);
        // Uses the crop size, not the full plane size, plus the orientation and facing stored by
        // setCameraConfig.
        deepAr.receiveFrame(frameBuffer, width, height, sensorOrientation, frontFacing);
    }

    public void capturePhoto(@NonNull Callback<byte[]> callback) {
        photoCallback = callback;
        deepAr.takeScreenshot();
    }

    /**
     * Accepted only from OFF; otherwise false is reported at once. The stored callback is
     * completed later by videoRecordingStarted or videoRecordingFailed.
     */
    public void startRecording(@NonNull File file, @NonNull Callback<Boolean> callback) {
        if (recordState == RecordState.OFF) {
            recordState = RecordState.STARTING;
            startCallback = callback;
            // Record with the smaller side as width
            int width = previewWidth, height = previewHeight;
            // Landscape preview sizes are flipped, so 1280x720 records as 720x1280, and 480x640
            // stays unchanged.
            if (width > height) {
                width = previewHeight;
                height = previewWidth;
            }
            deepAr.startVideoRecording(file.getPath(), width, height);
        } else {
            callback.onComplete(false);
        }
    }

    /**
     * Stops from RECORDING or PAUSED. In any other state a duration of 0 is reported immediately,
     * with no DeepAR call.
     */
    public void stopRecording(@NonNull Callback<Long> callback) {
        if (recordState == RecordState.RECORDING || recordState == RecordState.PAUSED) {
            recordState = RecordState.STOPPING;
            stopCallback = callback;
            deepAr.stopVideoRecording();
        } else {
            callback.onComplete(0L);
        }
    }

    /**
     * Does nothing unless currently RECORDING; resumeRecording likewise acts only from PAUSED.
     */
    public void pauseRecording() {
        if (recordState == RecordState.RECORDING) {
            recordState = RecordState.PAUSED;
            deepAr.pauseVideoRecording();
        }
    }

    public void resumeRecording() {
        if (recordState == RecordState.PAUSED) {
            recordState = RecordState.RECORDING;
            deepAr.resumeVideoRecording();
        }
    }

    /**
     * Registers this object before attaching the surface so that DeepAR events raised from then on
     * reach the state machine.
     */
    public void start(@NonNull Surface surface, int width, int height) {
        deepAr.setAREventListener(this);
        deepAr.setRenderSurface(surface, width, height);
    }

    public void stop() {
        deepAr.release();
    }

    public void setCameraConfig(@NonNull CameraConfig config) {
        previewWidth = config.getBestSize().getWidth();
        previewHeight = config.getBestSize().getHeight();
        sensorOrientation = config.getCameraInfo().getSensorOrientation();
        frontFacing = config.getCameraInfo().isFrontFacing();
    }

    @Override
    public void screenshotTaken(Bitmap bitmap) {
        listener.screenshotTaken(bitmap);
        if (photoCallback != null) {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                photoCallback.onComplete(out.toByteArray());
            } catch (IOException e) {
                Timber.e(e);
                photoCallback.onComplete(null);
            }
            photoCallback = null;
        }
    }

    @Override
    public void videoRecordingStarted() {
        Timber.v("Video recording started");
        listener.videoRecordingStarted();
        // Only a start requested through startRecording advances the state; a start event in any
        // other state is just logged and forwarded.
        if (recordState == RecordState.STARTING) {
            recordState = RecordState.RECORDING;
            recordStartNanos = System.nanoTime();
            if (startCallback != null) {
                startCallback.onComplete(true);
                startCallback = null;
            }
        }
    }

    @Override
    public void videoRecordingFinished() {
        Timber.v("Video recording finished");
        listener.videoRecordingFinished();
        if (recordState == RecordState.STOPPING) {
            recordState = RecordState.OFF;
            if (stopCallback != null) {
                // Nanoseconds since recordStartNanos, converted to milliseconds; 5,000,000,000 ns
                // becomes 5000 ms.
                long duration = System.nanoTime() - recordStartNanos;
                duration /= 1000000L;
                stopCallback.onComplete(duration);
            }
        }
    }

    @Override
    public void videoRecordingFailed() {
        Timber.v("Video recording failed");
        listener.videoRecordingFailed();
        // A failure resets the state to OFF and reports false only while a start callback is
        // pending; otherwise it is only logged and forwarded.
        if (startCallback != null) {
            recordState = RecordState.OFF;
            startCallback.onComplete(false);
            startCallback = null;
        }
    }

    @Override
    public void videoRecordingPrepared() {
        Timber.v("Video recording prepared");
        listener.videoRecordingPrepared();
    }

    @Override
    public void shutdownFinished() {
        Timber.d("AR shutdown finished");
        listener.shutdownFinished();
    }

    @Override
    public void initialized() {
        Timber.d("AR initialized");
        listener.initialized();
    }

    @Override
    public void faceVisibilityChanged(boolean b) {
        listener.faceVisibilityChanged(b);
    }

    @Override
    public void imageVisibilityChanged(String s, boolean b) {
        listener.imageVisibilityChanged(s, b);
    }

    /**
     * Frames rendered by DeepAR are not passed on to the wrapped listener.
     */
    @Override
    public void frameAvailable(Image image) {
    }

    @Override
    public void error(ARErrorType arErrorType, String s) {
        Timber.e(s);
        listener.error(arErrorType, s);
    }

    @Override
    public void effectSwitched(String s) {
        Timber.d("AR switch to %s", s);
        listener.effectSwitched(s);
    }

    /**
     * Lifecycle of a recording; transitions happen in the recording methods and in the DeepAR
     * callbacks above.
     */
    public enum RecordState {
        OFF, STARTING, RECORDING, PAUSED, STOPPING
    }
}
