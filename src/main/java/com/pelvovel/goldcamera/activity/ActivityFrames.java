/*
 * Shows a gallery photo behind a pager of frames and stickers, lets the user turn a date stamp on
 * or off, and on save composes the framed photo into a 1080x1440 bitmap that is written to the
 * media store. onCreate reads the intent extras, wires the check-in controller and the two view
 * models, and observes their LiveData to keep the current POI, date stamp state, alerts and
 * controls in step. onResume loads the background photo on a single-thread executor and places the
 * date stamp overlay. Saving runs in order: a FrameRenderTask, then the executor, then saveFrame,
 * which captures the zoomed view on the UI thread, merges, crops or rotates, stamps and saves,
 * then returns to the UI thread to record the post and finish. contentWidth and frameTopMargin are
 * set by a post after layout and are read later by positionDateStamp.
 */
package com.pelvovel.goldcamera.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.exif.ExifMetadata;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.render.FrameRenderResult;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.userevent.BackEvent;
import com.pelvovel.cameraplus.sdk.userevent.DateStampEvent;
import com.pelvovel.cameraplus.sdk.userevent.FilterEvent;
import com.pelvovel.cameraplus.sdk.userevent.Screen;
import com.pelvovel.cameraplus.sdk.userevent.StickerPostEvent;
import com.pelvovel.cameraplus.sdk.userevent.TTFilterEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.cameraplus.sdk.userevent.ViewMenuEvent;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.alertbox.AlertBoxController;
import com.pelvovel.goldcamera.alertbox.AlertMonitor;
import com.pelvovel.goldcamera.alertbox.AlertTapHandler;
import com.pelvovel.goldcamera.alertbox.AlertType;
import com.pelvovel.goldcamera.camerautility.MediaSaver;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuCell;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.components.ZoomImageView;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.StickerFramePage;
import com.pelvovel.goldcamera.gallery.GalleryCheckinController;
import com.pelvovel.goldcamera.gallery.GalleryCheckinViewModel;
import com.pelvovel.goldcamera.gallery.GalleryFramePagerViewModel;
import com.pelvovel.goldcamera.location.LocationStatus;
import com.pelvovel.goldcamera.permission.PermissionChangeReporter;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.BitmapUtils;
import com.pelvovel.goldcamera.util.ExifUtil;
import com.pelvovel.goldcamera.util.FileUtils;
import com.pelvovel.goldcamera.util.GeoFilterHelper;
import com.pelvovel.goldcamera.util.ImageAlbumsUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

import timber.log.Timber;

public class ActivityFrames extends AbstractAppPauseActivity {
    /**
     * Read from the "imageURL" extra; Glide loads it as the background, and saveFrame parses it as
     * the URI whose EXIF data is copied to the saved image.
     */
    String imageUrl;
    /**
     * Device rotation at launch, not the photo's shape; it sets the control rotation, the
     * remapping of the zoom scroll, where the date stamp goes and how saved bitmaps are rotated.
     */
    ScreenOrientation orientation;

    private GalleryFramePagerViewModel framePagerViewModel;
    private CameraPlusPlatform platform;
    private UserEventReporter eventReporter;

    private ImageButton stampButton;
    private ImageView dateStampView;
    private String dateStampText;
    /**
     * False until the first non-null selected cell arrives; that first cell is checked against the
     * poiKey extra, and every later selection goes straight to the pager.
     */
    private boolean initialCellSelected;

    /**
     * Whether the photo itself is landscape, read from the "landscape" extra; it is combined with
     * orientation everywhere, so the two flags must not be confused.
     */
    private boolean landscape;
    /**
     * Reset by the current-page observer each time a frame page is shown and flipped by the stamp
     * button; it only takes effect when hasDateTaken is also true.
     */
    private boolean dateStampOn;
    /**
     * Set only in onCreate and only when the current photo has a date taken; it gates the stamp
     * button's enabled state, the stamp events and the stamp rendering on save.
     */
    private boolean hasDateTaken;

    /**
     * Four thirds of the decor view width, computed in a post after layout; it stays zero until
     * then, so positionDateStamp must run after that post.
     */
    private int contentWidth;
    /**
     * Vertical offset that centers a contentWidth-tall area in the decor height; it is passed to
     * the pager and used for date stamp placement.
     */
    private int frameTopMargin;
    private Button cancelButton;
    private Button saveButton;

    private GalleryCheckinController checkinController;
    private LoadingStatus loadingStatus;

    private ZoomImageView rawImageView;
    /**
     * Initial zoom and normalized scroll for the background; loadBackgroundImage uses it once and
     * sets it to null, so a later resume reloads the image without resetting the user's zoom.
     */
    private ZoomState zoomState;

    /**
     * Requests sticky immersive fullscreen with hidden navigation; it is posted by the system UI
     * visibility listener to hide the bars again.
     */
    private final Runnable hideSystemUi = () -> {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    };

    /**
     * Created with the no-argument constructor while the activity is built, so it is bound to the
     * main looper and hideSystemUi runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * One worker thread, so the background load and save work run one at a time in submission
     * order; after onDestroy shuts it down, execute throws RejectedExecutionException.
     */
    private ExecutorService executor;
    private LocationStatus locationStatus;

    /**
     * Observer of the pager's menu visibility: true hides the three buttons and the stamp overlay;
     * false rotates the buttons to the orientation angle, shows them, and leaves the overlay's
     * visibility to updateDateStampButton.
     */
    private void setControlsHidden(boolean hidden) {
        if (hidden) {
            cancelButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            stampButton.setVisibility(View.INVISIBLE);
            dateStampView.setVisibility(View.GONE);
        } else {
            cancelButton.setRotation(orientation.getAngle());
            saveButton.setRotation(orientation.getAngle());
            stampButton.setRotation(orientation.getAngle());
            cancelButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            stampButton.setVisibility(View.VISIBLE);
            updateDateStampButton();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reported after super, which normally finishes the activity, so the event is still sent
        // as the screen closes.
        eventReporter.reportEvent(new BackEvent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frames);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Created before any listener or post can queue work on it.
        executor = Executors.newSingleThreadExecutor();

        imageUrl = getIntent().getStringExtra("imageURL");
        String poiKey = getIntent().getStringExtra("poiKey");
        // Time travel defaults to on when the extra is missing; rotation defaults to 0, which maps
        // to portrait below.
        boolean useTimeTravel = getIntent().getBooleanExtra("useTimeTravel", true);
        landscape = getIntent().getBooleanExtra("landscape", false);
        int rotation = getIntent().getIntExtra("rotation", 0);
        // A rotation of ROTATION_90 means LANDSCAPE and ROTATION_270 means REVERSE_LANDSCAPE. Any
        // other value, including a missing extra, falls back to portrait.
        orientation = rotation == Surface.ROTATION_90 ? ScreenOrientation.LANDSCAPE :
                rotation == Surface.ROTATION_270 ? ScreenOrientation.REVERSE_LANDSCAPE :
                        ScreenOrientation.PORTRAIT;


        stampButton = findViewById(R.id.button_frames_stamp);
        dateStampView = findViewById(R.id.imageview_frames_date_stamp);

        zoomState = new ZoomState();
        // Without a "zoom" extra the image starts unzoomed and centered. With it, scroll values
        // default to the center (0.5) and are remapped from the sender's axes to this screen's
        // axes.
        if (getIntent().hasExtra("zoom")) {
            zoomState.zoom = getIntent().getFloatExtra("zoom", 1f);
            float normalizedScrollX = getIntent().getFloatExtra("scrollX", 0.5f);
            float normalizedScrollY = getIntent().getFloatExtra("scrollY", 0.5f);

            if (orientation == ScreenOrientation.PORTRAIT) {
                zoomState.scrollX = normalizedScrollX;
                zoomState.scrollY = normalizedScrollY;
            } else if (orientation == ScreenOrientation.REVERSE_LANDSCAPE) {
                zoomState.scrollX = normalizedScrollY;
                zoomState.scrollY = 1 - normalizedScrollX;
            } else {
                zoomState.scrollX = 1 - normalizedScrollY;
                zoomState.scrollY = normalizedScrollX;
            }

        } else {
            zoomState.zoom = 1;
            zoomState.scrollX = 0.5f;
            zoomState.scrollY = 0.5f;
        }

        rawImageView = findViewById(R.id.imageViewRaw);
        // Lets the user zoom out below the fitted size, down to three quarters of it.
        rawImageView.setMinZoom(0.75f);

        cancelButton = findViewById(R.id.buttonCancel);
        saveButton = findViewById(R.id.buttonSave);
        cancelButton.setOnClickListener(view -> finish());

        platform = GoldCamera.getInstance().getPlatform();
        eventReporter = platform.getUserEventReporter();
        GalleryCheckinViewModel checkinViewModel = ViewModelProviders.of(this).get(GalleryCheckinViewModel.class);
        framePagerViewModel = ViewModelProviders.of(this).get(GalleryFramePagerViewModel.class);
        framePagerViewModel.setLandscapePhoto(landscape);
        loadingStatus = new LoadingStatus();

        AndroidPermissionChecker permissionChecker = new AndroidPermissionChecker(this);
        AndroidPermissionRequester permissionRequester = new AndroidPermissionRequester(this);
        locationStatus = new LocationStatus(permissionChecker, GoldCamera.getInstance().getLocation());
        AlertMonitor alertMonitor = new AlertMonitor(locationStatus, platform.getNetworkStatus(), loadingStatus.getLoadingState());
        checkinController = new GalleryCheckinController(platform, checkinViewModel, loadingStatus, alertMonitor);

        // Fires on any change of the time-travel flag, whatever its value, and pushes the
        // controller's current space-time location into the pager.
        checkinViewModel.shouldUseTimeTravel().observe(this, shouldUse -> {
            framePagerViewModel.setSpaceTimeLocation(checkinController.getSpaceTimeLocation());
        });
        // Starts the time-travel check-in for the photo chosen in the album helper; the same photo
        // is read again below for the date stamp and in saveFrame.
        checkinController.runTimeTravelCheckin(ImageAlbumsUtils.getInstance().getCurrentImageUri());

        // Only non-null fixes are forwarded, so a lost fix keeps the controller's last location.
        GoldCamera.getInstance().getLocation().observe(this, androidLocation -> {
            if (androidLocation != null) {
                GeoLocation location = new GeoLocation();
                location.setLocation(androidLocation);
                checkinController.updateLocation(location);
            }
        });

        if (useTimeTravel) {
            framePagerViewModel.setSpaceTimeLocation(checkinController.getSpaceTimeLocation());
        }
        checkinViewModel.setUseTimeTravel(useTimeTravel);

        // The stamp text is the month abbreviation, a two-digit day and a four-digit year,
        // upper-cased with US month names; it is rendered to a file once here and again on save.
        if (ImageAlbumsUtils.getInstance().getCurrentImageUri().getDateTaken() != null) {
            hasDateTaken = true;
            dateStampText = new SimpleDateFormat("MMM dd yyyy", Locale.US).format(ImageAlbumsUtils.getInstance().getCurrentImageUri().getDateTaken()).toUpperCase();

            platform.getDateStampRenderer().render(dateStampText, dateStampFile -> {
                dateStampView.setImageURI(Uri.fromFile(dateStampFile));
                // Posted so the overlay has its new measured size before positionDateStamp reads
                // its width and height.
                dateStampView.post(this::positionDateStamp);
            });
        }

        // The first non-null selection looks for the cell whose POI key equals the poiKey extra.
        // If found, that cell is selected instead and this one is ignored. If not, this cell's POI
        // loads. If the cell list is null, the first selection is dropped, but the flag is already
        // set, so later selections load normally.
        checkinViewModel.getSelectedCell().observe(this, cell -> {
            if (cell != null) {
                if (!initialCellSelected) {
                    initialCellSelected = true;
                    List<CheckinMenuCell> cells = checkinViewModel.getCells().getValue();
                    if (cells == null) {
                        return;
                    }
                    int cellIndex = -1;
                    // The loop condition stops at the first matching cell, so a duplicate key
                    // resolves to the lowest index.
                    for (int i = 0; i < cells.size() && cellIndex == -1; i++) {
                        if (poiKey.equals(cells.get(i).getPoi().getKey())) {
                            cellIndex = i;
                        }
                    }
                    if (cellIndex != -1) {
                        // Selecting the matching cell emits a new selection, which takes the else
                        // branch below and loads its POI.
                        checkinViewModel.selectCell(cellIndex, true);
                    } else {
                        loadingStatus.startLoadingTimer(cell.getTitle());
                        framePagerViewModel.setPoi(cell.getPoi());
                    }
                } else {
                    loadingStatus.startLoadingTimer(cell.getTitle());
                    framePagerViewModel.setPoi(cell.getPoi());
                }
            }
        });

        // The menu's visibility drives the controls the other way: a visible menu hides them.
        framePagerViewModel.isMenuVisible().observe(this, this::setControlsHidden);
        // A MENU page only reports a menu view and leaves the stamp state alone. An IMAGE or
        // STICKER page turns the stamp off without time travel, or with time travel turns it on
        // unless the frame already shows a date or time. Any other page type turns it on.
        framePagerViewModel.getCurrentPage().observe(this, page -> {
            if (page != null) {
                if (page.getFrameType() == FramePage.FrameType.MENU) {
                    eventReporter.reportEvent(new ViewMenuEvent(false, true));
                } else {
                    if (page.getFrameType() == FramePage.FrameType.IMAGE || page.getFrameType() == FramePage.FrameType.STICKER) {
                        if (!checkinController.isUsingTimeTravelCheckin()) {
                            dateStampOn = false;
                            eventReporter.reportEvent(new FilterEvent(false, false, true,
                                    page.getFrame().getFrameInfo()));
                        } else {
                            eventReporter.reportEvent(new TTFilterEvent(false, page.getFrame().getFrameInfo()));
                            dateStampOn = !page.getFrame().getFrameProperties().containsDateOrTime();
                        }
                    } else {
                        dateStampOn = true;
                    }

                    updateDateStampButton();
                }
            }
        });

        // Once at least three pages exist, the loading timer stops. A user-chosen selection that
        // has not yet been handled jumps the pager to index 2, and it is marked handled so that
        // happens only once.
        framePagerViewModel.getPages().observe(this, pages -> {
            if (pages != null && pages.size() >= 3) {
                if (checkinViewModel.isUserSelected() && !checkinViewModel.hasSelectionBeenHandled()) {
                    checkinViewModel.setSelectionHandled(true);
                    framePagerViewModel.setCurrentIndex(2);
                }
                loadingStatus.finishLoadingTimer();
            }
        });

        // A second way to stop the loading timer, for when processing ends without three pages
        // having appeared.
        framePagerViewModel.areAllPagesProcessed().observe(this, allPagesProcessed -> {
            if (allPagesProcessed != null && allPagesProcessed) {
                loadingStatus.finishLoadingTimer();
            }
        });

        // The last argument runs as a fallback that turns time travel off.
        AlertTapHandler alertTapHandler = new AlertTapHandler(this, permissionRequester, permissionChecker,
                GoldCamera.getInstance().getLocation(), () -> checkinViewModel.setUseTimeTravel(false));
        AlertBoxController alertBoxController = new AlertBoxController(this, alertMonitor);
        // A null alert still reaches setAlert, which clears any shown alert. A tap on a
        // poor-connection alert first re-sends the current location, or an empty GeoLocation if
        // there is no fix, and then lets the tap handler act.
        alertBoxController.getAlertBox().observe(this, alert -> {
            if (alert != null) {
                alert.setOnTapListener(type -> {
                    if (type == AlertType.PoorInternetConnection) {
                        GeoLocation sessionLocation = new GeoLocation();
                        Location androidLocation = GoldCamera.getInstance().getLocation().getValue();
                        if (androidLocation != null) {
                            sessionLocation.setLocation(androidLocation);
                        }
                        checkinController.updateLocation(sessionLocation);
                    }
                    alertTapHandler.handleAlert(type);
                });
            }
            checkinViewModel.setAlert(alert);
        });

        saveButton.setOnClickListener(view -> onSaveClicked());
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            // True only when both the immersive-sticky and hide-navigation bits are cleared.
            // Removing any pending runnable first keeps at most one hide queued, 10 ms out.
            if ((visibility & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) == 0) {
                // Re-hide the system bars shortly after they become visible
                handler.removeCallbacks(hideSystemUi);
                handler.postDelayed(hideSystemUi, 10);
            }
        });
        stampButton.setOnClickListener(view -> {
            // Toggles even when hasDateTaken is false, but updateDateStampButton then keeps the
            // stamp hidden and the button disabled.
            dateStampOn = !dateStampOn;
            updateDateStampButton();
        });
        // Shows and rotates the controls right away, before any menu visibility is reported.
        setControlsHidden(false);

        // Posted so the decor view has been laid out and has a real size. For example, a 1080x2340
        // decor gives contentWidth 1080*4/3 = 1440 and frameTopMargin (2340-1440)/2 = 450.
        stampButton.post(() -> {
            int width = getWindow().getDecorView().getWidth();
            int height = getWindow().getDecorView().getHeight();
            contentWidth = (int) (width * 4f / 3f);
            frameTopMargin = (height - contentWidth) / 2;
            framePagerViewModel.setOrientation(orientation, width, height);
            framePagerViewModel.setFrameTopMargin(frameTopMargin);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the reporter compare permissions with their state before the pause; the location
        // status is refreshed for the same reason.
        PermissionChangeReporter.onResume(eventReporter, new AndroidPermissionChecker(this), Screen.GALLERY);
        locationStatus.onActivityResume();

        // Queued on the same view after the onCreate post, so contentWidth and frameTopMargin are
        // already set when the date stamp is positioned.
        stampButton.post(() -> {
            loadBackgroundImage();
            positionDateStamp();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued tasks still run, but a save callback arriving later is rejected and caught in
        // onSaveClicked.
        executor.shutdown();
    }

    /**
     * Places the overlay at the bottom-left corner of the photo area with a 16 dp margin. For
     * example, at density 3, contentWidth 1440, frameTopMargin 450 and a 60 px tall overlay, a
     * portrait photo on a portrait device gets y = 450 + 1440 - 60 - 48 = 1782. A landscape photo
     * on a portrait device uses 0.78125 of contentWidth as the bottom edge instead.
     */
    private void positionDateStamp() {
        Point size = new Point();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);

        // The decor height minus the display height; the rotated cases subtract it from y.
        int statusBarHeight = getWindow().getDecorView().getHeight() - size.y;
        float margin = getResources().getDisplayMetrics().density * 16f;
        if (orientation.isPortrait()) {
            dateStampView.setX(margin);
            if (landscape) {
                dateStampView.setY(frameTopMargin + contentWidth * 0.78125f - dateStampView.getHeight() - margin);
            } else {
                dateStampView.setY(frameTopMargin + contentWidth - dateStampView.getHeight() - margin);
            }
        } else {
            if (orientation == ScreenOrientation.LANDSCAPE) {
                // A rotation turns the view about its center, so each rotated case adds half the
                // width and subtracts half the height to move the rotated bounds to the margin.
                dateStampView.setRotation(90);
                dateStampView.setX(margin - dateStampView.getWidth() / 2f + (dateStampView.getHeight() / 2f));
                if (!landscape) {
                    dateStampView.setY(frameTopMargin + margin + dateStampView.getWidth() / 2f - dateStampView.getHeight() / 2f - statusBarHeight + contentWidth * 0.21875f);
                } else {
                    dateStampView.setY(frameTopMargin + margin + dateStampView.getWidth() / 2f - (dateStampView.getHeight() / 2f) - statusBarHeight);
                }
            } else {
                // Reverse landscape rotates the other way and anchors to the right edge of the
                // display, size.x, instead of the left.
                dateStampView.setRotation(270);
                dateStampView.setX(size.x - (dateStampView.getWidth() / 2f) - dateStampView.getHeight() / 2f - margin);
                if (landscape) {
                    dateStampView.setY(frameTopMargin + contentWidth - dateStampView.getWidth() / 2f - dateStampView.getHeight() / 2f - margin - statusBarHeight);
                } else {
                    dateStampView.setY(frameTopMargin + contentWidth * 0.78125f - dateStampView.getWidth() / 2f - dateStampView.getHeight() / 2f - margin - statusBarHeight);
                }
            }
        }

        // Asks for a new layout pass after the overlay is moved.
        dateStampView.requestLayout();
    }

    /**
     * Takes the pending zoom state once and clears it, so only the first load after onCreate
     * restores the zoom from the intent. The Glide future blocks on the executor thread; the
     * bitmap, scale type and zoom are applied on the UI thread.
     */
    private void loadBackgroundImage() {
        final ZoomState state = zoomState;
        zoomState = null;
        executor.execute(() -> {
            try {
                RotateBitmapTransformation transformation = new RotateBitmapTransformation(this);
                RequestBuilder<Bitmap> request = Glide.with(this).asBitmap().load(imageUrl)
                        .transform(transformation);

                Bitmap bitmap = request.submit(1080, 1440).get();
                rawImageView.post(() -> {
                    rawImageView.setImageBitmap(bitmap);
                    // CENTER_CROP when the photo's shape matches the device orientation, that is a
                    // landscape photo on a landscape device or a portrait photo on a portrait
                    // device; otherwise FIT_CENTER shows the whole photo.
                    if (landscape ? !orientation.isPortrait() : orientation.isPortrait()) {
                        rawImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        rawImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }

                    if (state != null) {
                        // Posted again so the zoom is applied after the new bitmap and scale type
                        // have been taken into account.
                        rawImageView.post(() -> rawImageView.setZoom(state.zoom, state.scrollX, state.scrollY));
                    }
                });
            } catch (InterruptedException | ExecutionException e) {
                // A failed load is only logged; the view stays empty and the zoom state is already
                // gone.
                Timber.e(e);
            }
        });
    }

    /**
     * Without a current IMAGE or STICKER page, the screen closes without saving. Otherwise it
     * reports the filter and date stamp events, then queues a frame render whose callback passes
     * the work to the executor.
     */
    private void onSaveClicked() {
        FramePage page = framePagerViewModel.getCurrentPage().getValue();
        if (page == null || (page.getFrameType() != FramePage.FrameType.IMAGE && page.getFrameType() != FramePage.FrameType.STICKER)) {
            finish();
            return;
        }

        if (checkinController.isUsingTimeTravelCheckin()) {
            eventReporter.reportEvent(new TTFilterEvent(true, page.getFrame().getFrameInfo()));
        } else {
            eventReporter.reportEvent(new FilterEvent(true, false, true,
                    page.getFrame().getFrameInfo()));
        }

        // The stamp event is sent only for photos with a date taken and records both the user's
        // choice and whether the frame already shows a date.
        if (hasDateTaken) {
            if (dateStampOn) {
                eventReporter.reportEvent(new DateStampEvent(true,
                        page.getFrame().getFrameProperties().containsDateOrTime()));
            } else {
                eventReporter.reportEvent(new DateStampEvent(false,
                        page.getFrame().getFrameProperties().containsDateOrTime()));
            }
        }

        FrameRenderTask renderTask = new FrameRenderTask(page.getFrame(), orientation, true,
                false, landscape, result -> {
            try {
                executor.execute(() -> {
                    if (hasDateTaken && dateStampOn) {
                        // The stamp is rendered again to a file here, and saveFrame runs inside
                        // its callback with that file; with no stamp, null is passed and nothing
                        // is drawn.
                        platform.getDateStampRenderer().render(dateStampText, dateStampFile -> saveFrame(page, result, dateStampFile));
                    } else {
                        saveFrame(page, result, null);
                    }
                });
            } catch (RejectedExecutionException e) {
                // The screen was closed before the frame finished rendering, so nothing is saved.
                Timber.w(e);
            }
        });
        // Rendering starts only once the task is queued here; the callback above runs when the
        // result is ready.
        platform.getFrameRenderer().add(renderTask);
    }

    /**
     * Runs on the executor thread and blocks on UI-thread and Glide futures. The zoomed view is
     * captured as shown on screen and centered on a 1080x1440 canvas; for example, a 1080x2340
     * capture is drawn at y = (1440-2340)/2 = -450, trimming equal bands from the top and bottom.
     */
    private void saveFrame(FramePage page, FrameRenderResult result, File dateStamp) {
        try {
            FutureTask<Bitmap> capture = new FutureTask<>(() -> {
                rawImageView.setDrawingCacheEnabled(true);
                rawImageView.buildDrawingCache(true);
                return Bitmap.createBitmap(rawImageView.getDrawingCache(true));
            });
            // Drawing-cache access must happen on the UI thread, so the capture runs there and
            // this thread waits on get.
            runOnUiThread(capture);
            Bitmap srcImage = capture.get();
            final int[] bitmapRect = {1080, 1440};
            Bitmap resized = Bitmap.createBitmap(bitmapRect[0], bitmapRect[1], srcImage.getConfig());
            Canvas canvas = new Canvas(resized);
            canvas.drawBitmap(srcImage,
                    (bitmapRect[0] - srcImage.getWidth()) / 2f,
                    (bitmapRect[1] - srcImage.getHeight()) / 2f, null);
            // The title is Camera_ followed by the current local time as yyyyMMdd_HHmmss.
            String title = String.format("Camera_%s", new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.getDefault()).format(new Date()));
            MediaSaver mediaSaver = new MediaSaver(getContentResolver());

            GeoLocation geoLocation = new GeoLocation();
            ImageAlbumsUtils.GalleryPhoto photo = ImageAlbumsUtils.getInstance().getCurrentImageUri();
            ExifInterface exif = ImageAlbumsUtils.getInstance().getExifInterface(photo);
            ExifMetadata metadata = null;
            // EXIF latitude and longitude are used first. City, state and country come from
            // metadata stored in the user comment, and only when coordinates exist. Without EXIF
            // coordinates, the album entry's own latitude and longitude are used.
            if (exif != null) {
                metadata = ExifMetadata.deserialize(exif.getAttribute(ExifInterface.TAG_USER_COMMENT));
                double[] latitudeAndLongitude = exif.getLatLong();
                if (latitudeAndLongitude != null) {
                    geoLocation.setLatitude(latitudeAndLongitude[0]);
                    geoLocation.setLongitude(latitudeAndLongitude[1]);
                    if (metadata != null) {
                        geoLocation.setCity(metadata.getCity());
                        geoLocation.setState(metadata.getState());
                        geoLocation.setCountry(metadata.getCountry());
                    }
                }
            }
            if (!geoLocation.isLocationSet()) {
                geoLocation.setLatitude(photo.getLatitude());
                geoLocation.setLongitude(photo.getLongitude());
            }
            // Frame EXIF is written after copying only when the source carried no such metadata,
            // so an already-tagged photo keeps its tags.
            boolean isApplyExif = metadata == null;
            Uri originalUri = Uri.parse(imageUrl);
            long dateTaken = photo.getDateTaken().getTime();
            if (page.getFrameType() == FramePage.FrameType.IMAGE) {
                // Blocks until the rendered frame image is loaded at 1080x1440; it is then merged
                // with the captured photo.
                Bitmap background = Glide.with(this).asBitmap().load(result.getFilterPath()).into(1080, 1440).get();
                Bitmap src = GeoFilterHelper.mergeImageAndTemplate(resized, background);
                Bitmap finalSrc;
                if (orientation.isPortrait()) {
                    if (landscape) {
                        // A landscape photo on a portrait device is cropped to a centered 4:3
                        // band. For width 1080 that gives h = 810, starting at y = (1440-810)/2 =
                        // 315.
                        int h = src.getWidth() * 3 / 4;
                        finalSrc = Bitmap.createBitmap(src, 0, (src.getHeight() - h) / 2, src.getWidth(), h);
                    } else {
                        finalSrc = src;
                    }
                } else {
                    // On a landscape device the band is cut and then rotated by the negative
                    // orientation angle. A portrait photo uses the same 810-row band from y 315, a
                    // landscape photo uses all 1440 rows, and a quarter-turn swaps the output
                    // width and height.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-orientation.getAngle());
                    int yOffset = landscape ? 0 : 315;
                    int ySrc = landscape ? 1440 : 810;
                    finalSrc = Bitmap.createBitmap(src, 0, yOffset, 1080, ySrc, matrix, false);
                }

                // The stamp is drawn at the bottom-left of the final bitmap. Its margin is 16 dp
                // converted with the screen density, and a file that fails to decode is skipped.
                if (dateStamp != null) {
                    Bitmap dateStampImage = BitmapFactory.decodeFile(dateStamp.getAbsolutePath());
                    if (dateStampImage != null) {
                        Canvas finalSrcCanvas = new Canvas(finalSrc);
                        float marginBottom = getResources().getDisplayMetrics().density * 16f;
                        finalSrcCanvas.drawBitmap(dateStampImage, marginBottom, (finalSrc.getHeight() - dateStampImage.getHeight()) - marginBottom, null);
                    }
                }
                // The save callback switches to the UI thread. With a URI, it copies EXIF from the
                // original, adds the post and may add the photo to the album list; finish runs
                // whatever the result.
                mediaSaver.addImage(BitmapUtils.getByteDataFromBitmap(finalSrc), title,
                        dateTaken, System.currentTimeMillis(), geoLocation.getLocation(),
                        "Created by Camera+",
                        finalSrc.getWidth(), finalSrc.getHeight(), 0,
                        savedPostUri -> runOnUiThread(() -> {
                            //Do post save actions on UI thread (e.g. show a toast)
                            Toast.makeText(this, "Photo saved to gallery", Toast.LENGTH_SHORT).show();
                            if (savedPostUri != null) {
                                ExifUtil.copyExifData(originalUri, savedPostUri, ActivityFrames.this);
                                if (isApplyExif) {
                                    ExifUtil.applyExifToPhoto(savedPostUri, page.getFrame().getFrameInfo(), geoLocation, ActivityFrames.this);
                                }
                                platform.getPostRepository().addNewPost(savedPostUri.toString(),
                                        page.getFrame().getFrameInfo(),
                                        0, false, true, checkinController.isShowingTimeTravel());
                                // The new photo goes to the front of the in-memory album list only
                                // when no bucket is selected or the bucket is named camera,
                                // ignoring case; the current photo is then cleared.
                                if (ImageAlbumsUtils.getInstance().getCurrentBucketName() == null
                                        || ImageAlbumsUtils.getInstance().getCurrentBucketName().equalsIgnoreCase("camera")) {
                                    ImageAlbumsUtils.GalleryPhoto photoToAdd = new ImageAlbumsUtils.GalleryPhoto();
                                    photoToAdd.setUri(savedPostUri.toString());
                                    photoToAdd.setDescription("Created by Camera+");
                                    photoToAdd.setMediaType(ImageAlbumsUtils.MediaType.PHOTO);
                                    photoToAdd.setDateTaken(photo.getDateTaken());
                                    photoToAdd.setLongitude(geoLocation.getLongitude());
                                    photoToAdd.setLatitude(geoLocation.getLatitude());
                                    photoToAdd.setRealPath(FileUtils.getRealPathFromUri(savedPostUri, ActivityFrames.this));
                                    ImageAlbumsUtils.getInstance().getListImages().add(0, photoToAdd);
                                    ImageAlbumsUtils.getInstance().setCurrentImageUri(null);
                                }
                            }
                            finish();
                        }));
            } else if (page.getFrameType() == FramePage.FrameType.STICKER) {
                // Stickers merge a frame background only when the render produced one, then
                // overlay the sticker at the page's position.
                Bitmap src = resized;
                if (result.getFilterPath() != null) {
                    Bitmap background = Glide.with(this).asBitmap().load(result.getFilterPath()).into(1080, 1440).get();
                    src = GeoFilterHelper.mergeImageAndTemplate(resized, background);
                }

                Bitmap sticker = BitmapFactory.decodeFile(result.getStickerPath());
                StickerFramePage stickerFramePage = (StickerFramePage) page;
                Bitmap finalSrc = GeoFilterHelper.mergeImageAndSticker(src, sticker,
                        stickerFramePage, 0);
                // Uses the same crop and rotation rules as the image branch; a portrait photo on a
                // portrait device is left uncropped.
                if (orientation.isPortrait()) {
                    if (landscape) {
                        int h = finalSrc.getWidth() * 3 / 4;
                        finalSrc = Bitmap.createBitmap(finalSrc, 0,
                                (finalSrc.getHeight() - h) / 2,
                                finalSrc.getWidth(), h);
                    }
                } else {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-orientation.getAngle());
                    int yOffset = landscape ? 0 : 315;
                    int ySrc = landscape ? 1440 : 810;
                    finalSrc = Bitmap.createBitmap(finalSrc, 0, yOffset,
                            1080, ySrc, matrix, false);
                }

                if (dateStamp != null) {
                    Bitmap dateStampImage = BitmapFactory.decodeFile(dateStamp.getAbsolutePath());
                    if (dateStampImage != null) {
                        Canvas finalSrcCanvas = new Canvas(finalSrc);
                        float marginBottom = getResources().getDisplayMetrics().density * 16f;
                        finalSrcCanvas.drawBitmap(dateStampImage, marginBottom, (finalSrc.getHeight() - dateStampImage.getHeight()) - marginBottom, null);
                    }
                }

                mediaSaver.addImage(BitmapUtils.getByteDataFromBitmap(finalSrc),
                        title, dateTaken, System.currentTimeMillis(),
                        geoLocation.getLocation(),
                        "Created by Camera+",
                        finalSrc.getWidth(), finalSrc.getHeight(), 0,
                        savedPostUri -> runOnUiThread(() -> {
                            //Do post save actions on UI thread (e.g. show a toast)
                            Toast.makeText(this, "Photo saved to gallery", Toast.LENGTH_SHORT).show();

                            StickerFramePage stickerPage = (StickerFramePage) page;
                            if (savedPostUri != null) {
                                ExifUtil.copyExifData(originalUri, savedPostUri, ActivityFrames.this);
                                if (isApplyExif) {
                                    ExifUtil.applyExifToPhoto(savedPostUri, page.getFrame().getFrameInfo(), geoLocation, ActivityFrames.this);
                                }
                                platform.getPostRepository().addNewPost(savedPostUri.toString(),
                                        page.getFrame().getFrameInfo(),
                                        0, false, true, checkinController.isShowingTimeTravel());
                                // Also reports the sticker's position on the page together with
                                // the 1080x1440 canvas size it was placed on.
                                eventReporter.reportEvent(new StickerPostEvent(savedPostUri.toString(),
                                        stickerPage.getX(), stickerPage.getY(),
                                        1080,
                                        1440));
                                if (ImageAlbumsUtils.getInstance().getCurrentBucketName() == null
                                        || ImageAlbumsUtils.getInstance().getCurrentBucketName().equalsIgnoreCase("camera")) {
                                    ImageAlbumsUtils.GalleryPhoto photoToAdd = new ImageAlbumsUtils.GalleryPhoto();
                                    photoToAdd.setUri(savedPostUri.toString());
                                    photoToAdd.setDescription("Created by Camera+");
                                    photoToAdd.setMediaType(ImageAlbumsUtils.MediaType.PHOTO);
                                    photoToAdd.setDateTaken(photo.getDateTaken());
                                    photoToAdd.setLongitude(geoLocation.getLongitude());
                                    photoToAdd.setLatitude(geoLocation.getLatitude());
                                    photoToAdd.setRealPath(FileUtils.getRealPathFromUri(savedPostUri, ActivityFrames.this));
                                    ImageAlbumsUtils.getInstance().getListImages().add(0, photoToAdd);
                                    ImageAlbumsUtils.getInstance().setCurrentImageUri(null);
                                }
                            }
                            finish();
                        }));
            }
        } catch (InterruptedException | ExecutionException e) {
            // On failure nothing is saved, a toast is shown and the screen stays open.
            e.printStackTrace();
            runOnUiThread(() -> Toast.makeText(this, "Photo could not be saved", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * On shows the selected icon and the overlay. Off shows the plain icon, hides the overlay and
     * sets the button enabled to hasDateTaken. Since that flag never changes after onCreate,
     * photos without a date taken keep a disabled button.
     */
    private void updateDateStampButton() {
        if (hasDateTaken && dateStampOn) {
            stampButton.setImageResource(R.drawable.ic_date_stamp_selected);
            dateStampView.setVisibility(View.VISIBLE);
        } else {
            stampButton.setImageResource(R.drawable.ic_date_stamp);
            stampButton.setEnabled(hasDateTaken);
            dateStampView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Hide the status bar.

            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }


    /**
     * Holds the zoom factor and the normalized scroll, where 0.5 is centered, until
     * loadBackgroundImage passes them to setZoom.
     */
    private class ZoomState {
        private float zoom;
        private float scrollX;
        private float scrollY;
    }
}
