/*
 * Holds the top bar's shared state as LiveData, which the fragment observes through read-only
 * getters while other code writes through the setters. Photo mode, AR mode and record state start
 * as true, false and IDLE. Every other value stays unset, so its observers receive nothing until
 * the first write. The flash, HDR and timer setters also record whether the change came from a
 * button.
 */
package com.pelvovel.goldcamera.cameratopbar;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.common.RecordState;

public class TopBarViewModel extends ViewModel {

    private MutableLiveData<Boolean> barVisible;
    /**
     * One flag shared by the flash, HDR and timer setters; it reflects only whether the most
     * recent of those three calls came from a button.
     */
    private boolean fromButton;
    private MutableLiveData<Boolean> flashVisible;
    private MutableLiveData<ScreenOrientation> orientation;
    private MutableLiveData<Boolean> photoMode;
    private MutableLiveData<Boolean> arMode;
    private MutableLiveData<FlashController.State> flashState;
    private MutableLiveData<TimerController.State> timerState;
    private MutableLiveData<HdrController.State> hdrState;
    private MutableLiveData<RecordState> recordState;

    public TopBarViewModel() {
        barVisible = new MutableLiveData<>();
        orientation = new MutableLiveData<>();
        flashState = new MutableLiveData<>();
        hdrState = new MutableLiveData<>();
        timerState = new MutableLiveData<>();
        flashVisible = new MutableLiveData<>();
        photoMode = new MutableLiveData<>();
        arMode = new MutableLiveData<>();
        recordState = new MutableLiveData<>();
        // These three get values up front so observers that unbox them, such as the photo and AR
        // mode pair, never see null.
        photoMode.setValue(true);
        arMode.setValue(false);
        recordState.setValue(RecordState.IDLE);
    }

    public LiveData<Boolean> getARMode() {
        return arMode;
    }

    public LiveData<FlashController.State> getFlashState() {
        return flashState;
    }

    public LiveData<HdrController.State> getHdrState() {
        return hdrState;
    }

    public LiveData<ScreenOrientation> getOrientation() {
        return orientation;
    }

    public LiveData<Boolean> getPhotoMode() {
        return photoMode;
    }

    public LiveData<RecordState> getRecordState() {
        return recordState;
    }

    public LiveData<TimerController.State> getTimerState() {
        return timerState;
    }

    public LiveData<Boolean> isBarVisible() {
        return barVisible;
    }

    public LiveData<Boolean> isFlashVisible() {
        return flashVisible;
    }

    public boolean isFromButton() {
        return fromButton;
    }

    public void setARMode(boolean arMode) {
        this.arMode.setValue(arMode);
    }

    public void setBarVisible(boolean isVisible) {
        barVisible.setValue(isVisible);
    }

    /**
     * fromButton is set before the value, so an observer that reads isFromButton during the
     * synchronous dispatch sees the flag for this change.
     */
    public void setFlashState(FlashController.State state, boolean isFromButton) {
        fromButton = isFromButton;
        flashState.setValue(state);
    }

    public void setFlashVisible(boolean visible) {
        this.flashVisible.setValue(visible);
    }

    public void setHdrState(HdrController.State mode, boolean isFromButton) {
        fromButton = isFromButton;
        hdrState.setValue(mode);
    }

    public void setOrientation(ScreenOrientation orientation) {
        this.orientation.setValue(orientation);
    }

    public void setPhotoMode(boolean photoMode) {
        this.photoMode.setValue(photoMode);
    }

    /**
     * postValue passes the value to the main thread, so this setter can be called from any thread.
     * Observers see the value later, and if several posts arrive before dispatch, only the last is
     * delivered. The other setters use setValue and must run on the main thread.
     */
    public void setRecordState(RecordState recording) {
        recordState.postValue(recording);
    }

    public void setTimerState(TimerController.State state, boolean isFromButton) {
        fromButton = isFromButton;
        timerState.setValue(state);
    }
}
