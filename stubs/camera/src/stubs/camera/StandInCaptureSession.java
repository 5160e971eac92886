/*
 * Stands in for the camera device: its capture session. A daemon thread paced by a scheduled
 * executor (about 30 frames a second) serves the queued captures first, else the repeating
 * request. Each frame puts an image into every ImageReader the request targets and reports
 * onCaptureStarted and onCaptureCompleted with AE converged, AF locked and, as a device without face
 * detection reports it, face detection off with no faces. When nothing is left to serve, the session
 * reports onReady once. The thread stops when the session or device closes.
 */
package stubs.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class StandInCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final long FRAME_MS = 33;

    @RealObject
    private CameraCaptureSessionImpl session;
    private final Deque<Request> captures = new ArrayDeque<>();
    private Request repeating;
    private boolean idle = true;
    private boolean closed;
    private int sequence;
    private long frameNumber;
    private AtomicBoolean deviceClosing;
    private CameraCaptureSession.StateCallback stateCallback;
    private Handler stateHandler;
    private ScheduledExecutorService clock;

    void start(CameraDeviceImpl device, CameraCaptureSession.StateCallback callback, Handler handler) {
        deviceClosing = ReflectionHelpers.getField(device, "mClosing");
        stateCallback = callback;
        stateHandler = handler;
        clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "stand-in camera");
            thread.setDaemon(true);
            return thread;
        });
        clock.scheduleAtFixedRate(this::frame, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    @Implementation
    protected synchronized int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                       Handler handler) {
        captures.add(new Request(request, callback, handler));
        idle = false;
        return ++sequence;
    }

    @Implementation
    protected synchronized int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                                   Handler handler) {
        repeating = new Request(request, callback, handler);
        idle = false;
        return ++sequence;
    }

    @Implementation
    protected synchronized void stopRepeating() {
        repeating = null;
    }

    /** onClosed arrives on the session's handler, as on a device. */
    @Implementation
    protected synchronized void close() {
        if (!closed) {
            closed = true;
            clock.shutdown();
            stateHandler.post(() -> stateCallback.onClosed(session));
        }
    }

    private void frame() {
        Request request;
        synchronized (this) {
            if (closed || deviceClosing.get()) {
                clock.shutdown();
                return;
            }
            request = captures.poll();
            if (request == null) {
                request = repeating;
            }
            if (request == null) {
                if (!idle) {
                    idle = true;
                    stateHandler.post(() -> stateCallback.onReady(session));
                }
                return;
            }
        }
        try {
            serve(request, ++frameNumber);
        } catch (RuntimeException e) {
            Log.w("StandInCamera", "frame " + frameNumber + " dropped", e);
        }
    }

    private void serve(Request r, long number) {
        long timestamp = number * FRAME_MS * 1_000_000L;
        r.post(() -> r.callback.onCaptureStarted(session, r.request, timestamp, number));
        for (Surface target : r.request.getTargets()) {
            // Only ImageReader surfaces take images; a preview surface has no reader behind it.
            if (target != null && target.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) {
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
        }
        TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                .set(CaptureResult.STATISTICS_FACE_DETECT_MODE, CaptureResult.STATISTICS_FACE_DETECT_MODE_OFF)
                .set(CaptureResult.STATISTICS_FACES, new Face[0])
                .build();
        r.post(() -> r.callback.onCaptureCompleted(session, r.request, result));
    }

    private static class Request {
        final CaptureRequest request;
        final CameraCaptureSession.CaptureCallback callback;
        final Handler handler;

        /** A null handler means the calling thread's looper, as on a device. */
        Request(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            this.request = request;
            this.callback = callback;
            this.handler = callback == null || handler != null ? handler : new Handler(Looper.myLooper());
        }

        void post(Runnable runnable) {
            if (callback != null) {
                handler.post(runnable);
            }
        }
    }
}
