package com.pelvovel.cameraplus.sdk.moveableprop.widget.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;

/**
 * The type Image entity.
 * It represents the image data in this library.
 */
public class ImageEntity extends MotionEntity {
    /**
     * Only this class creates and recycles this bitmap; release() recycles it, after which it must
     * not be drawn.
     */
    @NonNull
    private final Bitmap bitmap;


    /**
     * Instantiates a new Image entity.
     *  @param layer        the layer
     * @param bitmap       the bitmap of the image to be rendered
     * @param canvasWidth  width of the canvas
     * @param canvasHeight height of the canvas
     */
    public ImageEntity(@NonNull Layer layer, @NonNull Bitmap bitmap, @NonNull Frame frame, @IntRange(from = 1) int canvasWidth, @IntRange(from = 1) int canvasHeight) {
        super(layer, canvasWidth, canvasHeight, frame.getFrameInfo().isMovable());
        this.bitmap = bitmap;
        // Fits the frame's reference size into the canvas without distortion, e.g. a 1080x1920
        // canvas over a 1080x1080 frame gives min(1, 1.78) = 1.
        fitScale = Math.min(canvasWidth * 1.f / frame.getFrameProperties().getWidth(),
                canvasHeight * 1.f / frame.getFrameProperties().getHeight());

        // Corners clockwise from top-left in bitmap pixels; the fifth pair is top-left again
        // (index 9 keeps the array default 0) so the border outline closes.
        srcPoints[0] = 0;
        srcPoints[1] = 0;
        srcPoints[2] = bitmap.getWidth();
        srcPoints[3] = 0;
        srcPoints[4] = bitmap.getWidth();
        srcPoints[5] = bitmap.getHeight();
        srcPoints[6] = 0;
        srcPoints[7] = bitmap.getHeight();
        srcPoints[8] = 0;
        srcPoints[8] = 0;

    }

    @Override
    public void drawContent(@NonNull Canvas canvas, @Nullable Paint paint) {
        // matrix must be current; draw() calls updateMatrix() before this.
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    public Matrix getMatrix() {
        return matrix;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    /**
     * Recycles the bitmap once; repeat calls are ignored by the isRecycled() check.
     */
    @Override
    public void release() {
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }


}
