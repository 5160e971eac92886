/*
 * Describes one frame render request (frame, screen orientation, priority, thumbnail and
 * landscape-photo flags) and delivers its outcome both to an optional callback and to a LiveData.
 * A renderer calls notifyResult when it finishes. cancel() only sets a flag, which the renderer
 * can read through isCancelled and which notifyResult checks so that results for cancelled tasks
 * are dropped.
 */
package com.pelvovel.cameraplus.sdk.render;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;

import java.util.concurrent.atomic.AtomicBoolean;

public class FrameRenderTask {
    public interface Callback {
        void onComplete(FrameRenderResult result);
    }

    private Frame frame;
    private ScreenOrientation orientation;
    private boolean highPriority;
    private boolean shouldGenerateThumbnail;
    private boolean landscapePhoto;
    private Callback callback;
    private MutableLiveData<FrameRenderResult> result;
    /**
     * An AtomicBoolean, so a cancel from one thread is seen by the thread that renders and
     * delivers the result.
     */
    private AtomicBoolean cancelled;

    public FrameRenderTask(Frame frame, ScreenOrientation orientation, boolean highPriority, boolean shouldGenerateThumbnail, Callback callback) {
        // Defaults landscapePhoto to false.
        this(frame, orientation, highPriority, shouldGenerateThumbnail, false, callback);
    }

    public FrameRenderTask(Frame frame, ScreenOrientation orientation, boolean highPriority, boolean shouldGenerateThumbnail, boolean landscapePhoto, Callback callback) {
        this.frame = frame;
        this.orientation = orientation;
        this.highPriority = highPriority;
        this.shouldGenerateThumbnail = shouldGenerateThumbnail;
        this.landscapePhoto = landscapePhoto;
        this.callback = callback;

        result = new MutableLiveData<>();
        cancelled = new AtomicBoolean();
    }

    /**
     * The callback runs directly on the calling thread. postValue then hands the value to the main
     * thread, so LiveData observers may see only the latest of several quick posts.
     */
    void notifyResult(FrameRenderResult renderResult) {
        // Cancellation is checked only here, on entry; a cancel that arrives after this check does
        // not stop the delivery.
        if(cancelled.get()){
            return;
        }

        if (callback != null) {
            callback.onComplete(renderResult);
        }

        result.postValue(renderResult);
    }

    public void cancel() {
        cancelled.set(true);
    }

    public Frame getFrame() {
        return frame;
    }

    public ScreenOrientation getOrientation() {
        return orientation;
    }

    public LiveData<FrameRenderResult> getResult() {
        return result;
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    public boolean isHighPriority() {
        return highPriority;
    }

    public boolean isLandscapePhoto() {
        return landscapePhoto;
    }

    public boolean shouldGenerateThumbnail() {
        return shouldGenerateThumbnail;
    }
}
