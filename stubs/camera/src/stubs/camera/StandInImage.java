/*
 * Stands in for the camera device: the images it puts into an ImageReader. A JPEG image holds a
 * real JPEG picture at the reader's size; a YUV_420_888 image holds three planes laid out like
 * NV21 (a grey ramp, no colour).
 */
package stubs.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class StandInImage extends ShadowImageReader.ShadowSurfaceImage {

    /**
     * Unlike Android's SurfaceImage, which throws IllegalStateException once the image is closed,
     * this stub returns planes at any time.
     */
    @Implementation
    protected Image.Plane[] getPlanes() {
        int width = getWidth();
        int height = getHeight();
        // Every format other than YUV_420_888, PRIVATE included, gets a single JPEG plane here,
        // whereas a real image's planes follow its format.
        if (getFormat() != ImageFormat.YUV_420_888) {
            return new Image.Plane[]{new Plane(ByteBuffer.wrap(jpeg(width, height)), 0, 0)};
        }
        byte[] y = new byte[width * height];
        for (int i = 0; i < y.length; i++) {
            y[i] = (byte) (i % width * 255 / width);
        }
        byte[] vu = new byte[width * height / 2];
        Arrays.fill(vu, (byte) 128);
        return new Image.Plane[]{new Plane(ByteBuffer.wrap(y), width, 1),
                new Plane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), width, 2),
                new Plane(ByteBuffer.wrap(vu, 0, vu.length - 1).slice(), width, 2)};
    }

    /** A plain picture (sky and sun) as JPEG bytes. */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(90, 160, 230));
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 4f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private static class Plane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
