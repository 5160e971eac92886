/*
 * Holds the gallery check-in screen's state as LiveData on top of CheckinMenuViewModel: the place
 * and time labels, the time-travel flag, toggle visibility, the feature dot and the current
 * photo's SpaceTimeLocation. setPhotoInfo derives the labels and toggle visibility from a
 * SpaceTimeLocation and posts them, so it may run off the main thread. The plain setters use
 * setValue and must run on the main thread.
 */
package com.pelvovel.goldcamera.gallery;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.util.StringUtils;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuViewModel;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class GalleryCheckinViewModel extends CheckinMenuViewModel {

  private MutableLiveData<String> locationText = new MutableLiveData<>();
  private MutableLiveData<String> timeText = new MutableLiveData<>();
  private MutableLiveData<Boolean> useTimeTravel = new MutableLiveData<>();
  private MutableLiveData<Boolean> hideToggle = new MutableLiveData<>();
  private MutableLiveData<Boolean> timeTravelFeatureDotVisible = new MutableLiveData<>();
  private MutableLiveData<SpaceTimeLocation> photoInfo = new MutableLiveData<>();

  private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
  private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

  /**
   * Time travel starts on and the toggle starts visible, so readers that unbox these two values
   * never get null.
   */
  public GalleryCheckinViewModel() {
    useTimeTravel.setValue(true);
    hideToggle.setValue(false);
  }

  public LiveData<String> getLocationText() {
    return locationText;
  }

  public LiveData<SpaceTimeLocation> getSpaceTimeLocation() {
    return photoInfo;
  }

  public LiveData<String> getTimeText() {
    return timeText;
  }

  public LiveData<Boolean> isTimeTravelFeatureDotVisible() {
    return timeTravelFeatureDotVisible;
  }

  /**
   * Builds a label from at most two of city, state and country, in that order, adding country only
   * if fewer than two parts were found. City and state give "City, State", and city with country
   * gives "City, Country". With no names, the coordinates are printed with six decimals, or
   * "Unknown Location" is shown.
   */
  public void setPhotoInfo(SpaceTimeLocation photo) {
    String[] locationStrings = new String[2];
    GeoLocation location = photo.getGeoLocation();
    int parts = 0;
    if (!StringUtils.isNullOrEmpty(location.getCity())) {
      locationStrings[parts++] = location.getCity();
    }
    if (!StringUtils.isNullOrEmpty(location.getState())) {
      locationStrings[parts++] = location.getState();
    }
    if (parts < 2 && !StringUtils.isNullOrEmpty(location.getCountry())) {
      locationStrings[parts++] = location.getCountry();
    }
    if (parts == 0) {
      if (location.isLocationSet()) {
        locationText.postValue(String.format(Locale.getDefault(), "%f, %f", location.getLatitude(), location.getLongitude()));
      } else {
        locationText.postValue("Unknown Location");
      }
    } else if (parts < 2) {
      locationText.postValue(locationStrings[0]);
    } else {
      locationText.postValue(String.format("%s, %s", locationStrings[0], locationStrings[1]));
    }

    // Time and date are formatted in the photo's own zone; a null date leaves an empty string.
    Date date = photo.getDate();
    String dateString = "";
    if (date != null) {
      timeFormat.setTimeZone(photo.getTimeZone());
      dateFormat.setTimeZone(photo.getTimeZone());
      dateString = String.format("%s, %s", timeFormat.format(date), dateFormat.format(date));
    }
    timeText.postValue(dateString);

    // The toggle hides only when there is neither a date nor a named place; bare coordinates still
    // count as no place.
    boolean hide = StringUtils.isNullOrEmpty(dateString) && parts == 0;
    hideToggle.postValue(hide);

    // Posted after the labels and exposed through getSpaceTimeLocation.
    photoInfo.postValue(photo);
  }

  public void setTimeTravelFeatureDotVisible(boolean visible) {
    timeTravelFeatureDotVisible.setValue(visible);
  }

  /**
   * Passing true hides the toggle.
   */
  public void setToggleVisibility(boolean hide) {
    hideToggle.setValue(hide);
  }

  public void setUseTimeTravel(boolean use) {
    useTimeTravel.setValue(use);
  }

  public LiveData<Boolean> shouldHideToggle() {
    return hideToggle;
  }

  public LiveData<Boolean> shouldUseTimeTravel() {
    return useTimeTravel;
  }

  public void toggleTimeTravel() {
    // Unboxing relies on the constructor's initial value; setValue requires the main thread.
    useTimeTravel.setValue(!useTimeTravel.getValue());
  }
}
