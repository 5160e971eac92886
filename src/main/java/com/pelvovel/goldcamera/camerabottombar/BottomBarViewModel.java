/*
 * Holds the bottom bar's UI state as LiveData so that an activity and its fragments can share one
 * copy that survives configuration changes. Callers change state through the setters, and
 * BottomBarFragment observes the read-only getters and applies each value to its views. Only photo
 * mode and record state start with values; the other fields stay unset until a setter runs, so
 * their observers see nothing at first.
 */
package com.pelvovel.goldcamera.camerabottombar;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.common.RecordState;

public class BottomBarViewModel extends ViewModel {
    
    private MutableLiveData<Boolean> barVisible;
    private MutableLiveData<Boolean> badgeVisible;
    private MutableLiveData<Integer> badgeCount;
    private MutableLiveData<ScreenOrientation> orientation;
    private MutableLiveData<Boolean> geoFeatureDotVisible;
    private MutableLiveData<Boolean> galleryFeatureDotVisible;
    private MutableLiveData<Boolean> photoMode;
    private MutableLiveData<RecordState> recordState;
    
    public BottomBarViewModel() {
        barVisible = new MutableLiveData<>();
        badgeVisible = new MutableLiveData<>();
        badgeCount = new MutableLiveData<>();
        orientation = new MutableLiveData<>();
        geoFeatureDotVisible = new MutableLiveData<>();
        galleryFeatureDotVisible = new MutableLiveData<>();
        photoMode = new MutableLiveData<>();
        recordState = new MutableLiveData<>();
        // Seeded so that observers of these two always receive a value on first subscription and
        // can unbox it directly.
        photoMode.setValue(true);
        recordState.setValue(RecordState.IDLE);
    }
    
    public LiveData<Integer> getBadgeCount() {
        return badgeCount;
    }
    
    public LiveData<ScreenOrientation> getOrientation() {
        return orientation;
    }
    
    public LiveData<RecordState> getRecordState() {
        return recordState;
    }
    
    public LiveData<Boolean> isBadgeVisible() {
        return badgeVisible;
    }
    
    public LiveData<Boolean> isBarVisible() {
        return barVisible;
    }
    
    public LiveData<Boolean> isGalleryFeatureDotVisible() {
        return galleryFeatureDotVisible;
    }
    
    public LiveData<Boolean> isGeoFeatureDotVisible() {
        return geoFeatureDotVisible;
    }
    
    public LiveData<Boolean> isPhotoMode() {
        return photoMode;
    }
    
    /**
     * Every setter except setRecordState uses setValue, which has to be called on the main thread
     * and notifies active observers at once.
     */
    public void setBadgeCount(int count) {
        badgeCount.setValue(count);
    }
    
    public void setBadgeVisible(boolean visible) {
        badgeVisible.setValue(visible);
    }
    
    public void setBarVisible(boolean visible) {
        barVisible.setValue(visible);
    }
    
    public void setGalleryFeatureDotVisible(boolean visible) {
        galleryFeatureDotVisible.setValue(visible);
    }
    
    public void setGeoFeatureDotVisible(boolean visible) {
        geoFeatureDotVisible.setValue(visible);
    }
    
    public void setOrientation(ScreenOrientation orientation) {
        this.orientation.setValue(orientation);
    }
    
    public void setPhotoMode(boolean value) {
        photoMode.setValue(value);
    }
    
    /**
     * postValue lets this be called from any thread and delivers on the main thread later; several
     * posts before that delivery are merged, so observers see only the last state.
     */
    public void setRecordState(RecordState state) {
        this.recordState.postValue(state);
    }
}
