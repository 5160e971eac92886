/*
 * Ignores the license key, the antialiasing level, the render surface and each frame's orientation
 * and mirror flag, so screenshots and recordings show the raw camera picture, unrotated and
 * without any effect.
 */
package ai.deepar.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the DeepAR renderer, which no registry serves. It renders no effect: it answers initialize,
 * records which effect each slot holds, gives the last camera frame it received (or the next) as the screenshot, and
 * records the frames it receives to an MP4 through the served FFmpeg recorder. Events reach the listener
 * on the main looper, as the renderer's do.
 */
public class DeepAR {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> effects = new HashMap<>();
    private AREventListener listener;
    private byte[] lastFrame;
    private int frameWidth;
    private int frameHeight;
    private FFmpegFrameRecorder recorder;
    private Frame recordFrame;
    private boolean paused;
    private boolean screenshotPending;
    private long recordStart;
    private long pausedAt;

    public DeepAR(Context context) {
    }

    public void setLicenseKey(String key) {
    }

    public void setAntialiasingLevel(int level) {
    }

    public void initialize(Context context, AREventListener listener) {
        this.listener = listener;
        main.post(() -> this.listener.initialized());
    }

    public void setAREventListener(AREventListener listener) {
        this.listener = listener;
    }

    public void setRenderSurface(Surface surface, int width, int height) {
    }

    /** The effect file each slot holds; null once the slot is cleared. */
    public String getEffect(String slot) {
        return effects.get(slot);
    }

    public void switchEffect(String slot, String path) {
        if (path == null) {
            effects.remove(slot);
        } else {
            effects.put(slot, path);
        }
        main.post(() -> listener.effectSwitched(slot));
    }

    /** An NV21 frame from the camera. */
    public synchronized void receiveFrame(ByteBuffer frame, int width, int height, int orientation, boolean mirror) {
        int size = width * height * 3 / 2;
        if (lastFrame == null || lastFrame.length != size) {
            lastFrame = new byte[size];
        }
        frame.get(lastFrame, 0, size);
        frame.position(0);
        frameWidth = width;
        frameHeight = height;
        if (recorder != null && !paused) {
            try {
                ((ByteBuffer) recordFrame.image[0]).position(0);
                ((ByteBuffer) recordFrame.image[0]).put(lastFrame, 0, Math.min(size, recordFrame.image[0].capacity()));
                long now = System.nanoTime() / 1000 - recordStart;
                if (now > recorder.getTimestamp()) {
                    recorder.setTimestamp(now);
                }
                recorder.recordImage(frameWidth, frameHeight, Frame.DEPTH_UBYTE, 2, frameWidth,
                        avutil.AV_PIX_FMT_NV21, recordFrame.image[0]);
            } catch (Exception e) {
                main.post(() -> listener.error(ARErrorType.ERROR, e.getMessage()));
            }
        }
        if (screenshotPending) {
            takeScreenshot();
        }
    }

    /** Taken from the next frame when none has arrived yet. */
    public synchronized void takeScreenshot() {
        screenshotPending = lastFrame == null;
        if (screenshotPending) {
            return;
        }
        int[] argb = new int[frameWidth * frameHeight];
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameWidth; x++) {
                int luma = lastFrame[y * frameWidth + x] & 0xff;
                int uv = frameWidth * frameHeight + (y / 2) * frameWidth + (x & ~1);
                int v = (lastFrame[uv] & 0xff) - 128;
                int u = (lastFrame[uv + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                argb[y * frameWidth + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        main.post(() -> listener.screenshotTaken(bitmap));
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, (int) value));
    }

    /** Records the frames it receives, at the camera frame's size. */
    public synchronized void startVideoRecording(String path, int width, int height) {
        try {
            int w = frameWidth > 0 ? frameWidth : width;
            int h = frameHeight > 0 ? frameHeight : height;
            recorder = new FFmpegFrameRecorder(path, w, h, 0);
            recorder.setFormat("mp4");
            recorder.setFrameRate(30);
            recorder.start();
            recordFrame = new Frame(w, h, Frame.DEPTH_UBYTE, 2);
            recordStart = System.nanoTime() / 1000;
            paused = false;
            main.post(() -> {
                listener.videoRecordingPrepared();
                listener.videoRecordingStarted();
            });
        } catch (Exception e) {
            recorder = null;
            main.post(() -> listener.videoRecordingFailed());
        }
    }

    public synchronized void pauseVideoRecording() {
        paused = true;
        pausedAt = System.nanoTime() / 1000;
    }

    public synchronized void resumeVideoRecording() {
        if (paused) {
            recordStart += System.nanoTime() / 1000 - pausedAt;
            paused = false;
        }
    }

    public synchronized void stopVideoRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
            recorder.release();
            main.post(() -> listener.videoRecordingFinished());
        } catch (Exception e) {
            main.post(() -> listener.videoRecordingFailed());
        }
        recorder = null;
    }

    /**
     * Only the recorder is released here, since there is no renderer to shut down before
     * shutdownFinished is posted.
     */
    public void release() {
        stopVideoRecording();
        main.post(() -> listener.shutdownFinished());
    }
}
