/*
 * Stands in for the camera device: an opened camera2 device whose capture session is configured
 * and then ready, as a device reports it. It extends Robolectric's device shadow, which its reset
 * expects.
 */
package stubs.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class StandInCameraDevice extends ShadowCameraDeviceImpl {
    @RealObject
    private CameraDeviceImpl device;

    /** A null handler means the calling thread's looper, as on a device. */
    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                        Handler handler) {
        checkIfCameraClosedOrInError();
        CameraCaptureSessionImpl session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback", callback);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mDeviceImpl", device);
        Handler stateHandler = handler != null ? handler : new Handler(Looper.myLooper());
        StandInCaptureSession standIn = Shadow.extract(session);
        standIn.start(device, callback, stateHandler);
        stateHandler.post(() -> {
            callback.onConfigured(session);
            callback.onReady(session);
        });
    }
}
