/*
 * Holds gallery UI state as four LiveData values: bar visibility, badge visibility, badge count
 * and a feature dot. They are exposed read-only and changed only through the setters.
 */
package com.pelvovel.goldcamera.gallery;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class GalleryViewModel extends ViewModel {

  private MutableLiveData<Boolean> barsVisible;
  private MutableLiveData<Boolean> badgeVisible;
  private MutableLiveData<Integer> badgeCount;
  private MutableLiveData<Boolean> timeTravelFeatureDotVisible;

  /**
   * Every value starts unset, so observers receive nothing until the matching setter runs.
   */
  public GalleryViewModel() {
    super();
    barsVisible = new MutableLiveData<>();
    badgeVisible = new MutableLiveData<>();
    badgeCount = new MutableLiveData<>();
    timeTravelFeatureDotVisible = new MutableLiveData<>();
  }

  public LiveData<Boolean> areBarsVisible() {
    return barsVisible;
  }

  public LiveData<Integer> getBadgeCount() {
    return badgeCount;
  }

  public LiveData<Boolean> isBadgeVisible() {
    return badgeVisible;
  }

  public LiveData<Boolean> isTimeTravelFeatureDotVisible() {
    return timeTravelFeatureDotVisible;
  }

  /**
   * setValue must be called on the main thread and delivers the value to active observers right
   * away.
   */
  public void setBadgeCount(int count) {
    badgeCount.setValue(count);
  }

  public void setBadgeVisible(boolean visible) {
    badgeVisible.setValue(visible);
  }

  public void setBarsVisible(boolean visible) {
    barsVisible.setValue(visible);
  }

  public void setTimeTravelFeatureDotVisible(boolean visible) {
    timeTravelFeatureDotVisible.setValue(visible);
  }
}
