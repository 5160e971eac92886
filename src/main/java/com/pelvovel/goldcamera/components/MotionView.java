/*
 * A frame layout that holds one movable entity, which the user selects by touching it and then
 * drags, rotates or pinch-scales. Every touch goes through touchListener to the scale, rotate,
 * move and double-tap detectors. Each listener changes the selected entity's layer and calls
 * updateUI to redraw. ACTION_DOWN selects the entity if the touch lands inside it and it is
 * movable, and ACTION_UP clears the selection. onDraw draws the entity beneath the children, and
 * dispatchDraw draws the selected entity again on top with a translucent paint. The optional
 * callback is told about selection changes, double taps and moves.
 */
package com.pelvovel.goldcamera.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;

import com.pelvovel.cameraplus.sdk.moveableprop.multitouch.MoveGestureDetector;
import com.pelvovel.cameraplus.sdk.moveableprop.multitouch.RotateGestureDetector;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.MotionEntity;

public class MotionView extends FrameLayout {

    /**
     * Either null or the same object as entity, because findEntityAt only ever returns
     * this.entity.
     */
    @Nullable
    private MotionEntity selectedEntity;
    private MotionEntity entity;
    // callback for entity selection and move
    @Nullable
    private MotionViewCallback callback;
    // view behavior flag
    private boolean movementEnabled;
    private Paint paint;
    private MoveGestureDetector moveDetector;
    private RotateGestureDetector rotateDetector;
    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat gestureDetector;
    /**
     * Always returns true, which consumes the whole gesture so this view keeps getting the move
     * and up events. Detectors see each event before the selection changes, so on ACTION_UP the
     * final move is applied before the entity is unselected.
     */
    private final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            // The listener is a field and is created before init runs, so this guard skips events
            // until the detectors exist.
            if (scaleDetector == null) {
                return true;
            }

            scaleDetector.onTouchEvent(event);
            rotateDetector.onTouchEvent(event);
            moveDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);

            // getAction() includes pointer-index bits for secondary fingers, so only the first
            // finger down and the last finger up match these checks.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                selectEntityAt(event);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                unselectEntity();
            }

            return true;
        }
    };

    public MotionView(final Context context) {
        super(context);
        init(context);
    }

    public MotionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MotionView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MotionView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Hit-tests only the single held entity. It returns null when there is no entity or the point
     * lies outside its layer rect.
     */
    @Nullable
    private MotionEntity findEntityAt(final float x, final float y) {
        final MotionEntity entity;
        final PointF point = new PointF(x, y);
        if (this.entity != null && this.entity.pointInLayerRect(point)) {
            entity = this.entity;
        } else {
            entity = null;
        }
        return entity;
    }

    private void init(@NonNull final Context context) {
        setWillNotDraw(false);
        movementEnabled = true;

        // init paint variable
        paint = new Paint();
        // 255 × 0.15 = 38.25, which truncates to alpha 38.
        paint.setAlpha((int) (255 * Constants.SELECTED_LAYER_ALPHA));
        paint.setAntiAlias(true);

        // init detectors
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        rotateDetector = new RotateGestureDetector(context, new RotateListener());
        moveDetector = new MoveGestureDetector(context, new MoveListener());
        gestureDetector = new GestureDetectorCompat(context, new DoubleTapListener());

        // listens for touches on layers
        setOnTouchListener(touchListener);
        updateUI();
    }

    private void drawEntity(final Canvas canvas) {
        // Drawn with a null paint. The translucent paint is used only for the selected overlay in
        // dispatchDraw.
        if (entity != null) entity.draw(canvas,null,movementEnabled);
    }

    private void selectEntityAt(final MotionEvent event) {
        final MotionEntity newEntity = findEntityAt(event.getX(), event.getY());
        // A touch on a non-movable entity, or on empty space, leaves the current selection
        // unchanged.
        if(newEntity != null && newEntity.isMovable()) {
           selectEntity(newEntity, true);
        }
    }

    /**
     * Clears the flag on the old selection before setting it on the new one, so at most one entity
     * is flagged. Passing null simply deselects, and the callback then receives null.
     */
    private void selectEntity(@Nullable MotionEntity entity, final boolean updateCallback) {
        if (selectedEntity != null) selectedEntity.setIsSelected(false);

        if (entity != null) {
            entity.setIsSelected(true);
        }

        selectedEntity = entity;

        invalidate();

        if (updateCallback && callback != null) {
            callback.onEntitySelected(entity);
        }

    }

    /**
     * Releases the entity's resources before dropping both references. It neither redraws nor
     * notifies the callback.
     */
    public void clearEntity() {
        release();
        this.entity = null;
        this.selectedEntity = null;
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // Children are drawn first, so the selected entity's overlay appears above them.
        super.dispatchDraw(canvas);
        if (selectedEntity != null) {
            selectedEntity.draw(canvas, paint, movementEnabled);
        }
    }

    // handle translation of current entity
    public void handleTranslate(final PointF delta) {
        boolean needUpdate = false;

        // delta is in pixels, while the layer translates in fractions of the view size. For
        // example, delta.x 20 on a 1000 px wide view posts 0.02. Each axis is checked separately:
        // if the centre x is 990, then 990 + 20 = 1010 > 1000, so only the y move can apply.
        if (selectedEntity != null && movementEnabled) {
            float newCenterX = selectedEntity.absoluteCenterX() + delta.x;
            float newCenterY = selectedEntity.absoluteCenterY() + delta.y;

            // we also make sure the center of the image is in the view area. otherwise we'll lose the image and not be able to move it back
            if (newCenterX >= 0 && newCenterX <= getWidth()) {
                selectedEntity.getLayer().postTranslate(delta.x / getWidth(), 0.0f);
                needUpdate = true;
            }
            if (newCenterY >= 0 && newCenterY <= getHeight()) {
                selectedEntity.getLayer().postTranslate(0.0f, delta.y / getHeight());
                needUpdate = true;
            }

            if (needUpdate) {
                updateUI();
            }
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The entity is drawn before the view's own content, and the children come later in
        // dispatchDraw.
        drawEntity(canvas);
        super.onDraw(canvas);
    }

    public void release() {
        if (this.entity != null) {
            this.entity.release();
        }
    }

    /**
     * A null argument is ignored, so use clearEntity to remove the entity. Setting a new entity
     * does not touch selectedEntity.
     */
    public void setEntity(@Nullable final MotionEntity entity) {
        if (entity != null) {
            this.entity = entity;
            this.invalidate();
        }
    }

    public void setMotionViewCallback(@Nullable final MotionViewCallback callback) {
        this.callback = callback;
    }

    // set display/edit behavior flag
    public void setMovementEnabled(final boolean enabled) {
        // Does not redraw. The new flag takes effect on the next draw or gesture.
        this.movementEnabled = enabled;
    }

    public void unselectEntity() {
        if (selectedEntity != null) {
            // Deselecting through selectEntity also reports null to the callback.
            selectEntity(null, true);
        }
    }

    public void updateUI() {
        invalidate();
    }

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            // Reports only while an entity is selected.
            if (callback != null && MotionView.this.selectedEntity != null) {
                callback.onEntityDoubleTap(MotionView.this.selectedEntity);
            }
            return true;
        }
    }

    public interface MotionViewCallback {
        void onEntitySelected(@Nullable MotionEntity entity);

        void onEntityDoubleTap(@NonNull MotionEntity entity);

        void onMove(@NonNull MotionEntity entity);
    }

    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(final MoveGestureDetector detector) {
            // The callback fires whenever an entity is selected, even if handleTranslate skipped
            // the move because movement is disabled or the centre is out of bounds.
            handleTranslate(detector.getFocusDelta());
            if (callback != null && MotionView.this.selectedEntity != null) {
                callback.onMove(MotionView.this.selectedEntity);
            }
            return true;
        }
    }

    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(final RotateGestureDetector detector) {
            if (selectedEntity != null && movementEnabled) {
                // The detector's delta is negated before it is applied to the layer.
                selectedEntity.getLayer().postRotate(-detector.getRotationDegreesDelta());
                updateUI();
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            if (selectedEntity != null && movementEnabled) {
                // getScaleFactor is the ratio since the previous scale event, and postScale
                // receives its difference from 1. For example, a factor of 1.05 passes 0.05 and a
                // factor of 0.9 passes -0.1.
                float scaleFactorDiff = detector.getScaleFactor();
                selectedEntity.getLayer().postScale(scaleFactorDiff - 1.0f);
                updateUI();
            }
            return true;
        }
    }

    public interface Constants {
        /**
         * Fraction of full opacity used for the paint that overlays the selected entity.
         */
        float SELECTED_LAYER_ALPHA = 0.15f;
    }

}
