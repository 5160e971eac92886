/*
 * Hosts the camera preview in a FrameLayout and forwards almost every call to a CameraViewImpl
 * picked by API level: Camera1 below Lollipop, Camera2 below M, and Camera2Api23 otherwise. The
 * constructor builds the preview, the dispatcher and the implementation first, and only then
 * applies the XML attributes, because each setter delegates to the implementation. Events raised
 * by the implementation come back through CallbackDispatcher, which passes them on to every
 * registered Callback. If the implementation fails to start, start() swaps in Camera1 with a
 * SurfaceView preview and carries the settings across through save and restore. While the view is
 * attached, DisplayOrientationDetector feeds display rotation to the implementation, and onMeasure
 * combines that rotation with the aspect ratio to size the preview child.
 */
package com.pelvovel.goldcamera.camera2.cameraview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.Face;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;
import androidx.core.view.ViewCompat;

import com.pelvovel.goldcamera.camera2.cameraview.api14.Camera1;
import com.pelvovel.goldcamera.camera2.cameraview.api14.TextureViewPreview;
import com.pelvovel.goldcamera.camera2.cameraview.api21.Camera2;
import com.pelvovel.goldcamera.camera2.cameraview.api23.Camera2Api23;
import com.pelvovel.goldcamera.camera2.cameraview.api9.SurfaceViewPreview;
import com.pelvovel.goldcamera.camera2.cameraview.base.AspectRatio;
import com.pelvovel.goldcamera.camera2.cameraview.base.CameraViewImpl;
import com.pelvovel.goldcamera.camera2.cameraview.base.Constants;
import com.pelvovel.goldcamera.camera2.cameraview.base.PreviewImpl;
import com.pelvovel.goldcamera.components.DrawingView;
import com.pelvovel.goldcamera.root.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Set;

/**
 * 相机视图
 */
public class CameraView extends FrameLayout {
    @Facing
    public static final int FACING_BACK = 0;
    @Facing
    public static final int FACING_FRONT = 1;
    /**
     * Flash modes are passed unchanged to implementation.setFlash; the XML default is FLASH_AUTO.
     */
    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_TORCH = 2;
    public static final int FLASH_AUTO = 3;
    public static final int FLASH_RED_EYE = 4;
    /**
     * The last rectangle given to handleZoom, returned by getZoom and written into SavedState; it
     * stays null until the first handleZoom call.
     */
    private Rect zoomArea;
    /**
     * start() sets this to true once the chosen implementation fails to start.
     */
    boolean useCamera1Fallback = false;
    private final CallbackDispatcher callbacks;
    private boolean adjustViewBounds;
    /**
     * Stays null in edit mode, which is why every use below is guarded by isInEditMode().
     */
    private DisplayOrientationDetector orientationDetector;
    @NonNull
    private PreviewImpl createPreviewImpl(Context context, boolean surfaceView) {
        final PreviewImpl preview;
        if (surfaceView) {
            preview = new SurfaceViewPreview(context, this);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            preview = new SurfaceViewPreview(context, this);
        } else {
            preview = new TextureViewPreview(context, this);
        }
        return preview;
    }
    /**
     * Every public method delegates to this field, and start() can replace it with a Camera1
     * instance, so the object behind it may change after construction.
     */
    CameraViewImpl implementation;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CameraView(Context c, AttributeSet attributeSet, int defStyleAttr) {
        super(c, attributeSet, defStyleAttr);
        // In the layout editor no camera is built: implementation, callbacks and
        // orientationDetector all stay null.
        if (isInEditMode()) {
            callbacks = null;
            // Preparations for the preview in Android Studio
            orientationDetector = null;
        } else {
            // Internal setup
            final PreviewImpl preview = createPreviewImpl(c, false);
            callbacks = new CallbackDispatcher();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                implementation = new Camera1(callbacks, preview, c);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                implementation = new Camera2(callbacks, preview, c);
            } else {
                implementation = new Camera2Api23(callbacks, preview, c);
            }
            // useCamera1Fallback is still at its initial false here, because the constructor body
            // runs before any call to start().
            if (useCamera1Fallback && !implementation.isCamera2Supported()) {
                SurfaceViewPreview svp = new SurfaceViewPreview(c, this);
                implementation = new Camera1(callbacks, svp, c);
            }
            // Attributes
            TypedArray a = c.obtainStyledAttributes(attributeSet, R.styleable.CameraView, defStyleAttr,
                    R.style.Widget_CameraView);
            adjustViewBounds = a.getBoolean(R.styleable.CameraView_android_adjustViewBounds, false);
            // These setters only run now because implementation was assigned above. A missing
            // aspectRatio string falls back to Constants.DEFAULT_ASPECT_RATIO.
            setFacing(a.getInt(R.styleable.CameraView_facing, FACING_BACK));
            String aspectRatio = a.getString(R.styleable.CameraView_aspectRatio);
            setAspectRatio(aspectRatio != null ? AspectRatio.parse(aspectRatio) : Constants.DEFAULT_ASPECT_RATIO);
            setAutoFocus(a.getBoolean(R.styleable.CameraView_autoFocus, true));
            setFlash(a.getInt(R.styleable.CameraView_flash, FLASH_AUTO));
            // The TypedArray has to be recycled once all the attributes have been read.
            a.recycle();
            // Display orientation detector
            orientationDetector = new DisplayOrientationDetector(getContext()) {
                @Override
                public void applyDisplayOrientation(int displayOrientation) {
                    implementation.setDisplayOrientation(displayOrientation);
                }
            };
        }
    }

    /**
     * callbacks is null in edit mode, so this call works only at runtime.
     */
    public void addCallback(@NonNull Callback callback) {
        callbacks.addCallback(callback);
    }

    public void applyEffects() {
        implementation.applyEffects();
    }

    public void applyModes() {
        implementation.applyModes();
    }

    public void enableHDR(boolean enable) {
        implementation.applyHDR(enable);
    }

    public boolean getAdjustViewBounds() {
        return adjustViewBounds;
    }

    @Nullable
    public AspectRatio getAspectRatio() {
        return implementation.getAspectRatio();
    }

    public boolean getAutoFocus() {
        return implementation.getAutoFocus();
    }

    public Camera getCamera() {
        return implementation.getCamera();
    }

    public CameraCharacteristics getCameraCharacteristics() {
        return implementation.getCameraCharacteristics();
    }

    public int getCameraId() {
        return implementation.getCameraId();
    }

    public Camera.Parameters getCameraParameters() {
        return implementation.getCameraParameters();
    }

    public Face[] getFaces() {
        return implementation.getFaces();
    }

    @Facing
    public int getFacing() {
        return implementation.getFacing();
    }

    @Flash
    public int getFlash() {
        return implementation.getFlash();
    }

    public String getLastAppliedEffect() {
        return implementation.appliedEffect();
    }

    public String getLastAppliedMode() {
        return implementation.appliedMode();
    }

    /**
     * Gets all the aspect ratios supported by the current camera.
     */
    public Set<AspectRatio> getSupportedAspectRatios() {
        return implementation.getSupportedAspectRatios();
    }

    public Rect getZoom() {
        return zoomArea;
    }

    /**
     * The rectangle goes to the implementation first and is then kept for getZoom() and
     * onSaveInstanceState().
     */
    public void handleZoom(boolean scaled, Rect zoomRect) {
        implementation.handleZoom(scaled, zoomRect);
        zoomArea = zoomRect;
    }

    /**
     * Outside edit mode, the answer comes from implementation.ifHasFocus() rather than from the
     * View's own focus state.
     */
    @Override
    public boolean hasFocus() {
        if (isInEditMode()) {
            return super.hasFocus();
        }
        return implementation.ifHasFocus();
    }

    public boolean isCameraOpened() {
        return implementation.isCameraOpened();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // start() also pushes the current rotation at once, so the implementation has an
            // orientation before the first measure.
            orientationDetector.start(ViewCompat.getDisplay(this));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            orientationDetector.stop();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Handle android:adjustViewBounds
        if (adjustViewBounds) {
            // The real ratio is unknown until the camera opens. Marking a pending layout makes
            // onCameraOpened post requestLayout(), and this measure then runs again.
            if (!isCameraOpened()) {
                callbacks.setPendingLayout();
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // A fixed width with a free height gives height = width × ratio.toFloat(), capped
            // under AT_MOST. For example, width 1080 with a toFloat() of 1.5 gives 1620 before the
            // cap.
            if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                final AspectRatio ratio = getAspectRatio();
                int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * ratio.toFloat());
                if (heightMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                }
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                final AspectRatio ratio = getAspectRatio();
                int width = (int) (MeasureSpec.getSize(heightMeasureSpec) * ratio.toFloat());
                if (widthMode == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measure the preview view
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        AspectRatio ratio = getAspectRatio();
        int degrees = orientationDetector.getDisplayOrientation();
        // At 0 or 180 degrees, the ratio's x and y are swapped with inverse() before the preview
        // child is sized.
        if (degrees % 180 == 0) {
            ratio = ratio.inverse();
        }
        // The preview child is sized to cover the whole view, and the excess spills past one edge.
        // For example, a 1080×1920 view with x=3 and y=4 gives 1920 < 1440 as false, so the child
        // is 1440×1920. Integer division truncates both sizes.
        if (height < width * ratio.getY() / ratio.getX()) {
            implementation.getView().measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(width * ratio.getY() / ratio.getX(),
                            MeasureSpec.EXACTLY));
        } else {
            implementation.getView().measure(
                    MeasureSpec.makeMeasureSpec(height * ratio.getX() / ratio.getY(),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that this class did not write is passed straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        // Only facing, ratio, autofocus and flash are applied again, through the setters, so they
        // reach whichever implementation is current. The saved effect, mode and zoom are not read
        // here.
        super.onRestoreInstanceState(ss.getSuperState());
        setFacing(ss.facing);
        setAspectRatio(ss.aspectRatio);
        setAutoFocus(ss.autoFocus);
        setFlash(ss.flash);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The getters read the current implementation, so start() must call this before it
        // replaces that implementation.
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.facing = getFacing();
        state.aspectRatio = getAspectRatio();
        state.autoFocus = getAutoFocus();
        state.flash = getFlash();
        state.lastEffect = getLastAppliedEffect();
        state.lastMode = getLastAppliedMode();
        state.zoom = getZoom();
        return state;
    }

    public void removeCallback(@NonNull Callback callback) {
        callbacks.removeCallback(callback);
    }

    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // A relayout is requested only when the value actually changes.
        if (this.adjustViewBounds != adjustViewBounds) {
            this.adjustViewBounds = adjustViewBounds;
            requestLayout();
        }
    }

    /**
     * @param ratio The {@link AspectRatio} to be set.
     */
    public void setAspectRatio(@NonNull AspectRatio ratio) {
        // requestLayout() runs only when implementation.setAspectRatio returns true.
        if (implementation.setAspectRatio(ratio)) {
            requestLayout();
        }
    }

    public void setAutoFocus(boolean autoFocus) {
        implementation.setAutoFocus(autoFocus);
    }

    public void setEffect(String effect) {
        implementation.setEffect(effect);
    }

    /**
     * @param facing The camera facing.
     */
    public void setFacing(@Facing int facing) {
        implementation.setFacing(facing);
    }

    public void setFlash(@Flash int flash) {
        implementation.setFlash(flash);
    }

    public void setMode(String mode) {
        implementation.setMode(mode);
    }

    public void setOrientation(int orientation) {
        implementation.setCameraOrientation(orientation);
    }

    public void setTouchToFocus(boolean touchToFocus, Rect rect, Rect area, DrawingView drawView) {
        implementation.setTouchToFocus(touchToFocus, rect, area, drawView);
    }

    /**
     * On failure, the settings are saved from the old implementation, a Camera1 with a SurfaceView
     * preview is built, and the settings are restored onto it before it starts. The method returns
     * false whenever this fallback was taken, and the result of the second start() is ignored.
     */
    public boolean start() {
        if (!implementation.start()) {
            useCamera1Fallback = true;
            Parcelable state = onSaveInstanceState();
            implementation = new Camera1(callbacks, createPreviewImpl(getContext(), true), getContext());
            onRestoreInstanceState(state);
            implementation.start();
            return false;
        }
        return true;
    }

    public void startRecordingVideo(String videoPath, float latitude, float longitude, int orientation, boolean front) {
        implementation.startRecording(videoPath, latitude, longitude, orientation, front);
    }

    public void stop() {
        implementation.stop();
    }

    public void stopRecordingVideo() {
        implementation.stopRecording();
    }

    public void takePicture() {
        implementation.takePicture();
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Facing {
    }

    public @interface Flash {
    }

    /**
     * Every method is an empty default, so a listener overrides only the events it needs.
     */
    public abstract static class Callback {
        public void onCameraClosed(CameraView cameraView) {
        }

        public void onCameraError(CameraView view) {
        }

        public void onCameraOpened(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }

        /**
         * Called when preview is opened.
         */
        public void onPreviewStarted(CameraView cameraView) {
        }
    }

    /**
     * The fields must be read in exactly the order writeToParcel writes them: facing, ratio,
     * autofocus byte, flash, effect, mode, zoom.
     */
    protected static class SavedState extends BaseSavedState {
        /**
         * The creator gets the ClassLoader, which the constructor passes to readParcelable for the
         * AspectRatio and the Rect.
         */
        public static final Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });
        int facing;
        AspectRatio aspectRatio;
        boolean autoFocus;
        @Flash
        int flash;
        String lastEffect;
        String lastMode;
        Rect zoom;

        @SuppressWarnings("WrongConstant")
        public SavedState(Parcel source, ClassLoader loader) {
            super(source);
            facing = source.readInt();
            aspectRatio = source.readParcelable(loader);
            // The boolean is stored as a single byte, where any non-zero value counts as true.
            autoFocus = source.readByte() != 0;
            flash = source.readInt();
            lastEffect = source.readString();
            lastMode = source.readString();
            zoom = source.readParcelable(loader);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(facing);
            out.writeParcelable(aspectRatio, 0);
            out.writeByte((byte) (autoFocus ? 1 : 0));
            out.writeInt(flash);
            out.writeString(lastEffect);
            out.writeString(lastMode);
            out.writeParcelable(zoom, 0);
        }
    }

    /**
     * Receives the implementation's events and calls each registered listener in the order it was
     * added. The ArrayList allows duplicates, and removeCallback drops only the first match.
     */
    private class CallbackDispatcher implements CameraViewImpl.Callback {
        /**
         * onMeasure sets this flag when adjustViewBounds is on but the camera is not open yet, and
         * onCameraOpened clears it.
         */
        private boolean pendingLayout;
        private final ArrayList<Callback> callbackList = new ArrayList<>();

        public CallbackDispatcher() {
        }

        public void setPendingLayout() {
            this.pendingLayout = true;
        }

        public void addCallback(Callback callback) {
            callbackList.add(callback);
        }

        public void removeCallback(Callback callback) {
            callbackList.remove(callback);
        }

        @Override
        public void onCameraClosed() {
            for (Callback callback : callbackList) {
                callback.onCameraClosed(CameraView.this);
            }
        }

        @Override
        public void onCameraError() {
            for (Callback callback : callbackList) {
                callback.onCameraError(CameraView.this);
            }
        }

        @Override
        public void onCameraOpened() {
            // The flag is cleared before the post, so only one relayout is queued per pending
            // measure. Posting to the main looper runs requestLayout() on the UI thread, whichever
            // thread reports the opening.
            if (this.pendingLayout) {
                this.pendingLayout = false;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> requestLayout());
            }
            for (Callback callback : this.callbackList) {
                callback.onCameraOpened(CameraView.this);
            }
        }

        @Override
        public void onPictureTaken(byte[] data) {
            for (Callback callback : callbackList) {
                callback.onPictureTaken(CameraView.this, data);
            }
        }

        @Override
        public void onPreviewStarted() {
            for (Callback callback : callbackList) {
                callback.onPreviewStarted(CameraView.this);
            }
        }
    }
}
