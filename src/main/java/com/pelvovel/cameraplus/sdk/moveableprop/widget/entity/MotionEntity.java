package com.pelvovel.cameraplus.sdk.moveableprop.widget.entity;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.MathUtils;

/**
 * The type Motion entity.
 * This represents a motion entity.
 * <p>
 * {@link com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.ImageEntity ImageEntity} for example.
 */
public abstract class MotionEntity {


    /**
     * The Border paint.
     */
    @NonNull
    protected Paint borderPaint;
    /**
     * The Layer.
     */
    @NonNull
    protected final Layer layer;
    /**
     * The Src points.
     */
    protected final float[] srcPoints;
    /**
     * The Canvas width.
     */
    @IntRange(from = 0)
    protected int canvasWidth;
    /**
     * The Canvas height.
     */
    @IntRange(from = 0)
    protected int canvasHeight;
    /**
     * The Matrix.
     */
    protected final Matrix matrix;

    /**
     * The TopLeftX
     */
    protected float topLeftX;

    /**
     * The TopLeftY
     */
    protected float topLeftY;

    /**
     * The CenterX
     */
    protected float centerX;

    /**
     * The CenterY
     */
    protected float centerY;

    /**
     * The scale that fits the frame's reference size into the canvas (set by ImageEntity).
     */
    protected float fitScale;

    /**
     * Set through setIsSelected(); draw() shows the border only while this is true.
     */
    private boolean selected;
    /**
     * The Movable.
     */
    protected boolean movable;

    /**
     * 辅助矩阵
     * 比例缩放到的矩阵
     * 只做显示边框用
     */
    protected final Matrix boundaryMatrix;

    /**
     * 选择框最小边界
     */
    protected final float MIN_BOUNDARY_SIZE = 350;

    /**
     * Scratch buffers reused by drawBorder() and pointInLayerRect() so that neither allocates per
     * call.
     */
    private final float[] mappedPoints;
    private final PointF topLeftPoint;
    private final PointF topRightPoint;
    private final PointF bottomRightPoint;
    private final PointF bottomLeftPoint;

    /**
     * Each Entity has its own {@link #borderPaint} to render border.
     *
     * @param layer        the layer
     * @param canvasWidth  width of the canvas
     * @param canvasHeight height of the canvas
     */
    public MotionEntity(@NonNull Layer layer, @IntRange(from = 1) int canvasWidth, @IntRange(from = 1) int canvasHeight, boolean movable) {
        matrix = new Matrix();
        boundaryMatrix = new Matrix();
        srcPoints = new float[10];
        mappedPoints = new float[10];
        topLeftPoint = new PointF();
        topRightPoint = new PointF();
        bottomRightPoint = new PointF();
        bottomLeftPoint = new PointF();
        borderPaint = new Paint();
        this.layer = layer;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.movable = movable;

    }

    /**
     * With 4 floats per line, the first call draws TL-TR and BR-BL, and the second draws TR-BR and
     * BL-closing top-left, giving all four edges.
     */
    private void drawBorder(Canvas canvas) {
        boundaryMatrix.mapPoints(mappedPoints, srcPoints);
        canvas.drawLines(mappedPoints, 0, 8, borderPaint);
        canvas.drawLines(mappedPoints, 2, 8, borderPaint);
    }


    private boolean isSelected() {
        return selected;
    }

    /**
     * Computes the same value updateMatrix() stores in centerX/centerY, but from the layer
     * directly, so it is current without a prior updateMatrix().
     */
    public PointF absoluteCenter() {
        // Layer position is a fraction of the canvas, e.g. 0.25 on a 1080-wide canvas gives 270
        // px.
        float absoluteX = layer.getX() * canvasWidth;
        float absoluteY = layer.getY() * canvasHeight;

        absoluteX += getWidth() * fitScale * 0.5f;
        absoluteY += getHeight() * fitScale * 0.5f;

        return new PointF(absoluteX, absoluteY);
    }

    /**
     * Absolute center x float.
     *
     * @return the float
     */
    public float absoluteCenterX() {
        float absoluteX = layer.getX() * canvasWidth;
        absoluteX += getWidth() * fitScale * 0.5f;
        return absoluteX;
    }

    /**
     * Absolute center y float.
     *
     * @return the float
     */
    public float absoluteCenterY() {
        float absoluteY = layer.getY() * canvasHeight;

        absoluteY += getHeight() * fitScale * 0.5f;
        return absoluteY;
    }

    /**
     * Final so every subclass gets the matrix refresh and the selection border; subclasses draw
     * only through drawContent().
     */
    public final void draw(@NonNull Canvas canvas, @Nullable Paint drawingPaint, boolean drawBorder) {
        updateMatrix();
        canvas.save();
        drawContent(canvas, drawingPaint);

        if (isSelected() && drawBorder) {
            // The border takes the drawing paint's alpha so it fades with the content, and its own
            // alpha is restored afterwards.
            int color = borderPaint.getAlpha();
            if (drawingPaint != null) {
                borderPaint.setAlpha(drawingPaint.getAlpha());
            }
            drawBorder(canvas);
            borderPaint.setAlpha(color);
        }
        canvas.restore();
    }

    /**
     * Draw content.
     *
     * @param canvas       the canvas to render
     * @param drawingPaint the drawing paint
     */
    protected abstract void drawContent(@NonNull Canvas canvas, @Nullable Paint drawingPaint);

    /**
     * Last-chance cleanup, so a subclass release() must tolerate running on the finalizer thread
     * and after an explicit release.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * Gets center x.
     *
     * @return the center x
     */
    public float getCenterX() {
        // Value from the last updateMatrix() call, not recomputed here.
        return centerX;
    }

    /**
     * Gets center y.
     *
     * @return the center y
     */
    public float getCenterY() {
        return centerY;
    }

    /**
     * Gets layer.
     *
     * @return the layer
     */
    @NonNull
    public Layer getLayer() {
        return layer;
    }


    /**
     * Gets top left x.
     *
     * @return the top left x
     */
    public float getTopLeftX() {
        return topLeftX;
    }

    /**
     * Gets top left y.
     *
     * @return the top left y
     */
    public float getTopLeftY() {
        return topLeftY;
    }

    /**
     * Gets height, unscaled.
     *
     * @return the height
     */
    public abstract int getHeight();

    /**
     * Gets width, unscaled.
     *
     * @return the width
     */
    public abstract int getWidth();

    public boolean isMovable() {
        return movable;
    }

    /**
     * Hit test against the border quad, so small entities enlarged by MIN_BOUNDARY_SIZE are easier
     * to touch. The quad is split along the TL-BR diagonal into two triangles, which still works
     * when rotated.
     */
    public boolean pointInLayerRect(PointF point) {
        updateMatrix();
        boundaryMatrix.mapPoints(mappedPoints, srcPoints);
        topLeftPoint.x = mappedPoints[0];
        topLeftPoint.y = mappedPoints[1];

        topRightPoint.x = mappedPoints[2];
        topRightPoint.y = mappedPoints[3];

        bottomRightPoint.x = mappedPoints[4];
        bottomRightPoint.y = mappedPoints[5];

        bottomLeftPoint.x = mappedPoints[6];
        bottomLeftPoint.y = mappedPoints[7];
        boolean intriangle = MathUtils.pointInTriangle(point, topLeftPoint, topRightPoint, bottomRightPoint);
        intriangle = intriangle || MathUtils.pointInTriangle(point, topLeftPoint, bottomLeftPoint, bottomRightPoint);
        return intriangle;

    }

    public void release() {
    }

    /**
     * Sets the paint used to draw the border of this entity.
     *
     * @param borderPaint the border paint
     */
    public void setBorderPaint(@NonNull Paint borderPaint) {
        this.borderPaint = borderPaint;
    }

    /**
     * Sets is selected.
     *
     * @param isSelected the is selected
     */
    public void setIsSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    public void updateMatrix() {
        // Points pass through the steps in reverse call order: fitScale first, then the move to
        // top-left, then rotation and layer scale about the center.
        matrix.reset();
        // translate matrix
        topLeftX = layer.getX() * canvasWidth;
        topLeftY = layer.getY() * canvasHeight;
        centerX = topLeftX + getWidth() * fitScale * 0.5f;
        centerY = topLeftY + getHeight() * fitScale * 0.5f;

        float rotation = layer.getRotationInDegrees();
        float endScaleX = layer.getScale();
        float endScaleY = layer.getScale();
        // Mirroring horizontally reverses the apparent turn, so the angle is negated to keep the
        // on-screen rotation the same.
        if (layer.isFlipped()) {
            rotation = -rotation;
            endScaleX = -endScaleX;
        }

        // scale, rotate and translate matrix
        matrix.preScale(endScaleX, endScaleY, centerX, centerY);
        matrix.preRotate(rotation, centerX, centerY);
        matrix.preTranslate(topLeftX, topLeftY);


        matrix.preScale(fitScale, fitScale);

        //绘制边框的矩阵...
        boundaryMatrix.set(matrix);
        // Uses the unscaled size times layer scale, e.g. 200x500 at scale 1 gives minScale 350/200
        // = 1.75.
        float width = getWidth() * Math.abs(endScaleX);
        float height = getHeight() * endScaleY;
        if (width < MIN_BOUNDARY_SIZE || height < MIN_BOUNDARY_SIZE) {
            // enlarge the border so its smaller side reaches the minimum size
            float minScale;
            if (width < height) {
                minScale = MIN_BOUNDARY_SIZE / width;
            } else {
                minScale = MIN_BOUNDARY_SIZE / height;
            }
            // Applied only to boundaryMatrix, so only the border and the hit area grow, not the
            // drawn content.
            boundaryMatrix.postScale(minScale, minScale, centerX, centerY);
        }
    }
}
