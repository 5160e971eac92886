/*
 * Holds the frame pager's shared state, mostly as LiveData that FramePagerFragment observes and
 * writes back to, plus a few plain fields read on demand. setPoi also decides, through resetList,
 * whether the next loaded page list must replace the old one outright. The LiveData setters use
 * setValue and so need the main thread, except setAllPagesProcessed and setMovementEnabled, which
 * use postValue. setCurrentIndex records whether the scroll should animate before it publishes the
 * index.
 */
package com.pelvovel.goldcamera.framepager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.util.StringUtils;

import java.util.List;

public class FramePagerViewModel extends ViewModel {

    /**
     * Set by setPoi and cleared by the fragment after it force-applies the first list for a new
     * POI.
     */
    private boolean resetList;

    public boolean isResetList() {
        return resetList;
    }

    public void setResetList(boolean resetList) {
        this.resetList = resetList;
    }

    private MutableLiveData<Integer> currentIndex = new MutableLiveData<>();
    private MutableLiveData<FramePage> currentPage = new MutableLiveData<>();
    private MutableLiveData<ScreenOrientation> orientation = new MutableLiveData<>();
    private MutableLiveData<PointOfInterest> poi = new MutableLiveData<>();
    private SpaceTimeLocation spaceTimeLocation;

    private MutableLiveData<Integer> frameTopMargin = new MutableLiveData<>();

    public void setFrameTopMargin(int i) {
        frameTopMargin.setValue(i);
    }    private boolean stickerSelected;
    /**
     * Size stored by setOrientation and read by the fragment when it reconfigures the adapter.
     */
    private int width, height;
    private MutableLiveData<List<FramePage>> pages = new MutableLiveData<>();
    private MutableLiveData<Boolean> allPagesProcessed = new MutableLiveData<>();
    private MutableLiveData<Boolean> menuVisible = new MutableLiveData<>();
    private MutableLiveData<Boolean> movementEnabled = new MutableLiveData<>();
    private MutableLiveData<StickerFramePage> stickerMoved = new MutableLiveData<>();

    public LiveData<Boolean> isMenuVisible() {
        return menuVisible;
    }

    public void setMenuVisible(boolean menuVisible) {
        this.menuVisible.setValue(menuVisible);
    }

    public LiveData<Integer> getFrameTopMargin() {
        return frameTopMargin;
    }

    public LiveData<Boolean> isMovementEnabled() {
        return movementEnabled;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public LiveData<List<FramePage>> getPages() {
        return pages;
    }

    public boolean isAnimated() {
        return animated;
    }

    /**
     * Whether the latest setCurrentIndex asked for a smooth scroll; the one-argument overload
     * resets it to false.
     */
    private boolean animated;

    /**
     * These initial values make the orientation, menu and movement observers fire at once with
     * PORTRAIT, false and true. They also keep movementEnabled non-null for the fragment's
     * unboxing.
     */
    public FramePagerViewModel() {
        orientation.setValue(ScreenOrientation.PORTRAIT);
        menuVisible.setValue(false);
        movementEnabled.setValue(true);
    }

    public LiveData<PointOfInterest> getPoi() {
        return poi;
    }

    public LiveData<Integer> getCurrentIndex() {
        return currentIndex;
    }

    public LiveData<FramePage> getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(FramePage page) {
        currentPage.setValue(page);
    }

    public LiveData<ScreenOrientation> getOrientation() {
        return orientation;
    }

    /**
     * Width and height are stored before the orientation is set, so observers run synchronously by
     * setValue already read the new size.
     */
    public void setOrientation(ScreenOrientation o, int w, int h) {
        width = w;
        height = h;
        orientation.setValue(o);
    }

    /**
     * resetList is true for the first POI and whenever the key differs, such as switching from key
     * a to key b. Setting a POI with the same key leaves it false. A null poi throws on getKey.
     */
    public void setPoi(PointOfInterest poi) {
        PointOfInterest oldPoi = this.poi.getValue();
        resetList = oldPoi == null || !StringUtils.equals(oldPoi.getKey(), poi.getKey());
        this.poi.setValue(poi);
    }

    public void setSpaceTimeLocation(SpaceTimeLocation spaceTimeLocation) {
        this.spaceTimeLocation = spaceTimeLocation;
    }

    public void setAllPagesProcessed(boolean flag) {
        allPagesProcessed.postValue(flag);
    }

    public void setPages(List<FramePage> pages) {
        this.pages.setValue(pages);
    }

    public void setMovementEnabled(boolean movementEnabled) {
        this.movementEnabled.postValue(movementEnabled);
    }

    public SpaceTimeLocation getSpaceTimeLocation() {
        return spaceTimeLocation;
    }

    public LiveData<Boolean> areAllPagesProcessed() {
        return allPagesProcessed;
    }

    /**
     * animated is written before the value, so the index observer, run synchronously by setValue,
     * reads the matching flag.
     */
    public void setCurrentIndex(int currentIndex, boolean animated) {
        this.animated = animated;
        this.currentIndex.setValue(currentIndex);
    }

    public void setCurrentIndex(int currentIndex) {
        this.animated = false;
        this.currentIndex.setValue(currentIndex);
    }

    public boolean isStickerSelected() {
        return stickerSelected;
    }

    public void setStickerSelected(boolean stickerSelected) {
        this.stickerSelected = stickerSelected;
    }

    /**
     * Compares by reference, so passing the page already stored, or null when already null, does
     * not notify observers.
     */
    public void setStickerMoved(StickerFramePage page) {
        if (stickerMoved.getValue() != page) {
            stickerMoved.setValue(page);
        }
    }

    public LiveData<StickerFramePage> getStickerMoved() {
        return stickerMoved;
    }

}
