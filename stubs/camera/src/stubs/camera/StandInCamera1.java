/*
 * Stands in for the camera device behind the old android.hardware.Camera API: Robolectric's
 * ShadowCamera answers everything but the four-callback takePicture, which this adds: the
 * shutter, then a real JPEG at the picture size set in the camera's parameters.
 */
package stubs.camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class StandInCamera1 extends ShadowCamera {
    @RealObject
    private Camera camera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        Camera.Size size = camera.getParameters().getPictureSize();
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(StandInImage.jpeg(size.width, size.height), camera);
        }
    }
}
