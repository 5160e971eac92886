/*
 * Stands in for the camera device: a back and a front camera for the app's camera2 code under
 * Robolectric, with the characteristics the app reads. The shadows beside this file make the
 * device answer (registered for all tests in src/test/resources/robolectric.properties).
 */
package stubs.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Size;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public class StandInCameras {
    public static final String BACK = "0";
    public static final String FRONT = "1";
    /** HAL_PIXEL_FORMAT_BLOB: the map builder takes JPEG sizes under this format. */
    private static final int BLOB = 0x21;
    /** Offered for JPEG, YUV_420_888 and the preview/recorder surfaces alike; none above 1920x1080. */
    static final Size[] SIZES = {new Size(1920, 1080), new Size(1440, 1080), new Size(1280, 960),
            new Size(1280, 720), new Size(960, 720), new Size(640, 480), new Size(640, 360), new Size(320, 240)};

    /** Adds the two cameras to the context's CameraManager; call once, before the app opens a camera. */
    public static void install(Context context) {
        ShadowCameraManager manager = Shadow.extract(context.getSystemService(Context.CAMERA_SERVICE));
        manager.addCamera(BACK, camera(true));
        manager.addCamera(FRONT, camera(false));
    }

    @SuppressWarnings("unchecked")
    private static CameraCharacteristics camera(boolean back) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(characteristics);
        c.set(CameraCharacteristics.LENS_FACING,
                back ? CameraMetadata.LENS_FACING_BACK : CameraMetadata.LENS_FACING_FRONT);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, back ? 90 : 270);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, back
                ? CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL : CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : SIZES) {
            map.addOutputSize(BLOB, size).addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size);
        }
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        c.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, back ? 4f : 2f);
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, back);
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, back
                ? new int[]{CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON,
                CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH}
                : new int[]{CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON});
        // The front camera has a fixed focus: no AF modes but OFF, no AF region, so no tap to focus.
        c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, back
                ? new int[]{CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE}
                : new int[]{CameraMetadata.CONTROL_AF_MODE_OFF});
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, back ? 1 : 0);
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        c.set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, new int[]{CameraMetadata.CONTROL_EFFECT_MODE_OFF,
                CameraMetadata.CONTROL_EFFECT_MODE_MONO, CameraMetadata.CONTROL_EFFECT_MODE_NEGATIVE,
                CameraMetadata.CONTROL_EFFECT_MODE_SEPIA, CameraMetadata.CONTROL_EFFECT_MODE_AQUA});
        c.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[]{CameraMetadata.CONTROL_SCENE_MODE_DISABLED,
                CameraMetadata.CONTROL_SCENE_MODE_PORTRAIT, CameraMetadata.CONTROL_SCENE_MODE_LANDSCAPE,
                CameraMetadata.CONTROL_SCENE_MODE_NIGHT, CameraMetadata.CONTROL_SCENE_MODE_SPORTS,
                CameraMetadata.CONTROL_SCENE_MODE_HDR});
        return characteristics;
    }
}
