/*
 * Keeps the gallery's check-in view model fed from two sources: live check-ins requested through
 * the platform's CheckinController for the current location, and time-travel check-ins built from
 * a chosen photo's EXIF place and date. A boolean mode, copied from the view model's time-travel
 * flag, decides which result the view model shows and whether the loading timer runs for it. Each
 * new request replaces the stored current request. Callbacks compare against it, so time-travel
 * results from older requests are dropped, while live results from older requests are kept only as
 * long as the newer one is still pending. The alert monitor is told the mode and whether the photo
 * lacked a location.
 */
package com.pelvovel.goldcamera.gallery;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.Observer;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.CheckinController;
import com.pelvovel.cameraplus.sdk.checkin.CheckinRequest;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.SpaceTimeLocation;
import com.pelvovel.cameraplus.sdk.common.TimeZoneMapper;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelController;
import com.pelvovel.cameraplus.sdk.timetravel.TimeTravelRequest;
import com.pelvovel.goldcamera.alertbox.AlertMonitor;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class GalleryCheckinController {

  private AlertMonitor alertMonitor;
  /**
   * Local copy of the view model's time-travel flag, written by the observer registered in the
   * constructor.
   */
  private boolean useTimeTravel;

  private LoadingStatus loadingStatus;
  private CheckinController checkinController;
  private TimeTravelController timeTravelController;

  private GalleryCheckinViewModel viewModel;
  /**
   * Latest live check-in request; onCheckinChanged accepts results from older requests only while
   * this one is incomplete.
   */
  private CheckinRequest checkinRequest;
  /**
   * Latest time-travel request; observers of older requests compare against it and ignore their
   * results.
   */
  private TimeTravelRequest timeTravelRequest;
  private String city;

  private SpaceTimeLocation spaceTimeLocation;
  private Checkin checkin;
  /**
   * Result of the latest successful time-travel request, reset to null each time a new photo is
   * processed.
   */
  private Checkin timeTravelCheckin;
  private boolean hasCheckin;

  public GalleryCheckinController(CameraPlusPlatform platform, GalleryCheckinViewModel viewModel,
                                  LoadingStatus loadingStatus, AlertMonitor alertMonitor) {
    checkinController = platform.getCheckinController();
    timeTravelController = platform.getTimeTravelController();
    this.viewModel = viewModel;
    this.loadingStatus = loadingStatus;
    this.alertMonitor = alertMonitor;

    // observeForever below delivers this value at once, which sets useTimeTravel and shows the
    // matching check-in state.
    viewModel.setUseTimeTravel(platform.getAppConfig().isTimeTravelDefaultEnabled());
    if (!useTimeTravel) {
      loadingStatus.startLoadingTimer("First checkin");
    }

    // An empty GeoLocation starts the first check-in before any location is known; updateLocation
    // later swaps in requests for real locations.
    CheckinRequest request = checkinController.updateCheckin(new GeoLocation());
    checkinRequest = request;

    /* start the first checkin request. */
    Observer<Checkin> observer = new Observer<Checkin>() {
      // The observer passes itself so onCheckinChanged can unregister it once the request
      // completes.
      @Override public void onChanged(@Nullable Checkin checkin) {onCheckinChanged(checkin, request, this);}
    };
    request.getCheckin().observeForever(observer);

    viewModel.shouldUseTimeTravel().observeForever(shouldUse -> {
      useTimeTravel = shouldUse;
      if (useTimeTravel) {
        if (timeTravelCheckin != null) {
          loadingStatus.finishLoadingTimer();
          viewModel.updateCheckin(timeTravelCheckin, false, false);
        } else {
          // With no time-travel result yet, the view is cleared to placeholders until the result
          // observer in runTimeTravelCheckin finishes the timer.
          loadingStatus.startLoadingTimer("Time travel checkin", 12000);
          viewModel.clearCheckin();
          viewModel.showPlaceholders();
        }
      } else {
        // The timer restarts only while the first, location-less request is still pending; a
        // completed or located request needs no wait.
        if (!checkinRequest.isComplete() && !checkinRequest.getGeoLocation().isLocationSet()) {
          loadingStatus.startLoadingTimer("First checkin");
        }
        if (checkinRequest.getGeoLocation().isLocationSet()) {
          // With a real location, the third argument is true while that request is still
          // incomplete.
          viewModel.updateCheckin(checkin, false, !checkinRequest.isComplete());
        } else {
          viewModel.updateCheckin(checkin, false);
        }
      }
      alertMonitor.setTimeTravelOn(useTimeTravel);
      alertMonitor.updateAlertBoxIfNeeded();
    });
  }

  /**
   * Handles each emission of a live check-in request. Once the request reports complete, its
   * observer is removed, so no further emissions arrive. A non-null check-in is stored when it
   * comes from the current request, or from an older one while the current request has not
   * completed, so the view keeps updating instead of going blank. Outside time-travel mode it is
   * passed straight to the view model.
   */
  private void onCheckinChanged(Checkin checkin, CheckinRequest request, Observer<Checkin> observer) {
    if (request.isComplete()) {
      request.getCheckin().removeObserver(observer);
    }
    if (checkin != null) {
      if (!useTimeTravel) {
        loadingStatus.finishLoadingTimer();
      }
      if (request == checkinRequest || !checkinRequest.isComplete()) {
        this.checkin = checkin;
        if (!hasCheckin) {
          hasCheckin = true;
        }
        if (!useTimeTravel) {
          // Located requests use the three-argument update with both flags false; the initial
          // empty-location request uses the two-argument form.
          if (request.getGeoLocation().isLocationSet()) {
            viewModel.updateCheckin(checkin, false, false);
          } else {
            viewModel.updateCheckin(checkin, false);
          }
        }
      }
    }
  }

  /**
   * Both this getter and getSpaceTimeLocation expose photo data only in time-travel mode and
   * return null otherwise.
   */
  public String getCity() {
    return useTimeTravel ? city : null;
  }

  public SpaceTimeLocation getSpaceTimeLocation() {
    return useTimeTravel ? spaceTimeLocation : null;
  }

  public boolean isShowingTimeTravel() {
    // hideToggle starts as false in the view model, so getValue is not null here; because
    // setPhotoInfo posts the flag, this may still read the value from before the latest photo.
    return useTimeTravel && !viewModel.shouldHideToggle().getValue();
  }

  public boolean isUsingTimeTravelCheckin() {
    // Compares references: true in time-travel mode when the stored live check-in is a different
    // object from the time-travel result.
    return isShowingTimeTravel() && checkin != timeTravelCheckin;
  }

  /**
   * Reads a photo's location and capture date, publishes them as photo info, and starts a
   * time-travel request for that place and time. It returns early, leaving all state unchanged,
   * when the photo is null or its EXIF cannot be opened.
   */
  public void runTimeTravelCheckin(ImageAlbumsUtils.GalleryPhoto galleryPhoto) {
    if (galleryPhoto == null) {
      return;
    }

    ExifInterface exifInterface;
    // Photos without a file path are read through ImageAlbumsUtils; otherwise EXIF is opened from
    // the path, and any failure is logged and treated as no EXIF.
    if (galleryPhoto.getRealPath() == null) {
      exifInterface = ImageAlbumsUtils.getInstance().getExifInterface(galleryPhoto);
    } else {
      try {
        exifInterface = new ExifInterface(galleryPhoto.getRealPath());
      } catch (Exception ex) {
        Timber.e(ex);
        exifInterface = null;
      }
    }
    if (exifInterface == null) {
      return;
    }

    /* Gather EXIF metadata from the photo. */
    GeoLocation photoLocation = new GeoLocation();
    double[] geotag = exifInterface.getLatLong();
    // City, state and country are taken from the user-comment metadata only when the EXIF geotag
    // is present.
    if (geotag != null && geotag.length >= 2) {
      photoLocation.setLatitude(geotag[0]);
      photoLocation.setLongitude(geotag[1]);

      String exifComment = exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT);
      ExifMetadata exifMetadata = ExifMetadata.deserialize(exifComment);
      if (exifMetadata != null) {
        photoLocation.setCity(exifMetadata.getCity());
        photoLocation.setState(exifMetadata.getState());
        photoLocation.setCountry(exifMetadata.getCountry());
      }
    }
    if (!photoLocation.isLocationSet()) {
      // If we couldn't get the geotag from EXIF, try to use the geotag from the photo's metadata.
      photoLocation.setLatitude(galleryPhoto.getLatitude());
      photoLocation.setLongitude(galleryPhoto.getLongitude());
    }

    /* Gather date information from the photo. */
    if (!galleryPhoto.isRealDateAvailable()) {
      String timeTakenStr = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
      if (timeTakenStr != null) {
        // EXIF DateTime separates the date with colons, hence yyyy:MM:dd. A parse failure is only
        // logged and keeps the photo's earlier date.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        try {
          galleryPhoto.setDateTaken(dateFormatter.parse(timeTakenStr));
        } catch (ParseException ex) {
          Timber.e(ex);
        }
      } else {
        // A missing DateTime tag falls back to the current time.
        galleryPhoto.setDateTaken(new Date());
      }
    }

    // The time zone is looked up from the coordinates only when a location is set; without one,
    // the SpaceTimeLocation gets a null zone.
    spaceTimeLocation = photoLocation.isLocationSet() ?
        new SpaceTimeLocation(photoLocation, galleryPhoto.getDateTaken(), TimeZone.getTimeZone(TimeZoneMapper.fromLocation(photoLocation.getLatitude(), photoLocation.getLongitude()))) :
        new SpaceTimeLocation(photoLocation, galleryPhoto.getDateTaken(), null);
    viewModel.setPhotoInfo(spaceTimeLocation);
    city = photoLocation.getCity();
    // Cleared so the previous photo's result is not shown or reused by the mode observer while the
    // new request runs.
    timeTravelCheckin = null;

    if (useTimeTravel) {
      loadingStatus.startLoadingTimer(String.format(Locale.US, "Time travel checkin for (%f, %f) at %s",
          photoLocation.getLatitude(), photoLocation.getLongitude(), spaceTimeLocation.getDate()), 12000);
      viewModel.clearCheckin();
    }
    TimeTravelRequest request = timeTravelController.createRequest(spaceTimeLocation);
    // Placeholders appear only in time-travel mode, and only if the request did not finish at
    // creation.
    if (useTimeTravel && !request.isComplete()) {
      viewModel.showPlaceholders();
    }
    // Recording the request here makes callbacks from any earlier request fail their identity
    // check and return.
    this.timeTravelRequest = request;
    // The request's own SpaceTimeLocation replaces the one built above, and the geolocation
    // observer below republishes this field.
    spaceTimeLocation = request.getSpaceTimeLocation();
    request.getResult().observeForever(result -> {
      // Null results and results from superseded requests are ignored; a failed result still stops
      // the timer but leaves timeTravelCheckin null.
      if (result == null || timeTravelRequest != request) {
        return;
      }
      if (useTimeTravel) {
        loadingStatus.finishLoadingTimer();
      }
      if (result.isSuccess()) {
        timeTravelCheckin = result.getCheckin();
        if (useTimeTravel) {
          viewModel.updateCheckin(timeTravelCheckin, false, false);
        }
      }
    });
    request.getGeoLocationLiveData().observeForever(geoLocation -> {
      if (timeTravelRequest == request) {
        viewModel.setPhotoInfo(spaceTimeLocation);
        city = geoLocation.getCity();
      }
    });
    // The request runs only after both observers are attached.
    timeTravelController.runRequest(request);
    // True when neither EXIF nor the gallery record supplied coordinates.
    alertMonitor.setNoExifLocation(!photoLocation.isLocationSet());
    alertMonitor.setTimeTravelOn(useTimeTravel);
    alertMonitor.updateAlertBoxIfNeeded();
  }

  /**
   * Starts a live check-in for a newly reported location and ignores null or unset locations. When
   * the controller hands back the request already being tracked, returning early avoids attaching
   * a second observer to it. Otherwise the new request becomes current and, outside time-travel
   * mode, the view shows placeholders until its first check-in arrives.
   */
  public void updateLocation(GeoLocation geoLocation) {
    if (geoLocation == null || !geoLocation.isLocationSet()) {
      return;
    }

    CheckinRequest request = checkinController.updateCheckin(geoLocation);
    if (checkinRequest == request) {
      return;
    }
    checkinRequest = request;
    if (!useTimeTravel) {
      viewModel.showPlaceholders();
    }

    Observer<Checkin> observer = new Observer<Checkin>() {
      @Override
      public void onChanged(@Nullable Checkin checkin) {
        onCheckinChanged(checkin, request, this);
      }
    };
    request.getCheckin().observeForever(observer);
  }
}
