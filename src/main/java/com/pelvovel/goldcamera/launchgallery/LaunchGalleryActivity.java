/*
 * Shows one gallery photo, passed in as a "photoUri" string extra, beneath swipeable frame pages
 * picked through a check-in menu, and saves the framed result as a new gallery image. onCreate
 * wires LiveData observers across the check-in, frame pager and share dialog view models: menu and
 * dialog visibility drive the blocker and the bars, a selected check-in cell sets the pager's
 * point of interest, and orientation changes rotate controls and reload the bitmap. Photo info,
 * bitmap fetches and save compositing run on one single-thread executor and return to the UI
 * thread through runOnUiThread or View.post.
 */
package com.pelvovel.goldcamera.launchgallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.userevent.BackEvent;
import com.pelvovel.cameraplus.sdk.userevent.FilterEvent;
import com.pelvovel.cameraplus.sdk.userevent.GalleryButton;
import com.pelvovel.cameraplus.sdk.userevent.LaunchEvent;
import com.pelvovel.cameraplus.sdk.userevent.Screen;
import com.pelvovel.cameraplus.sdk.userevent.SelectButtonEvent;
import com.pelvovel.cameraplus.sdk.userevent.SessionEvent;
import com.pelvovel.cameraplus.sdk.userevent.StickerPostEvent;
import com.pelvovel.cameraplus.sdk.userevent.TTFilterEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.cameraplus.sdk.userevent.ViewMenuEvent;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.AbstractAppPauseActivity;
import com.pelvovel.goldcamera.activity.ActivityPrivacyPolicy;
import com.pelvovel.goldcamera.activity.FeedbackActivity;
import com.pelvovel.goldcamera.alertbox.AlertBoxController;
import com.pelvovel.goldcamera.alertbox.AlertMonitor;
import com.pelvovel.goldcamera.alertbox.AlertTapHandler;
import com.pelvovel.goldcamera.alertbox.AlertType;
import com.pelvovel.goldcamera.camerautility.MediaSaver;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.common.OrientationListener;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.FramePagerViewModel;
import com.pelvovel.goldcamera.framepager.StickerFramePage;
import com.pelvovel.goldcamera.gallery.GalleryCheckinController;
import com.pelvovel.goldcamera.gallery.GalleryCheckinViewModel;
import com.pelvovel.goldcamera.gallery.GalleryFramePagerViewModel;
import com.pelvovel.goldcamera.location.LocationStatus;
import com.pelvovel.goldcamera.permission.PermissionChangeReporter;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.share.ShareDialogFragment;
import com.pelvovel.goldcamera.share.ShareDialogViewModel;
import com.pelvovel.goldcamera.util.BitmapUtils;
import com.pelvovel.goldcamera.util.ExifUtil;
import com.pelvovel.goldcamera.util.FileUtils;
import com.pelvovel.goldcamera.util.GeoFilterHelper;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;
import com.pelvovel.goldcamera.util.MathUtils;
import com.pelvovel.goldcamera.util.PhotoUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * The host activity for the photo view. Any fields read by observers must be assigned in onCreate
 * before those observers first run.
 */
public class LaunchGalleryActivity extends AbstractAppPauseActivity {
    private View topBarView;
    private View bottomBarView;
    private ShareDialogViewModel shareDialogViewModel;
    private FramePagerViewModel framePagerViewModel;
    private GalleryCheckinViewModel checkinViewModel;
    private GalleryCheckinController checkinController;
    /**
     * Assigned on the background executor by loadPhotoInfo, so it is null until that load
     * finishes; the save handler checks for null. After each save, its URI, real path and modified
     * date are rewritten to describe the newly saved image.
     */
    private ImageAlbumsUtils.GalleryPhoto galleryPhoto;
    /**
     * Starts as the URI from the launching intent and is replaced by each saved image's URI, so
     * the displayed bitmap and later saves build on the last saved result.
     */
    private Uri photoUri;
    /**
     * Cached decoded photo fitted into 1080 by 1440. It is written from the executor by
     * loadPhotoBitmap, or lazily by saveFramedPhoto when no bitmap has loaded yet.
     */
    private Bitmap photoBitmap;
    /**
     * A single thread, so photo info loading, bitmap fetches and save compositing run one at a
     * time in submission order; Glide's blocking get() calls are made on this thread.
     */
    private Executor backgroundExecutor;
    private ImageButton settingsButton;
    private View blockerView;
    private View shareContainerView;
    private ImageView photoView;
    private LoadingStatus loadingStatus;
    private UserEventReporter eventReporter;
    /**
     * Display size in pixels, captured once in onCreate and reused for every orientation update
     * passed to both view models.
     */
    private Point screenSize;
    private OrientationListener orientationListener;
    private LocationStatus locationStatus;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launchgallery);

        // ensure system status bar is transparent
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        // Created before anything can queue work on it; every later background load and save
        // shares this one thread.
        backgroundExecutor = Executors.newSingleThreadExecutor();

        // Without the string extra there is nothing to show, so the activity finishes and returns
        // before any view, view model or observer is set up.
        String uriString = getIntent().getStringExtra("photoUri");
        if (uriString != null) {
            photoUri = Uri.parse(uriString);
        } else {
            finish();
            return;
        }

        topBarView = findViewById(R.id.container_launchgallery_topbar);
        bottomBarView = findViewById(R.id.container_launchgallery_bottombar);
        ImageButton shareButton = findViewById(R.id.imagebutton_launchgallery_share);
        settingsButton = findViewById(R.id.imagebutton_launchgallery_settings);
        blockerView = findViewById(R.id.view_launchgallery_blocker);
        photoView = findViewById(R.id.imageview_launchgallery_photo);

        shareDialogViewModel = ViewModelProviders.of(this).get(ShareDialogViewModel.class);
        checkinViewModel = ViewModelProviders.of(this).get(GalleryCheckinViewModel.class);
        // The check-in menu is requested at launch, before any frame page is chosen; the buttons
        // below pass true to the same call.
        checkinViewModel.showMenu(false);
        // This observer and the two others that call updateBlockerVisibility all share one method
        // that rereads the current values of all three visibility sources, so the order in which
        // they fire does not matter.
        checkinViewModel.isMenuVisible().observe(this,
                visible -> updateBlockerVisibility());

        // initialize user event reporter
        eventReporter = GoldCamera.getInstance().getPlatform().getUserEventReporter();
        eventReporter.setCurrentScreen(Screen.GALLERY);
        eventReporter.reportEvent(new LaunchEvent(LaunchEvent.Location.GALLERY));

        // Each non-null location fix is wrapped in a GeoLocation and sent to the check-in
        // controller. The lambda uses checkinController, which is assigned below; LiveData only
        // delivers once the lifecycle is started, which happens after onCreate returns.
        GoldCamera.getInstance().getLocation().observe(this, location -> {
            if (location != null) {
                GeoLocation updatedLocation = new GeoLocation();
                updatedLocation.setLocation(location);
                checkinController.updateLocation(updatedLocation);
            }
        });

        final AndroidPermissionChecker permissionChecker = new AndroidPermissionChecker(this);
        final AndroidPermissionRequester permissionRequester =
                new AndroidPermissionRequester(this);
        locationStatus = new LocationStatus(permissionChecker,
                GoldCamera.getInstance().getLocation());
        loadingStatus = new LoadingStatus();
        // The monitor combines location status, network status and the loading state. The
        // controller receives the same monitor and loading status, so loading timers started here
        // feed its alerts.
        final AlertMonitor alertMonitor = new AlertMonitor(locationStatus,
                GoldCamera.getInstance().getPlatform().getNetworkStatus(),
                loadingStatus.getLoadingState());
        checkinController = new GalleryCheckinController(
                GoldCamera.getInstance().getPlatform(),
                checkinViewModel,
                loadingStatus,
                alertMonitor);

        final AlertTapHandler alertTapHandler = new AlertTapHandler(LaunchGalleryActivity.this,
                permissionRequester,
                permissionChecker,
                GoldCamera.getInstance().getLocation(),
                () -> {
                    checkinViewModel.setUseTimeTravel(false);
                });

        final AlertBoxController alertBoxController = new AlertBoxController(this, alertMonitor);
        // Each new alert box gets a tap listener. setAlert also runs when the box is null, so the
        // view model receives the cleared state as well.
        alertBoxController.getAlertBox().observe(this, alertBox -> {
            if (alertBox != null) {
                alertBox.setOnTapListener(alertType -> {
                    // A poor-connection tap retries the current check-in: either the time-travel
                    // check-in is rerun for the photo, or a location update is resent. When no
                    // location is known yet, an empty GeoLocation is sent. Every other alert type
                    // goes to AlertTapHandler.
                    if (alertType == AlertType.PoorInternetConnection) {
                        if (checkinController.isUsingTimeTravelCheckin()) {
                            checkinController.runTimeTravelCheckin(galleryPhoto);
                        } else {
                            GeoLocation updatedLocation = new GeoLocation();
                            Location lastLocation = GoldCamera.getInstance().getLocation()
                                    .getValue();
                            if (lastLocation != null) {
                                updatedLocation.setLocation(lastLocation);
                            }
                            checkinController.updateLocation(updatedLocation);
                        }
                    } else {
                        alertTapHandler.handleAlert(alertType);
                    }
                });
            }
            checkinViewModel.setAlert(alertBox);
        });

        ImageButton openButton =
                findViewById(R.id.imagebutton_launchgallery_open);
        // The open button and the filter button below do the same thing: each reports a menu-view
        // event and shows the check-in menu.
        openButton.setOnClickListener(v -> {
            eventReporter.reportEvent(new ViewMenuEvent(false, false));
            checkinViewModel.showMenu(true);
        });

        settingsButton.setOnClickListener(v -> showSettingsPopup());

        findViewById(R.id.imagebutton_launchgallery_filter).setOnClickListener(v -> {
            eventReporter.reportEvent(new ViewMenuEvent(false, false));
            checkinViewModel.showMenu(true);
        });

        // A tap on the blocker dismisses both the check-in menu and the share dialog, whichever
        // one is open.
        blockerView.setOnClickListener(v -> {
            checkinViewModel.hideMenu(true);
            shareDialogViewModel.hide();
        });

        // Obtains the gallery-specific pager view model class but stores it under the base type,
        // so later code uses only the base API.
        framePagerViewModel = ViewModelProviders.of(this).get(GalleryFramePagerViewModel.class);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        // Both view models start in portrait at the display size. The orientation observer below
        // replaces this setting once the sensor reports.
        framePagerViewModel.setOrientation(
                ScreenOrientation.PORTRAIT, screenSize.x, screenSize.y);
        checkinViewModel.setScreenOrientation(
                ScreenOrientation.PORTRAIT, screenSize.x, screenSize.y);

        // Every non-null cell updates the pager's point of interest, but the loading timer starts
        // only for a cell the user picked.
        checkinViewModel.getSelectedCell().observe(this, selectedCell -> {
            if (selectedCell != null) {
                if (checkinViewModel.isUserSelected()) {
                    loadingStatus.startLoadingTimer(selectedCell.getTitle());
                }
                framePagerViewModel.setPoi(selectedCell.getPoi());
            }
        });

        framePagerViewModel.isMenuVisible().observe(this,
                visible -> updateBlockerVisibility());

        // Page lists with fewer than four pages are ignored. For a pending user selection, it is
        // first marked handled, so later page list updates do not move the pager again. Exactly
        // four pages jump to index 2, five or more jump to index 3. The menu is then hidden and
        // the loading timer is finished.
        framePagerViewModel.getPages().observe(this, pages -> {
            if (pages != null && pages.size() >= 4) {
                if (checkinViewModel.isUserSelected()
                        && !checkinViewModel.hasSelectionBeenHandled()) {
                    checkinViewModel.setSelectionHandled(true);
                    if (pages.size() == 4) {
                        framePagerViewModel.setCurrentIndex(2);
                    } else {
                        framePagerViewModel.setCurrentIndex(3);
                    }
                    checkinViewModel.hideMenu(true);
                    loadingStatus.finishLoadingTimer();
                }
            }
        });

        // Also finishes the loading timer once every page is processed, so the timer ends even
        // when no user selection drove the page jump above.
        framePagerViewModel.areAllPagesProcessed().observe(LaunchGalleryActivity.this,
                value -> {
                    if (value != null && value) {
                        loadingStatus.finishLoadingTimer();
                    }
                });

        // A MENU page reports a menu view, and an IMAGE or STICKER page reports a filter view.
        // When the controller uses time-travel check-in, that filter view is the time-travel
        // variant. Other page types report nothing.
        framePagerViewModel.getCurrentPage().observe(LaunchGalleryActivity.this, page -> {
                if (page != null) {
                    if (page.getFrameType() == FramePage.FrameType.MENU) {
                        eventReporter.reportEvent(new ViewMenuEvent(false, true));
                    } else if (page.getFrameType() == FramePage.FrameType.IMAGE
                            || page.getFrameType() == FramePage.FrameType.STICKER) {
                        SessionEvent event;
                        if (checkinController.isUsingTimeTravelCheckin()) {
                            event = new TTFilterEvent(
                                    false,
                                    page.getFrame().getFrameInfo());
                        } else {
                            event = new FilterEvent(
                                    false,
                                    false,
                                    true,
                                    page.getFrame().getFrameInfo());
                        }
                        eventReporter.reportEvent(event);
                    }
                }
        });

        final Button saveButton = findViewById(R.id.button_launchgallery_save);
        // The orientation is read at tap time and may still be null if the listener has not
        // reported yet. Only IMAGE or STICKER pages are rendered, and only after galleryPhoto has
        // loaded. The render callback hops to the background executor, because saveFramedPhoto
        // blocks on Glide.
        saveButton.setOnClickListener(view -> {
            final ScreenOrientation orientation =
                    orientationListener.getOrientation().getValue();
            final FramePage selectedPage = framePagerViewModel.getCurrentPage().getValue();

            if (galleryPhoto != null && selectedPage != null
                    && (selectedPage.getFrameType() == FramePage.FrameType.IMAGE
                    || selectedPage.getFrameType() == FramePage.FrameType.STICKER)) {
                final FrameRenderTask task = new FrameRenderTask(
                        selectedPage.getFrame(), orientation, true, false,
                        result -> backgroundExecutor.execute(() ->
                                saveFramedPhoto(selectedPage, result, orientation)));
                // Queues the task on the platform's shared frame renderer. The analytics event
                // below is reported right away, whether or not the save later succeeds.
                GoldCamera.getInstance().getPlatform().getFrameRenderer().add(task);

                final SessionEvent event;
                if (checkinController.isUsingTimeTravelCheckin()) {
                    event = new TTFilterEvent(true, selectedPage.getFrame().getFrameInfo());
                } else {
                    event = new FilterEvent(
                            true,
                            false,
                            true,
                            selectedPage.getFrame().getFrameInfo());
                }
                eventReporter.reportEvent(event);
            }
        });

        shareButton.setOnClickListener(v -> {
            eventReporter.reportEvent(new SelectButtonEvent(GalleryButton.SHARE));
            showShareDialog();
        });

        shareDialogViewModel.isVisible().observe(this,
                visible -> updateBlockerVisibility());

        final View filterContainer = findViewById(R.id.container_launchgallery_filter);
        shareContainerView = findViewById(R.id.container_launchgallery_share);
        final TextView saveText = findViewById(R.id.textview_launchgallery_filter);

        orientationListener = new OrientationListener(
                LaunchGalleryActivity.this, SensorManager.SENSOR_DELAY_NORMAL);
        // For each orientation, both view models are updated. The save button, filter container
        // and share container then rotate over 200 ms by the shortest rotation from their current
        // angle. Their labels switch between the portrait and landscape strings.
        orientationListener.getOrientation().observe(this, value -> {
                    if (value != null) {
                        checkinViewModel.setScreenOrientation(
                                value, screenSize.x, screenSize.y);
                        framePagerViewModel.setOrientation(
                                value, screenSize.x, screenSize.y);
                        float rotationAngle = MathUtils.getShortestRotation(
                                saveButton.getRotation(), value.getAngle());
                        saveButton.animate()
                                .rotationBy(rotationAngle).setDuration(200).start();
                        saveButton.setText(value.isPortrait() ? R.string.launchgallery_save
                                : R.string.launchgallery_savelandscape);
                        filterContainer.animate()
                                .rotationBy(rotationAngle).setDuration(200).start();
                        saveText.setText(
                                value.isPortrait() ? R.string.launchgallery_filter
                                        : R.string.launchgallery_filterlandscape);
                        shareContainerView.animate()
                                .rotationBy(rotationAngle).setDuration(200).start();
                        float openRotationAngle;
                        // In LANDSCAPE the open button turns to the REVERSE_LANDSCAPE angle
                        // instead of the reported one; every other orientation uses its own angle.
                        if (value == ScreenOrientation.LANDSCAPE) {
                            openRotationAngle = MathUtils.getShortestRotation(
                                    openButton.getRotation(),
                                    ScreenOrientation.REVERSE_LANDSCAPE.getAngle());
                        } else {
                            openRotationAngle = MathUtils.getShortestRotation(
                                    openButton.getRotation(),
                                    value.getAngle());
                        }
                        openButton.animate()
                                .rotationBy(openRotationAngle).setDuration(200).start();

                        // The bitmap is refetched on the executor after every orientation report,
                        // including the first, so this is also where the photo first appears.
                        loadPhotoBitmap();

                        // Posting waits until the top bar has been laid out, so getHeight returns
                        // its measured height rather than zero.
                        topBarView.post(() -> {
                            framePagerViewModel.setFrameTopMargin(topBarView.getHeight());
                        });
                    }
                });

        checkinViewModel.getSpaceTimeLocation().observe(
                LaunchGalleryActivity.this, spaceTimeLocation -> {
                    framePagerViewModel.setSpaceTimeLocation(spaceTimeLocation);
                });

        // Runs last so that every observer and the check-in controller exist before the background
        // load uses them.
        loadPhotoInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports any permission change since the last visit, refreshes location status, and
        // enables the orientation sensor only if the device can detect orientation. onPause
        // disables it again.
        PermissionChangeReporter.onResume(eventReporter,
                new AndroidPermissionChecker(this), Screen.GALLERY);

        locationStatus.onActivityResume();

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share fragment is looked up by its layout id and cast, and every result, whatever
        // its request code, is forwarded to it.
        super.onActivityResult(requestCode, resultCode, data);
        ((ShareDialogFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_launchgallery_share))
                .onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The back event is always reported. If the share dialog is open, it closes. Otherwise, if
        // the check-in menu is open, the activity finishes; if not, the menu is shown. From a
        // framed view, the first back opens the menu and the second one leaves. A null value
        // counts as not visible.
        eventReporter.reportEvent(new BackEvent());
        if (shareDialogViewModel.isVisible().getValue() != null
                && shareDialogViewModel.isVisible().getValue()) {
            shareDialogViewModel.hide();
        } else if (checkinViewModel.isMenuVisible().getValue() != null
                && checkinViewModel.isMenuVisible().getValue()) {
            finish();
        } else {
            checkinViewModel.showMenu(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Reapplied each time the window regains focus, so the content stays laid out full
            // screen with the status and navigation bars hidden. Sticky immersive mode lets a
            // swipe reveal the bars for a moment.
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        orientationListener.disable();
    }

    private void showShareDialog() {
        // Hides the check-in menu before showing the dialog; the blocker stays up because the
        // share dialog now counts as visible.
        checkinViewModel.hideMenu(true);
        shareDialogViewModel.show(galleryPhoto, getResources().getString(R.string.app_name),
                ImageAlbumsUtils.MediaType.PHOTO);
    }

    /**
     * Runs on the background executor. It centres the photo on a 1080 by 1440 canvas, overlays the
     * rendered filter or sticker, and gathers location from the photo's EXIF data or the media
     * library. It then writes a new image through MediaSaver, and on success makes that image the
     * one the activity shows.
     */
    private void saveFramedPhoto(FramePage page, FrameRenderResult result,
            ScreenOrientation orientation) {
        try {
            if (photoBitmap == null) {
                // No bitmap may have loaded yet, so it is fetched synchronously here, which is
                // allowed because this runs on the executor.
                photoBitmap = fetchPhotoBitmap();
            }
            // A fitted 1080 by 810 photo is drawn at (0, 315), leaving 315-pixel bands above and
            // below; a 1080 by 1440 photo fills the canvas exactly.
            Bitmap framedPhotoBitmap = Bitmap.createBitmap(1080,
                    1440, photoBitmap.getConfig());
            Canvas canvas = new Canvas(framedPhotoBitmap);
            canvas.drawBitmap(photoBitmap,
                    (1080 - photoBitmap.getWidth()) / 2f,
                    (1440 - photoBitmap.getHeight()) / 2f, null);

            MediaSaver saver = new MediaSaver(getContentResolver());

            final GeoLocation geoLocation = new GeoLocation();
            ExifMetadata exifMetadata = null;

            // The EXIF user comment is deserialized as app metadata. City, state and country are
            // copied only when the EXIF data also has a latitude and longitude and the metadata
            // parsed.
            ExifInterface exifInterface = ImageAlbumsUtils.getInstance()
                    .getExifInterface(galleryPhoto);
            if (exifInterface != null) {
                exifMetadata = ExifMetadata.deserialize(
                        exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT));

                double[] latAndLong = exifInterface.getLatLong();
                if (latAndLong != null) {
                    geoLocation.setLatitude(latAndLong[0]);
                    geoLocation.setLongitude(latAndLong[1]);
                    if (exifMetadata != null) {
                        geoLocation.setCity(exifMetadata.getCity());
                        geoLocation.setState(exifMetadata.getState());
                        geoLocation.setCountry(exifMetadata.getCountry());
                    }
                }
            }

            // if latitude/longitude data was not available in the EXIF data, try to set it based
            // on the lat and long associated with the photo from the OS media library
            if (!geoLocation.isLocationSet()) {
                geoLocation.setLatitude(galleryPhoto.getLatitude());
                geoLocation.setLongitude(galleryPhoto.getLongitude());
            }

            // if the photo didn't have any CameraPlus data, we need to add it after the photo made
            // by the media saver is created
            boolean applyExifData = exifMetadata == null;
            // Captured before the asynchronous save, because photoUri and galleryPhoto are
            // overwritten in the callback; the new image keeps the original capture time.
            Uri originalPhotoUri = photoUri;
            long originalPhotoTime = galleryPhoto.getDateTaken().getTime();
            long currentTime = System.currentTimeMillis();

            // Named from the current local time, for example "Camera_" followed by the date digits
            // and "_140509" for a save at 14:05:09.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String imageName = String.format("Camera_%s", sdf.format(new Date()));
            if (page.getFrameType() == FramePage.FrameType.IMAGE) {
                // Glide's get() blocks this thread until the filter image loads at 1080 by 1440; a
                // failure throws and is caught below.
                Bitmap combinedBitmap = GeoFilterHelper.mergeImageAndTemplate(
                        framedPhotoBitmap,
                        Glide.with(this).asBitmap()
                                .load(result.getFilterPath())
                                .submit(1080,
                                        1440)
                                .get());
                byte[] photoByteData = BitmapUtils.getByteDataFromBitmap(combinedBitmap);
                saver.addImage(photoByteData, imageName, originalPhotoTime, currentTime,
                        geoLocation.getLocation(),
                        "Created by Camera+", combinedBitmap.getWidth(),
                        combinedBitmap.getHeight(), 0, uri -> {
                            // MediaSaver's callback may arrive off the UI thread, so the follow-up
                            // steps, which touch views and activity state, are run on the UI
                            // thread.
                            runOnUiThread((() -> {
                                Toast.makeText(LaunchGalleryActivity.this,
                                        "Photo saved to gallery",
                                        Toast.LENGTH_SHORT)
                                        .show();
                                // On success, the original EXIF is copied first, app metadata is
                                // added if needed, and a post is recorded. Then the activity
                                // switches to the saved image and reloads its bitmap, so the next
                                // save starts from it.
                                if (uri != null) {
                                    ExifUtil.copyExifData(originalPhotoUri, uri,
                                            LaunchGalleryActivity.this);
                                    if (applyExifData) {
                                        ExifUtil.applyExifToPhoto(
                                                uri, page.getFrame().getFrameInfo(),
                                                geoLocation,
                                                LaunchGalleryActivity.this);
                                    }
                                    GoldCamera.getInstance().getPlatform().getPostRepository()
                                            .addNewPost(
                                                    uri.toString(),
                                                    page.getFrame().getFrameInfo(),
                                                    0, false, true,
                                                    checkinController.isShowingTimeTravel());
                                    photoUri = uri;
                                    galleryPhoto.setUri(photoUri.toString());
                                    galleryPhoto.setRealPath(
                                            FileUtils.getRealPathFromUri(uri, this));
                                    galleryPhoto.setDateModified(new Date(currentTime));
                                    loadPhotoBitmap();
                                }
                            }));
                        });
            } else if (page.getFrameType() == FramePage.FrameType.STICKER) {
                // For a sticker page the filter overlay is optional. With no filter path, the
                // centred photo is used as is, and the sticker decoded from its file is merged at
                // the page's position.
                Bitmap photoBitmapWithFilter = null;
                if (result.getFilterPath() != null) {
                    photoBitmapWithFilter = GeoFilterHelper.mergeImageAndTemplate(
                            framedPhotoBitmap,
                            Glide.with(this).asBitmap()
                                    .load(result.getFilterPath())
                                    .submit(1080,
                                            1440)
                                    .get());
                } else {
                    photoBitmapWithFilter = framedPhotoBitmap;
                }

                StickerFramePage stickerPage = (StickerFramePage) page;

                Bitmap combinedBitmap = GeoFilterHelper.mergeImageAndSticker(
                        photoBitmapWithFilter,
                        BitmapFactory.decodeFile(result.getStickerPath()),
                        stickerPage, 0);
                byte[] photoByteData = BitmapUtils.getByteDataFromBitmap(combinedBitmap);
                saver.addImage(photoByteData, imageName, originalPhotoTime, currentTime,
                        geoLocation.getLocation(),
                        "Created by Camera+", combinedBitmap.getWidth(),
                        combinedBitmap.getHeight(), 0, uri -> {
                            runOnUiThread((() -> {
                                Toast.makeText(LaunchGalleryActivity.this,
                                        "Photo saved to gallery",
                                        Toast.LENGTH_SHORT)
                                        .show();
                                if (uri != null) {
                                    ExifUtil.copyExifData(originalPhotoUri, uri,
                                            LaunchGalleryActivity.this);
                                    if (applyExifData) {
                                        ExifUtil.applyExifToPhoto(
                                                uri, page.getFrame().getFrameInfo(),
                                                geoLocation,
                                                LaunchGalleryActivity.this);
                                    }
                                    GoldCamera.getInstance().getPlatform().getPostRepository()
                                            .addNewPost(
                                                    uri.toString(),
                                                    page.getFrame().getFrameInfo(),
                                                    0, false, true,
                                                    checkinController.isShowingTimeTravel());

                                    // Report sticker placement
                                    StickerPostEvent event = new StickerPostEvent(uri.toString(),
                                            ((StickerFramePage) page).getX(),
                                            ((StickerFramePage) page).getY(),
                                            1080,
                                            1440);
                                    eventReporter.reportEvent(event);

                                    photoUri = uri;
                                    galleryPhoto.setUri(photoUri.toString());
                                    galleryPhoto.setRealPath(
                                            FileUtils.getRealPathFromUri(uri, this));
                                    galleryPhoto.setDateModified(new Date(currentTime));
                                    loadPhotoBitmap();
                                }
                            }));
                        });
            }
        } catch (InterruptedException | ExecutionException e) {
            Timber.e(e);
        }
    }

    /**
     * Once the app is launched, shows a settings popup below the settings button; before that, it
     * opens the privacy policy screen instead.
     */
    private void showSettingsPopup() {
        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            View settingsView = LayoutInflater.from(this)
                    .inflate(R.layout.popupwindow_settings, null);
            // These fallbacks remain if either lookup throws, giving "v. 0, 0"; otherwise the
            // version line reads, for example, "v. 1.2, 42".
            String versionName = "0";
            int userId = 0;
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                userId = GoldCamera.getInstance().getUserRepository().getUser().getDeviceId();
            } catch (Exception e) {
                Timber.e(e);
            }
            TextView versionView =
                    settingsView.findViewById(R.id.textview_settings_version);
            versionView.setText(
                    String.format(Locale.US, "v. %s, %d", versionName, userId));

            // The privacy and terms buttons each open a web page through ACTION_VIEW in whatever
            // app handles it.
            settingsView.findViewById(R.id.button_settings_privacy)
                    .setOnClickListener(v -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://"
                                        + "docs.example/privacypolicy.html"));
                        startActivity(intent);
                    });

            settingsView.findViewById(R.id.button_settings_terms)
                    .setOnClickListener(v -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://docs.example/"
                                        + "termsofuse.html"));
                        startActivity(intent);
                    });

            settingsView.findViewById(R.id.button_settings_permissions)
                    .setOnClickListener(v -> {
                        // Opens this app's page in the system settings, where the user can change
                        // its permissions.
                        Intent i = new Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(i);
                    });

            settingsView.findViewById(R.id.button_settings_feedback)
                    .setOnClickListener(v -> startActivity(
                            new Intent(this, FeedbackActivity.class)));

            // Sized to its content and focusable, so the popup takes input while it is shown.
            PopupWindow popup = new PopupWindow(settingsView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    true);
            popup.showAsDropDown(settingsButton);
        } else {
            Intent intent = new Intent(this, ActivityPrivacyPolicy.class);
            overridePendingTransition(1, 0);
            startActivity(intent);
        }
    }

    private void hideBars() {
        // Each bar animates only when it is currently visible, so repeated calls do not replay the
        // animation. INVISIBLE keeps the bars' layout space.
        if (topBarView.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.slide_out_up);
            topBarView.startAnimation(animation);
            topBarView.setVisibility(View.INVISIBLE);
        }

        if (bottomBarView.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(LaunchGalleryActivity.this,
                    R.anim.bottom_down);
            bottomBarView.startAnimation(animation);
            bottomBarView.setVisibility(View.INVISIBLE);
        }
    }

    private void showBars() {
        // Reverses hideBars, and again only for bars that are currently INVISIBLE.
        if (topBarView.getVisibility() == View.INVISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.slide_in_down);
            topBarView.startAnimation(animation);
            topBarView.setVisibility(View.VISIBLE);
        }

        if (bottomBarView.getVisibility() == View.INVISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(LaunchGalleryActivity.this,
                    R.anim.bottom_up);
            bottomBarView.startAnimation(animation);
            bottomBarView.setVisibility(View.VISIBLE);
        }
    }

    private void updateBlockerVisibility() {
        // If any of the three sources is visible, the bars hide. While the frame pager menu is
        // visible, the method returns early and the blocker keeps its current state; otherwise the
        // blocker is shown. When none is visible, the bars return and the blocker is removed. The
        // values are unboxed directly, so all three must already hold a value.
        if (checkinViewModel.isMenuVisible().getValue() || shareDialogViewModel.isVisible()
                .getValue() || framePagerViewModel.isMenuVisible().getValue()) {
            hideBars();
            if (framePagerViewModel.isMenuVisible().getValue()) {
                return;
            }
            blockerView.setVisibility(View.VISIBLE);
        } else {
            showBars();
            blockerView.setVisibility(View.GONE);
        }
    }

    private void loadPhotoInfo() {
        // The photo must be assigned before the check-in runs. That is why the check-in is queued
        // to the UI thread only after the load, while the space-time location is pushed from the
        // background thread.
        backgroundExecutor.execute(() -> {
            galleryPhoto = PhotoUtils.loadPhoto(LaunchGalleryActivity.this, photoUri);
            framePagerViewModel.setSpaceTimeLocation(checkinController.getSpaceTimeLocation());
            runOnUiThread(() -> checkinController.runTimeTravelCheckin(galleryPhoto));
        });
    }

    private void loadPhotoBitmap() {
        // The fetch runs on the executor and the result is posted to the image view. On failure,
        // only a log is written and the view keeps its previous image.
        backgroundExecutor.execute(() -> {
            try {
                photoBitmap = fetchPhotoBitmap();
                photoView.post(() -> photoView.setImageBitmap(photoBitmap));
            } catch (InterruptedException | ExecutionException e) {
                Timber.e(e);
            }
        });
    }

    /** Blocks on Glide, so call it on backgroundExecutor. */
    private Bitmap fetchPhotoBitmap() throws InterruptedException, ExecutionException {
        // fitCenter keeps the aspect ratio inside a 1080 by 1440 box: a 4000 by 3000 photo scales
        // by min(0.27, 0.48) = 0.27 to 1080 by 810.
        return Glide.with(LaunchGalleryActivity.this)
                .asBitmap()
                .load(photoUri)
                .fitCenter()
                .submit(1080,
                        1440)
                .get();
    }
}
