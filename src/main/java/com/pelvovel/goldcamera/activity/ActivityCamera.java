/*
 * Runs the camera screen. It connects the top bar, bottom bar, frame pager, check-in menu and
 * onboarding view models to a PreviewController that switches between photo, video and AR preview.
 * A shutter press goes through onClick to a photo capture, with an optional countdown first, or to
 * a video start or stop. Captured bytes are either saved as they are on a single-thread executor
 * or combined with the current frame through a FrameRenderTask, then saved and posted. Each
 * location update issues a check-in request, and handleCheckin applies a result only when it
 * belongs to the latest request or that request is still pending. Fields such as recordState,
 * photoMode, arMode and frontFacing are read by many observers and callbacks, and onCreate must
 * keep its setup order because later steps use fields that earlier steps assign.
 */
package com.pelvovel.goldcamera.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Size;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.pelvovel.cameraplus.sdk.appstate.UpdateViewModel;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.CheckinController;
import com.pelvovel.cameraplus.sdk.checkin.CheckinRequest;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.cameraplus.sdk.platform.CameraPlusPlatform;
import com.pelvovel.cameraplus.sdk.render.FrameRenderTask;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.userevent.BackEvent;
import com.pelvovel.cameraplus.sdk.userevent.CameraButton;
import com.pelvovel.cameraplus.sdk.userevent.CameraEvent;
import com.pelvovel.cameraplus.sdk.userevent.FilterEvent;
import com.pelvovel.cameraplus.sdk.userevent.LaunchEvent;
import com.pelvovel.cameraplus.sdk.userevent.PermissionSessionEvent;
import com.pelvovel.cameraplus.sdk.userevent.RecordingEvent;
import com.pelvovel.cameraplus.sdk.userevent.Screen;
import com.pelvovel.cameraplus.sdk.userevent.SelectButtonEvent;
import com.pelvovel.cameraplus.sdk.userevent.StickerMoveEvent;
import com.pelvovel.cameraplus.sdk.userevent.StickerPostEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.cameraplus.sdk.userevent.ViewMenuEvent;
import com.pelvovel.cameraplus.sdk.util.QuickDialog;
import com.pelvovel.goldcamera.AppState;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.alertbox.AlertBoxController;
import com.pelvovel.goldcamera.alertbox.AlertMonitor;
import com.pelvovel.goldcamera.alertbox.AlertTapHandler;
import com.pelvovel.goldcamera.alertbox.AlertType;
import com.pelvovel.goldcamera.ar.ARController;
import com.pelvovel.goldcamera.ar.MainActivity;
import com.pelvovel.goldcamera.camera.AutoFitSurfaceView;
import com.pelvovel.goldcamera.camera.CaptureRequest;
import com.pelvovel.goldcamera.camera.FlashState;
import com.pelvovel.goldcamera.camera.OnCameraButtonListener;
import com.pelvovel.goldcamera.camera.preview.PreviewConfig;
import com.pelvovel.goldcamera.camera.preview.PreviewController;
import com.pelvovel.goldcamera.camera.preview.PreviewMode;
import com.pelvovel.goldcamera.camera2.cameraview.FocusController;
import com.pelvovel.goldcamera.camera2.cameraview.ZoomController;
import com.pelvovel.goldcamera.camerabottombar.BottomBarFragment;
import com.pelvovel.goldcamera.camerabottombar.BottomBarViewModel;
import com.pelvovel.goldcamera.cameratopbar.FlashController;
import com.pelvovel.goldcamera.cameratopbar.HdrController;
import com.pelvovel.goldcamera.cameratopbar.TimerController;
import com.pelvovel.goldcamera.cameratopbar.TopBarFragment;
import com.pelvovel.goldcamera.cameratopbar.TopBarViewModel;
import com.pelvovel.goldcamera.camerautility.MediaSaver;
import com.pelvovel.goldcamera.checkinmenu.CheckinMenuViewModel;
import com.pelvovel.goldcamera.common.LoadingStatus;
import com.pelvovel.goldcamera.common.OrientationListener;
import com.pelvovel.goldcamera.common.RecordState;
import com.pelvovel.goldcamera.components.DrawingView;
import com.pelvovel.goldcamera.framepager.FramePage;
import com.pelvovel.goldcamera.framepager.FramePagerFragment;
import com.pelvovel.goldcamera.framepager.FramePagerViewModel;
import com.pelvovel.goldcamera.framepager.StickerFramePage;
import com.pelvovel.goldcamera.hint.HintController;
import com.pelvovel.goldcamera.location.LocationStatus;
import com.pelvovel.goldcamera.onboarding.OnboardingFragment;
import com.pelvovel.goldcamera.onboarding.OnboardingViewModel;
import com.pelvovel.goldcamera.permission.PermissionChangeReporter;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.ContentUtil;
import com.pelvovel.goldcamera.util.GeoFilterHelper;
import com.pelvovel.goldcamera.util.LastCapturedImageAsync;
import com.pelvovel.goldcamera.util.PermissionHelper;
import com.pelvovel.goldcamera.watermark.WatermarkMerger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class ActivityCamera extends AbstractAppPauseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, OnCameraButtonListener{
    /**
     * Enabled in onResume only when it can detect orientation, and disabled in onPause; its
     * LiveData feeds screenOrientation.
     */
    private OrientationListener orientationListener;
    /**
     * Last orientation reported by orientationListener. The observer assigns it before its null
     * check, so it can hold null. Capture requests, recording and timer placement read it.
     */
    private ScreenOrientation screenOrientation;
    /**
     * Single-thread executor created in onCreate. Raw photo saves and video frame-render
     * submissions run on it one at a time, in the order they were queued.
     */
    private ExecutorService ioExecutor;
    /**
     * Display size in pixels, read once in onCreate; used for timer placement and for the
     * orientation layouts of the menu and frame pager.
     */
    private Point screenSize;
    private AppState appState;
    private UserRepository userRepository;
    private HintController hintController;
    private CheckinMenuViewModel checkinMenuViewModel;
    private TopBarFragment topBarFragment;
    private BottomBarFragment bottomBarFragment;
    private TopBarViewModel topBarViewModel;
    /**
     * Flash choice for each lens, recorded by observeFlashState and restored by onDeviceChange
     * after a lens switch. It starts as AUTO for the rear lens and OFF for the front lens.
     */
    private FlashController.State rearFlashState;
    private FlashController.State frontFlashState;
    private BottomBarViewModel bottomBarViewModel;
    private OnboardingViewModel onboardingViewModel;
    /**
     * Latest check-in request. handleCheckin compares incoming results against it to decide
     * whether a result is stale.
     */
    private CheckinRequest checkinRequest;
    /**
     * Becomes true once the first check-in result is applied; the pages observer needs it before
     * calling hintController.onFirstFilterLoad.
     */
    private boolean firstCheckinDone;
    private FrameLayout cameraPreviewLayout;
    private AutoFitSurfaceView previewSurfaceView;
    private DrawingView drawingView;
    private PreviewController previewController;
    private FocusController focusController;
    /**
     * Starts true in onCreate and mirrors the bottom bar photo/video toggle. It decides what the
     * ACTION button does and which preview mode to use when AR is off.
     */
    private boolean photoMode;
    /**
     * Current lens. toggleCamera flips it, and entering AR forces it to true.
     */
    private boolean frontFacing;
    /**
     * Set when an AR page becomes current. Cleared when an image or sticker page is chosen, or
     * when switching into AR fails.
     */
    private boolean arMode;
    private ARController arController;
    private ZoomController zoomController;
    private TextSwitcher timerSwitcher;
    private FramePagerViewModel framePagerViewModel;
    private CameraPlusPlatform platform;
    private LoadingStatus loadingStatus;
    /**
     * Moves IDLE, STARTING, RECORDING, STOPPING and back to IDLE. After onCreate it changes only
     * through setRecordState, which keeps both bars in step.
     */
    private RecordState recordState;
    private LocationStatus locationStatus;

    private UserEventReporter eventReporter;
    /**
     * Shown while a capture or a recording start or stop is in progress, so touches cannot start a
     * second one. Every completion and failure path hides it again.
     */
    private View recordingBlockingView;
    /**
     * Output file of the current recording. stopVideoRecording copies it to a local and then
     * clears it.
     */
    private File videoFile;
    /**
     * Frame page whose overlay was burned into the current recording. It is set only when an
     * overlay file was produced, and it is read and cleared when recording stops.
     */
    private FramePage videoFramePage;

    /**
     * Set when audio permission is granted while the activity is not resumed. onResume clears it
     * and starts recording.
     */
    private boolean pendingAudioStart;
    private View checkinMenuDismissView;
    private TextView videoTimerView;
    private Handler timerHandler;
    private Runnable timerRunnable;
    /**
     * Uptime in milliseconds at which recording started; timerRunnable subtracts it from the
     * current uptime.
     */
    private long recordStartTime;


    /**
     * Treats any HDR state other than OFF as on. The new config is copied from the current one, so
     * flash, zoom, lens and the other settings carry over.
     */
    private void observeHdrState() {
        topBarViewModel.getHdrState().observe(this, state -> {
            boolean hdrOn = state != HdrController.State.OFF;
            PreviewConfig config = new PreviewConfig.Builder(previewController.getPreviewConfig())
                    .setEnableHdr(hdrOn).build();
            previewController.updatePreview(config, newConfig -> {});
        });
    }

    /**
     * The dialog lists modes by position. The chosen position is turned back into the mode id with
     * keyAt, so the ids do not have to be contiguous. For example, with keys 0 and 5, tapping the
     * second item sets mode 5.
     */
    private void setupModeButton() {
        topBarFragment.getModeButton().setOnClickListener(view -> {
            eventReporter.reportEvent(new SelectButtonEvent(CameraButton.MODE));

            SparseArray<String> modes = previewController.getModes();

            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCamera.this);
            builder.setTitle("Camera Modes");

            CharSequence[] items = new CharSequence[modes.size()];
            for (int i = 0; i < modes.size(); i++) {
                items[i] = modes.valueAt(i);
            }
            builder.setItems(items, (dialog, modeIndex) -> {
                PreviewConfig config = new PreviewConfig.Builder(previewController.getPreviewConfig())
                        .setMode(modes.keyAt(modeIndex)).build();
                previewController.updatePreview(config, newConfig -> {});
            });

            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    /**
     * Makes the timer visible and records the start time, then posts timerRunnable with no delay.
     * The runnable keeps reposting itself while recordState is RECORDING.
     */
    private void startVideoTimer() {
        videoTimerView.setVisibility(View.VISIBLE);
        recordStartTime = SystemClock.uptimeMillis();
        timerHandler.postDelayed(timerRunnable, 0);
    }

    /**
     * Shown after the audio permission is denied. The Settings button opens this package's app
     * details screen through a package: URI, and Cancel only closes the dialog.
     */
    private void showAudioPermissionDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage("To use video, the app needs to access your video camera. Do you want to enable video?");
        builder.setPositiveButton("Settings", (dialog, which) -> {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            android.net.Uri uri = android.net.Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });
        builder.show();
    }

    /**
     * Reports the VIDEO button and then returns at once if PermissionHelper says audio is not
     * granted. In that case recording can start later from onRequestPermissionsResult when
     * REQUEST_AUDIO is granted.
     */
    private void onVideoButtonClicked() {
        eventReporter.reportEvent(new SelectButtonEvent(CameraButton.VIDEO));
        if (!PermissionHelper.checkAudioPermission(this)) {
            return;
        }
        startVideoRecording();
    }

    /**
     * Shows the blocking view before anything else so no second capture can begin. Image and
     * sticker pages report a FilterEvent with the frame info, and other pages report a plain
     * CameraEvent. A timer state that is null or lasts 0 captures at once; for example, a duration
     * of 3 runs a 3-second countdown first.
     */
    private void captureWithTimer() {
        recordingBlockingView.setVisibility(View.VISIBLE);
        FramePage currentPage = framePagerViewModel.getCurrentPage().getValue();
        if (currentPage != null && (currentPage.getFrameType() == FramePage.FrameType.IMAGE || currentPage.getFrameType() == FramePage.FrameType.STICKER)) {
            eventReporter.reportEvent(new FilterEvent(
                    true, true, true,
                    currentPage.getFrame().getFrameInfo()));
        } else {
            eventReporter.reportEvent(new CameraEvent());
        }
        int timerDuration = 0;
        if(topBarViewModel.getTimerState().getValue()!=null) {
            timerDuration = topBarViewModel.getTimerState().getValue().getDuration();
        }
        if (timerDuration > 0) {
            startCountdown(timerDuration);
        } else {
            capturePhoto();
        }
    }

    /**
     * Always blocks touches and hides the timer. The stop itself happens only from RECORDING, so a
     * second call during STARTING or STOPPING does not issue another stop.
     */
    private void stopRecordingUi() {
        recordingBlockingView.setVisibility(View.VISIBLE);
        videoTimerView.setVisibility(View.INVISIBLE);
        if (recordState == RecordState.RECORDING) {
            setRecordState(RecordState.STOPPING);
            stopVideoRecording();
        }
    }

    /**
     * Resets zoom before flipping the lens. The rebuilt config keeps the other settings, and
     * onDeviceChange then restores the flash state remembered for the new lens.
     */
    private void toggleCamera() {
        zoomController.resetZoomLevel();
        frontFacing = !frontFacing;
        PreviewConfig newConfig = new PreviewConfig.Builder(previewController.getPreviewConfig())
                .setFrontFacing(frontFacing).build();
        previewController.updatePreview(newConfig, this::onDeviceChange);
    }

    /**
     * The CaptureRequest records orientation, geolocation, current page, lens and AR mode at the
     * moment of the press, so later UI changes do not alter how this photo is saved. The shutter
     * animation is sent to the UI thread because the capture callback is not assumed to run there.
     */
    private void capturePhoto() {
        final CaptureRequest captureRequest = new CaptureRequest(screenOrientation,
                userRepository.getUser().getGeoLocation(), framePagerViewModel.getCurrentPage().getValue(), frontFacing, arMode);
        previewController.capturePhoto(photo -> {
            runOnUiThread(() -> {
                Animation fadeOut = AnimationUtils.loadAnimation(ActivityCamera.this, R.anim.camera_shutter);
                previewSurfaceView.startAnimation(fadeOut);
            });
            // Type 0 selects the shutter click sound.
            shootSound(0);
            savePhoto(captureRequest, photo);
        });
    }

    /**
     * Bars are shown only when neither the check-in menu nor the frame pager menu is open. Both
     * LiveData values must be non-null here because they are unboxed.
     */
    private void updateBarVisibility() {
        boolean showBars = !checkinMenuViewModel.isMenuVisible().getValue()
                && !framePagerViewModel.isMenuVisible().getValue();

        topBarViewModel.setBarVisible(showBars);
        bottomBarViewModel.setBarVisible(showBars);
    }

    /**
     * Observers are removed once a request is complete, even if its result is null. Null results
     * change nothing else.
     */
    private void handleCheckin(@Nullable Checkin result, CheckinRequest request) {
        if (request.isComplete()) {
            request.getCheckin().removeObservers(this);
        }
        if (result == null) {
            return;
        }
        // Apply the result if it belongs to the current request
        // or the current request has not completed yet.
        loadingStatus.finishLoadingTimer();
        // A stale result, one from an older request, is still applied while the current request
        // has not completed, so the menu shows something during the wait. Once the current request
        // completes, older results are dropped. The loading timer is finished for any non-null
        // result, stale or not.
        boolean isCurrentRequest = request == checkinRequest;
        if (isCurrentRequest || !checkinRequest.isComplete()) {
            // Flips once and stays true for the life of the activity.
            if (!firstCheckinDone) {
                firstCheckinDone = true;
            }
            // A request made with a real location uses the three-argument updateCheckin overload.
            // The first request, made with an empty GeoLocation, uses the two-argument one.
            if (request.getGeoLocation().isLocationSet()) {
                checkinMenuViewModel.updateCheckin(result, true, false);
            } else {
                checkinMenuViewModel.updateCheckin(result, true);
            }
        }
    }

    /**
     * The only path that keeps the field and both bar view models in agreement.
     */
    private void setRecordState(RecordState state) {
        recordState = state;
        bottomBarViewModel.setRecordState(state);
        topBarViewModel.setRecordState(state);
    }

    /**
     * On success, flash visibility and the flash state saved for the current lens are pushed to
     * the top bar on the UI thread. On failure, a dialog that cannot be cancelled ends the
     * activity when dismissed.
     */
    private void onDeviceChange(boolean cameraInitialized) {
        Timber.d("onDeviceChange %s", cameraInitialized);
        if (cameraInitialized) {
            // Update UI to show current camera settings
            runOnUiThread(() -> {
                topBarViewModel.setFlashVisible(previewController.isFlashAvailable());
                if (frontFacing) {
                    topBarViewModel.setFlashState(frontFlashState, false);
                } else {
                    topBarViewModel.setFlashState(rearFlashState, false);
                }
            });
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Alert")
                    .setMessage("Camera is not accessible. " +
                            "It may be in use by another app. " +
                            "Please close that app and try again.")
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialogInterface, i) -> finish())
                    .create().show();
        }
    }

    /**
     * The name is built from local time down to the second, in year-month-day underscore
     * hour-minute-second form, inside DCIM/Camera, which is created if missing. Only mediaType 1
     * returns a file (an .mp4); any other value returns null.
     */
    private File createVideoFile(int mediaType) {
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        mediaStorageDir.mkdirs();

        if (mediaType == 1) {
            return new File(mediaStorageDir, "Camera_"+timeStamp+".mp4");
        } else {
            return null;
        }
    }

    /**
     * Runs for (duration + 0.5) seconds with a tick each second. For example, 3 becomes 3500 ms,
     * so the first tick sees about 3500 and shows 3 rather than 2 after integer division. onFinish
     * clears and hides the switcher before capturing.
     */
    private void startCountdown(int timerDuration) {
        CountDownTimer countDownTimer = new CountDownTimer((int) ((timerDuration+.5)*1000), 1000) {

            public void onTick(long millisUntilFinished) {
                timerSwitcher.setVisibility(View.VISIBLE);
                timerSwitcher.setText(millisUntilFinished / 1000 + "");
            }

            public void onFinish() {
                timerSwitcher.setText("");
                timerSwitcher.setVisibility(View.GONE);
                capturePhoto();
            }
        };
        countDownTimer.start();
    }

    /**
     * A null photo only unblocks the UI. With no page, or a page that is not IMAGE or STICKER, the
     * raw bytes are saved on ioExecutor, through saveARPhoto when the request was taken in AR
     * mode. Otherwise the frame is rendered first and combined with the photo.
     */
    private void savePhoto(CaptureRequest captureRequest, byte[] photo) {
        if (photo == null) {
            recordingBlockingView.setVisibility(View.GONE);
            return;
        }

        FramePage framePage = captureRequest.getFramePage();
        if (framePage == null
                || (framePage.getFrameType() != FramePage.FrameType.IMAGE
                && framePage.getFrameType() != FramePage.FrameType.STICKER)) {
            // Save raw image in background thread, since this can be slow
            ioExecutor.execute(() -> {
                if (captureRequest.isArMode()) {
                    ContentUtil.saveARPhoto(ActivityCamera.this, photo, captureRequest);
                } else {
                    ContentUtil.savePhoto(ActivityCamera.this, photo, null, captureRequest);
                }
                // UI updates must be on UI thread
                runOnUiThread(() -> {
                    recordingBlockingView.setVisibility(View.GONE);
                    refreshGalleryButton();
                });
            });
            return;
        }
        // Render filter and save image
        FrameRenderTask frameRenderTask = new FrameRenderTask(
                framePage.getFrame(),
                captureRequest.getScreenOrientation(), true, false,
                frameRenderResult -> {
                    // Holds the overlay file handed to ContentUtil.savePhoto; null means the photo
                    // is saved without an overlay.
                    File filterFile;
                    // If rendering failed, the photo is still saved without an overlay, and no
                    // post or sticker event is recorded.
                    if (!frameRenderResult.isSuccess()) {
                        filterFile = null;
                        ContentUtil.savePhoto(ActivityCamera.this, photo, filterFile, captureRequest);

                        runOnUiThread(() -> {
                            recordingBlockingView.setVisibility(View.GONE);
                            refreshGalleryButton();
                        });
                        return;
                    }
                    // An IMAGE page uses the rendered filter file directly. A STICKER page has its
                    // sticker drawn onto a 1080x1440 background.
                    if (framePage.getFrameType() == FramePage.FrameType.IMAGE) {
                        filterFile = new File(frameRenderResult.getFilterPath());
                    } else {
                        Bitmap stickerBitmap = BitmapFactory.decodeFile(frameRenderResult.getStickerPath());
                        Bitmap filterBitmap;
                        if (frameRenderResult.getFilterPath() != null) {
                            try {
                                // Loads the filter as a 1080x1440 bitmap. get() blocks the calling
                                // thread until Glide finishes.
                                filterBitmap = Glide.with(ActivityCamera.this)
                                        .asBitmap()
                                        .load(frameRenderResult.getFilterPath())
                                        .submit(1080, 1440)
                                        .get();
                            } catch (ExecutionException | InterruptedException e) {
                                // Fall back to a blank background
                                Timber.e(e);
                                // A blank bitmap of the sticker's config and the same 1080x1440
                                // size stands in when the filter cannot be loaded or is absent.
                                filterBitmap = Bitmap.createBitmap(1080, 1440, stickerBitmap.getConfig());
                            }
                        } else {
                            filterBitmap = Bitmap.createBitmap(1080, 1440, stickerBitmap.getConfig());
                        }
                        Bitmap merged = GeoFilterHelper.mergeImageAndSticker(filterBitmap, stickerBitmap, (StickerFramePage) framePage, 0);
                        // The merged image goes to a fixed temp.png in the cache directory;
                        // startVideoRecording writes to the same name.
                        filterFile = new File(getCacheDir(), "temp.png");
                        try {
                            try (FileOutputStream out = new FileOutputStream(filterFile)) {
                                merged.compress(Bitmap.CompressFormat.PNG, 100, out);
                            }
                        } catch (IOException e) {
                            // A problem occurred writing the file
                            Timber.e(e);
                            // With a null overlay the photo is still saved, just without the
                            // frame.
                            filterFile = null;
                        }
                    }
                    // A post is recorded only when the save returned a Uri. Sticker posts also
                    // report the sticker position against the 1080x1440 canvas.
                    Uri uri = ContentUtil.savePhoto(ActivityCamera.this, photo, filterFile, captureRequest);
                    if (uri != null) {
                        platform.getPostRepository().addNewPost(
                                uri.toString(), framePage.getFrame().getFrameInfo(),
                                captureRequest.getScreenOrientation().getAngle(), true, true);
                        if (framePage.getFrameType() == FramePage.FrameType.STICKER) {
                            StickerFramePage stickerFramePage = (StickerFramePage) framePage;
                            eventReporter.reportEvent(new StickerPostEvent(uri.toString(), stickerFramePage.getX(), stickerFramePage.getY(),
                                    1080, 1440));
                        }
                    }
                    runOnUiThread(() -> {
                        recordingBlockingView.setVisibility(View.GONE);
                        refreshGalleryButton();
                    });
                });
        // Queued on the platform's frame renderer; everything above runs in its result callback.
        platform.getFrameRenderer().add(frameRenderTask);
    }

    /**
     * Needs setContentView to have run first, since both the fragments and the views are looked up
     * from the inflated layout.
     */
    private void bindViews() {
        topBarFragment = (TopBarFragment) getSupportFragmentManager().findFragmentById(R.id.topBarFragment);
        bottomBarFragment = (BottomBarFragment) getSupportFragmentManager().findFragmentById(R.id.bottomBarFragment);
        FramePagerFragment framePagerFragment = (FramePagerFragment) getSupportFragmentManager().findFragmentById(R.id.framePagerFragment);
        cameraPreviewLayout = findViewById(R.id.frameLayoutCameraPreview);
        timerSwitcher = findViewById(R.id.textSwitcherCameraTimer);
        drawingView = findViewById(R.id.drawingViewCameraUtil);
        videoTimerView = findViewById(R.id.imgVideoTimer);
        previewSurfaceView = findViewById(R.id.autofitsurfaceview_camera_preview);
        recordingBlockingView = findViewById(R.id.recordingBlockingView);
        checkinMenuDismissView = findViewById(R.id.checkinMenuDismissView);
    }

    /**
     * Only applies on API 21 and later, where setStatusBarColor exists.
     */
    private void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private boolean startPreviewIfPermitted() {
        // Posted so the measured width is known, then the preview height is set to a 4:3 ratio.
        // For example, width 1080 gives height 1440.
        cameraPreviewLayout.post(() -> {
            int height = (cameraPreviewLayout.getMeasuredWidth() * 4) / 3;
            cameraPreviewLayout.getLayoutParams().height = height;
            cameraPreviewLayout.requestLayout();
        });
        recordingBlockingView.setVisibility(View.GONE);
        // Without camera or storage permission the preview is not started.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // AR takes priority over photo, and photo over video, when choosing the start mode.
        if (arMode) {
            previewController.start(PreviewMode.AR, previewController.getPreviewConfig(), this::onDeviceChange);
        } else if (photoMode) {
            previewController.start(PreviewMode.PHOTO, previewController.getPreviewConfig(), this::onDeviceChange);
        } else {
            previewController.start(PreviewMode.VIDEO, previewController.getPreviewConfig(), this::onDeviceChange);
        }
        return true;
    }

    private void initMediaSaver() {
        ContentResolver contentResolver = getContentResolver();
        MediaSaver mediaSaver = new MediaSaver(contentResolver);
    }

    /**
     * Sets the default bar states: HDR off, flash AUTO and timer off. The timer observer reports a
     * TIMER button event only when the view model says the change came from the button.
     */
    private void initTopBarStates() {
        topBarViewModel.setHdrState(HdrController.State.OFF, false);
        topBarViewModel.setFlashState(FlashController.State.AUTO, false);
        topBarViewModel.setTimerState(TimerController.State.OFF, false);
        topBarViewModel.getTimerState().observe(this, state -> {
            if (topBarViewModel.isFromButton()) {
                eventReporter.reportEvent(new SelectButtonEvent(CameraButton.TIMER));
            }
        });
    }

    /**
     * Shows the check-in menu. The filter badge is hidden and remembered as hidden only if it is
     * still showing a nonzero count. The geo feature dot is cleared in both appState and the
     * bottom bar.
     */
    private void showGeoFilterMenu() {
        eventReporter.reportEvent(new SelectButtonEvent(CameraButton.GEOFILTER));
        checkinMenuViewModel.showMenu(true);

        if (!appState.isFilterBadgeHidden() && bottomBarViewModel.getBadgeCount().getValue() != null && bottomBarViewModel.getBadgeCount().getValue() != 0) {
            bottomBarViewModel.setBadgeVisible(false);
            appState.setFilterBadgeHidden(true);
        }
        if (appState.isGeoFeatureDotVisible()) {
            appState.setGeoFeatureDotVisible(false);
            bottomBarViewModel.setGeoFeatureDotVisible(false);
        }
    }

    /**
     * Portrait places the timer at the top right, 40 px in from the edge and 40 px below the top
     * bar. For example, screen width 1080 and timer width 200 give x = 840. Landscape rotates it
     * 90 degrees near the bottom right above the bottom bar. Reverse landscape rotates it 270
     * degrees at x = -30 and moves it 30 px further down.
     */
    private void positionTimerView() {
        int x = screenSize.x - videoTimerView.getWidth() - 40;
        int y = 40 + topBarFragment.getView().getHeight();

        float rotation = 0;
        if (screenOrientation == ScreenOrientation.LANDSCAPE) {
            rotation = 90;
            x = screenSize.x - videoTimerView.getHeight() - 50;
            y = screenSize.y - bottomBarFragment.getView().getHeight() - 40;
        } else if (screenOrientation == ScreenOrientation.REVERSE_LANDSCAPE) {
            rotation = 270;
            x = -30;
            y = 30 + y;
        }
        videoTimerView.setRotation(rotation);
        videoTimerView.setX(x);
        videoTimerView.setY(y);
    }

    /**
     * Enters STARTING, blocks touches, stops the frame pager from moving and places the timer
     * before the file is created. Image and sticker pages first render an overlay, which is then
     * burned into the video. Other pages record straight away.
     */
    private void startVideoRecording() {
        setRecordState(RecordState.STARTING);
        recordingBlockingView.setVisibility(View.VISIBLE);
        framePagerViewModel.setMovementEnabled(false);
        positionTimerView();
        videoFile = createVideoFile(1);

        final FramePage videoPage = framePagerViewModel.getCurrentPage().getValue();
        boolean frameProcessing = (videoPage != null && (videoPage.getFrameType() == FramePage.FrameType.IMAGE || videoPage.getFrameType() == FramePage.FrameType.STICKER));
        if (frameProcessing) {
            FrameRenderTask frameRenderTask = new FrameRenderTask(videoPage.getFrame(),
                    screenOrientation, true, false,
                    frameRenderResult -> {
                        // When rendering fails, everything set at the start is undone on the UI
                        // thread and recording never begins.
                        if (!frameRenderResult.isSuccess()) {
                            runOnUiThread(() -> {
                                recordingBlockingView.setVisibility(View.GONE);
                                framePagerViewModel.setMovementEnabled(true);
                                setRecordState(RecordState.IDLE);
                            });
                            return;
                        }
                        File filterFile;
                        if (videoPage.getFrameType() == FramePage.FrameType.IMAGE) {
                            filterFile = new File(frameRenderResult.getFilterPath());
                            // With the watermark on and the filter file present, the watermarked
                            // image replaces it in temp.png. If that write fails, the
                            // unwatermarked filter file is used instead.
                            if (appState.isShowWatermark()) {
                                if (filterFile.exists()) {
                                    Bitmap mergedBitmap = BitmapFactory.decodeFile(frameRenderResult.getFilterPath());
                                    mergedBitmap = WatermarkMerger.addWatermark(mergedBitmap, getResources());
                                    filterFile = new File(getCacheDir(), "temp.png");
                                    try (FileOutputStream out = new FileOutputStream(filterFile)) {
                                        mergedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    } catch (IOException e) {
                                        Timber.e(e);
                                        filterFile = new File(frameRenderResult.getFilterPath());
                                    }
                                }
                            }
                        } else {
                            // Builds the same sticker-over-filter composite as savePhoto, with the
                            // same 1080x1440 fallback background, then adds the watermark when
                            // enabled.
                            Bitmap stickerBitmap = BitmapFactory.decodeFile(frameRenderResult.getStickerPath());
                            Bitmap filterBitmap;
                            if (frameRenderResult.getFilterPath() != null) {
                                try {
                                    filterBitmap = Glide
                                            .with(ActivityCamera.this)
                                            .asBitmap()
                                            .load(frameRenderResult.getFilterPath())
                                            .submit(1080, 1440)
                                            .get();
                                }  catch (ExecutionException | InterruptedException e) {
                                    // Fall back to a blank background
                                    Timber.e(e);
                                    filterBitmap = Bitmap.createBitmap(1080, 1440, stickerBitmap.getConfig());
                                }
                            } else {
                                filterBitmap = Bitmap.createBitmap(1080, 1440, stickerBitmap.getConfig());
                            }
                            Bitmap mergedBitmap = GeoFilterHelper.mergeImageAndSticker(filterBitmap, stickerBitmap, (StickerFramePage) videoPage, 0);
                            if (appState.isShowWatermark()) {
                                mergedBitmap = WatermarkMerger.addWatermark(mergedBitmap, getResources());
                            }
                            filterFile = new File(getCacheDir(), "temp.png");
                            try (FileOutputStream out = new FileOutputStream(filterFile)) {
                                mergedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            } catch (IOException e) {
                                Timber.e(e);
                                // A failed write leaves filterFile null, so the video is recorded
                                // without an overlay and videoFramePage stays unset.
                                filterFile = null;
                            }
                        }
                        if (filterFile != null) {
                            videoFramePage = videoPage;
                        }
                        // Background tasks are paused before recording starts, and every failure
                        // or stop path resumes them.
                        platform.pauseBackgroundTasks();
                        eventReporter.reportEvent(new FilterEvent(
                                true, true, false,
                                videoPage.getFrame().getFrameInfo()));
                        // Success moves to RECORDING, reports the start and starts the timer.
                        // Failure returns to IDLE and restores background tasks and page movement.
                        // Either way the blocking view is hidden on the UI thread.
                        previewController.startRecording(videoFile, filterFile, screenOrientation, success -> {
                            runOnUiThread(() -> {
                                if (success) {
                                    setRecordState(RecordState.RECORDING);
                                    eventReporter.reportEvent(new RecordingEvent(true, 0));
                                    startVideoTimer();
                                } else {
                                    setRecordState(RecordState.IDLE);
                                    platform.resumeBackgroundTasks();
                                    framePagerViewModel.setMovementEnabled(true);
                                }
                                recordingBlockingView.setVisibility(View.GONE);
                            });
                        });
                    });
            // Submitted through ioExecutor, so the render task waits behind any queued photo
            // saves.
            ioExecutor.execute(() -> platform.getFrameRenderer().add(frameRenderTask));
        } else {
            platform.pauseBackgroundTasks();
            // This path reports no FilterEvent and no RecordingEvent when recording starts.
            previewController.startRecording(videoFile, null, screenOrientation, success -> {
                runOnUiThread(() -> {
                    if (success) {
                        setRecordState(RecordState.RECORDING);
                        startVideoTimer();
                    } else {
                        setRecordState(RecordState.IDLE);
                        platform.resumeBackgroundTasks();
                        framePagerViewModel.setMovementEnabled(true);
                    }
                    recordingBlockingView.setVisibility(View.GONE);
                });
            });
        }
    }

    /**
     * Posting to the gallery button runs the refresh on the UI thread after the view exists.
     * LastCapturedImageAsync then runs on the shared AsyncTask thread pool.
     */
    private void refreshGalleryButton() {
        bottomBarFragment.getGalleryButton().post(() -> {
            LastCapturedImageAsync lastCapturedImageAsync = new LastCapturedImageAsync(
                    getApplicationContext(), bottomBarFragment.getGalleryButton());
            lastCapturedImageAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
    }

    /**
     * The stop callback always resumes background tasks and page movement and returns to IDLE.
     * Saving, the post, the events and the toast happen only when duration is positive and a file
     * was set.
     */
    private void stopVideoRecording() {
        previewController.stopRecording(duration -> {
            platform.resumeBackgroundTasks();
            framePagerViewModel.setMovementEnabled(true);
            if (duration > 0 && videoFile != null) {
                eventReporter.reportEvent(new RecordingEvent(false, duration));
                // The fields are copied to locals and cleared before saving, so a recording
                // started afterwards does not see the finished file or page.
                File file = videoFile;
                FramePage filterPage = videoFramePage;
                videoFramePage = null;
                videoFile = null;
                int orientationAngle = screenOrientation.getAngle();
                // With no overlay page, the post is added with null frame info.
                FrameInfo info = (filterPage != null) ? filterPage.getFrame().getFrameInfo() : null;
                ContentUtil.saveVideo(getContentResolver(), file, duration);
                refreshGalleryButton();
                platform.getPostRepository().addNewPost(
                        file.toString(), info, orientationAngle, true, false);
                if(filterPage!=null && filterPage.getFrameType() == FramePage.FrameType.STICKER) {
                    StickerFramePage stickerFramePage = (StickerFramePage) filterPage;
                    eventReporter.reportEvent(new StickerPostEvent(file.toString(), stickerFramePage.getX(), stickerFramePage.getY(),
                            1080, 1440));
                }
                runOnUiThread(()-> Toast.makeText(ActivityCamera.this, "Video saved to gallery", Toast.LENGTH_LONG).show());
            }
            setRecordState(RecordState.IDLE);
            runOnUiThread(()->recordingBlockingView.setVisibility(View.GONE));
        });
    }

    /**
     * Needs topBarFragment bound and the view models created, so onCreate calls it near the end of
     * setup.
     */
    private void setupListeners() {
        setupModeButton();
        setupEffectButton();
        observeHdrState();
        observeFlashState();
        checkinMenuDismissView.setOnClickListener(view -> checkinMenuViewModel.hideMenu(true));
    }

    /**
     * Works like the mode dialog: the chosen position is turned back into the effect id with
     * keyAt.
     */
    private void setupEffectButton() {
        topBarFragment.getEffectButton().setOnClickListener(view -> {
            eventReporter.reportEvent(new SelectButtonEvent(CameraButton.EFFECT));
            SparseArray<String> effects = previewController.getEffects();
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCamera.this);
            builder.setTitle("Camera Effects");
            CharSequence[] items = new CharSequence[effects.size()];
            for (int i = 0; i < effects.size(); i++) {
                items[i] = effects.valueAt(i);
            }
            builder.setItems(items, (dialog, effectIndex) -> {
                PreviewConfig config = new PreviewConfig.Builder(previewController.getPreviewConfig())
                        .setEffect(effects.keyAt(effectIndex)).build();
                previewController.updatePreview(config, newConfig -> {});
            });
            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    /**
     * Saves the state under the current lens so a later flip can restore it. AUTO maps to
     * FlashState.AUTO and ON to FlashState.ON; any other state maps to OFF.
     */
    private void observeFlashState() {
        topBarViewModel.getFlashState().observe(this, state -> {
            if (topBarViewModel.isFromButton()) {
                eventReporter.reportEvent(new SelectButtonEvent(CameraButton.FLASH));
            }
            if (frontFacing) {
                frontFlashState = state;
            } else {
                rearFlashState = state;
            }
            PreviewConfig.Builder builder = new PreviewConfig.Builder(previewController.getPreviewConfig());
            builder.setFlashState(
                    state == FlashController.State.AUTO
                            ? FlashState.AUTO : state == FlashController.State.ON
                            ? FlashState.ON
                            : FlashState.OFF
            );
            previewController.updatePreview(builder.build(), config -> {});
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Zoom gestures are ignored while a sticker is selected. A non-null rect from the zoom
        // controller is applied as the new zoom region.
        if (!framePagerViewModel.isStickerSelected()) {
            Rect zoomRect = zoomController.handleTouch(event);
            if (zoomRect != null) {
                PreviewConfig config = new PreviewConfig.Builder(previewController.getPreviewConfig())
                        .setZoomRect(zoomRect).build();
                previewController.updatePreview(config, newConfig -> {});
            }
        }
        // Tap-to-focus runs only when no check-in menu, filter menu page, onboarding step or hint
        // is showing.
        boolean checkinMenuVisible = checkinMenuViewModel.isMenuVisible().getValue() != null && checkinMenuViewModel.isMenuVisible().getValue();
        boolean filterMenuVisible = framePagerViewModel.getCurrentPage().getValue() != null && framePagerViewModel.getCurrentPage().getValue().getFrameType() == FramePage.FrameType.MENU;
        boolean onboardingVisible = onboardingViewModel.getStep().getValue() != null && onboardingViewModel.getStep().getValue() != OnboardingViewModel.Step.DONE;

        if (!checkinMenuVisible && !filterMenuVisible && !onboardingVisible && !hintController.isVisible()) {
            focusController.handleTouch(event);
        }
        // Every touch hides hints, and super is always called, so child views still get the event.
        hintController.hideHints();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        eventReporter.reportEvent(new BackEvent());
        // With the check-in menu open, back closes it before launch; after launch it falls through
        // to finish.
        if (checkinMenuViewModel.isMenuVisible().getValue() != null && checkinMenuViewModel.isMenuVisible().getValue()) {
            if (!appState.isLaunched()) {
                checkinMenuViewModel.hideMenu(true);
                return;
            }
        } else if (framePagerViewModel.getCurrentPage().getValue() != null && framePagerViewModel.getCurrentPage().getValue().getFrameType() == FramePage.FrameType.MENU) {
            if (!appState.isLaunched()) {
                framePagerViewModel.setCurrentIndex(2, true);
                return;
            }
        } else {
            // Otherwise, back stops an active recording first. After launch it reopens the
            // check-in menu rather than finishing.
            if (recordState == RecordState.RECORDING) {
                stopRecordingUi();
                return;
            }
            if (appState.isLaunched()) {
                checkinMenuViewModel.showMenu(true);
                return;
            }
        }
        finish();
    }

    /**
     * ACTION captures a photo in photo mode. In video mode it starts only from IDLE and stops only
     * from RECORDING, so presses during STARTING or STOPPING are ignored. GALLERY only reports the
     * button here.
     */
    @Override
    public void onClick(Object sender, com.pelvovel.goldcamera.camera.CameraButton button) {
        switch (button) {
            case ACTION:
                if (photoMode) {
                    captureWithTimer();
                } else {
                    if (recordState == RecordState.IDLE) {
                        onVideoButtonClicked();
                    } else if (recordState == RecordState.RECORDING) {
                        stopRecordingUi();
                    }
                }
                break;
            case FILTER:
            case OPEN:
                showGeoFilterMenu();
                break;
            case SWITCH_CAMERA:
                eventReporter.reportEvent(new SelectButtonEvent(CameraButton.FLIP));
                toggleCamera();
                break;
            case GALLERY:
                eventReporter.reportEvent(new SelectButtonEvent(CameraButton.GALLERY));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Keeps the screen on for the whole time the camera activity is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Display size is read once here; later layout and orientation math reuse it.
        screenSize = new Point();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getSize(screenSize);

        getSupportActionBar().hide();
        setTransparentStatusBar();
        // Views must be bound before the fragments and views are used further down.
        initMediaSaver();
        bindViews();

        // Per-lens flash defaults and the starting record state, assigned directly rather than
        // through setRecordState because the view models do not exist yet.
        rearFlashState = FlashController.State.AUTO;
        frontFlashState = FlashController.State.OFF;
        recordState = RecordState.IDLE;
        arController = new ARController(this);
        // baseTime stays 0, so elapsed time is simply the current uptime minus recordStartTime.
        // For example, 125400 ms gives 125 s, which shows as 02:05. The runnable reposts with no
        // delay while recording and stops once recordState changes.
        timerRunnable = new Runnable() {
            long baseTime = 0;
            long timeInMilliseconds = 0L;

            @Override
            public void run() {
                long finalTime = baseTime + (SystemClock.uptimeMillis() - recordStartTime);

                timeInMilliseconds = finalTime;
                int seconds = (int) (timeInMilliseconds / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                videoTimerView.setText(String.format(Locale.US,"%02d:%02d",minutes,seconds));
                if (recordState == RecordState.RECORDING) {
                    timerHandler.postDelayed(this, 0);
                }
            }
        };
        // Created on the main thread, so timerRunnable runs there and can update the view
        // directly.
        timerHandler = new Handler();
        ioExecutor = Executors.newSingleThreadExecutor();
        orientationListener = new OrientationListener(this, 3);
        // Each non-null orientation is passed to all four view models along with the screen size;
        // a null value is only stored.
        orientationListener.getOrientation().observe(this, orientation -> {
            screenOrientation = orientation;
            if (orientation != null) {
                checkinMenuViewModel.setScreenOrientation(orientation, screenSize.x, screenSize.y);
                topBarViewModel.setOrientation(orientation);
                bottomBarViewModel.setOrientation(orientation);
                framePagerViewModel.setOrientation(orientation, screenSize.x, screenSize.y);
            }
        });
        // Every view the switcher creates is large, centred, white text for the countdown digits.
        timerSwitcher.setFactory(() -> {
            TextView textView = new TextView(ActivityCamera.this);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(42);
            textView.setTextColor(Color.WHITE);
            return textView;
        });
        photoMode = true;
        appState = GoldCamera.getInstance().getAppState();
        platform = GoldCamera.getInstance().getPlatform();
        // The front lens is taken from the intent only after launch; the launch branch at the end
        // of onCreate sets it again.
        frontFacing = appState.isLaunched() && getIntent().getBooleanExtra("fromFrontCamera", false);
        // Photos use 1080x1440. Video size, fps and bitrate come from the platform's app config,
        // and flash starts on AUTO.
        final PreviewConfig config = new PreviewConfig.Builder(frontFacing, new Size(1080, 1440),
                new Size(platform.getAppConfig().getVideoConfig().getWidth(), platform.getAppConfig().getVideoConfig().getHeight()),
                getWindowManager().getDefaultDisplay().getRotation(), platform.getAppConfig().getVideoConfig().getFps(), FlashState.AUTO,
                platform.getAppConfig().getVideoConfig().getBitrate()).build();
        // Must come after frontFacing and arController exist. Zoom and focus controllers are built
        // from it later in onCreate.
        previewController = new PreviewController(this, config, previewSurfaceView, arController.getDeepAR(), arController);
        userRepository = GoldCamera.getInstance().getUserRepository();
        eventReporter = platform.getUserEventReporter();
        hintController = new HintController(findViewById(R.id.hintRelativeLayout),
                findViewById(R.id.hintImageView), ActivityCamera.this, userRepository, eventReporter);
        checkinMenuViewModel = ViewModelProviders.of(this).get(CheckinMenuViewModel.class);
        bottomBarViewModel = ViewModelProviders.of(this).get(BottomBarViewModel.class);
        topBarViewModel = ViewModelProviders.of(this).get(TopBarViewModel.class);
        framePagerViewModel = ViewModelProviders.of(this).get(FramePagerViewModel.class);
        onboardingViewModel = ViewModelProviders.of(this).get(OnboardingViewModel.class);
        // When onboarding finishes, the fragment tagged "onboarding" is removed and the badge
        // counts the pages beyond the first four. For example, 7 pages give a badge of 3.
        onboardingViewModel.getFinished().observe(this, finished -> {
            if (finished) {
                Fragment existing = getSupportFragmentManager().findFragmentByTag("onboarding");
                if (existing != null) {
                    getSupportFragmentManager().beginTransaction().remove(existing).commit();
                }
                appState.setFilterBadgeHidden(false);
                List<FramePage> pages = framePagerViewModel.getPages().getValue();
                if (pages != null && pages.size() > 4) {
                    bottomBarViewModel.setBadgeCount(pages.size() - 4);
                    bottomBarViewModel.setBadgeVisible(true);
                    if (!appState.isLaunched()) {
                        hintController.onFirstFilterLoad();
                    }
                }
            }
        });
        // Each step emission resets the badge and feature-dot flags. The gallery dot shows for
        // every step except START.
        onboardingViewModel.getStep().observe(this, step -> {
            appState.setFilterBadgeHidden(true);
            appState.setGeoFeatureDotVisible(true);
			appState.setTimeTravelDotVisible(true);
            bottomBarViewModel.setGeoFeatureDotVisible(true);
            bottomBarViewModel.setGalleryFeatureDotVisible(step != OnboardingViewModel.Step.START);
        });
        CheckinController checkinController = platform.getCheckinController();
        loadingStatus = new LoadingStatus();
        // The loading timer started here is finished by handleCheckin, by the pages observer or
        // once all pages are processed.
        loadingStatus.startLoadingTimer("First checkin");
        // The first request uses an empty GeoLocation, so handleCheckin takes the two-argument
        // updateCheckin branch for it.
        CheckinRequest currentCheckinRequest = checkinController.updateCheckin(new GeoLocation());
        checkinRequest = currentCheckinRequest;
        checkinRequest.getCheckin().observe(this, checkin -> handleCheckin(checkin, currentCheckinRequest));
        // Each location update asks for a check-in. Placeholders show and a new observer is added
        // only when the controller returns a different request object.
        GoldCamera.getInstance().getLocation().observe(this, location -> {
            if (location != null) {
                GeoLocation geoLocation = new GeoLocation();
                geoLocation.setLocation(location);
                CheckinRequest request = checkinController.updateCheckin(geoLocation);
                if (checkinRequest != request) {
                    checkinMenuViewModel.showPlaceholders();
                    checkinRequest = request;
                    request.getCheckin().observe(this, checkin -> handleCheckin(checkin, request));
                }
            }
        });
        // Reacts only to a real change. In AR mode just the flag and the top bar change and the
        // preview is left alone. Switching to video turns flash off on the UI thread.
        bottomBarViewModel.isPhotoMode().observe(this, isPhoto -> {
            if (photoMode != isPhoto) {
                photoMode = isPhoto;
                topBarViewModel.setPhotoMode(photoMode);
                if (photoMode && !arMode) {
                    previewController.changePreviewMode(PreviewMode.PHOTO, newConfig -> {
                    });
                } else if (!photoMode && !arMode) {
                    previewController.changePreviewMode(PreviewMode.VIDEO, success -> {
                        runOnUiThread(() -> topBarViewModel.setFlashState(FlashController.State.OFF, false));
                    });
                }
            }
        });

        // Portrait layout is applied up front because the orientation listener may not have
        // reported yet.
        framePagerViewModel.setOrientation(ScreenOrientation.PORTRAIT, screenSize.x, screenSize.y);
        checkinMenuViewModel.setScreenOrientation(ScreenOrientation.PORTRAIT, screenSize.x, screenSize.y);

        // Opening the menu reports a menu view and shows the tap-to-dismiss overlay; closing hides
        // it. Both paths recompute bar visibility.
        checkinMenuViewModel.isMenuVisible().observe(this, isVisible -> {
            if (isVisible != null && isVisible) {
                updateBarVisibility();
                eventReporter.reportEvent(new ViewMenuEvent(true, false));
                checkinMenuDismissView.setVisibility(View.VISIBLE);
            } else {
                updateBarVisibility();
                checkinMenuDismissView.setVisibility(View.GONE);
            }
        });

        // The loading timer restarts only for selections the user made; any selected cell passes
        // its POI to the frame pager.
        checkinMenuViewModel.getSelectedCell().observe(this, selectedCell -> {
            if (selectedCell != null) {
                if (checkinMenuViewModel.isUserSelected()) {
                    loadingStatus.startLoadingTimer(selectedCell.getTitle());
                }
                framePagerViewModel.setPoi(selectedCell.getPoi());
            }
        });
        // Before launch, each update event shows its dialog once, because getDataIfNotHandled
        // returns null after the first read.
        if (!appState.isLaunched()) {
            platform.getUpdateViewModel().observe(this, updateViewModelEvent -> {
                if (updateViewModelEvent != null) {
                    UpdateViewModel updateViewModel = updateViewModelEvent.getDataIfNotHandled();
                    if (updateViewModel != null) {
                        QuickDialog.show(updateViewModel.getDialogViewModel(this), this);
                    }
                }
            });
        }

        framePagerViewModel.isMenuVisible().observe(this, isVisible -> {
            updateBarVisibility();
        });

        // A MENU page reports a menu view and clears any AR scene. An AR page enters AR mode if
        // needed and loads its scene. Image and sticker pages report a FilterEvent, clear the
        // scene and leave AR. Any page other than EMPTY hides the filter badge.
        framePagerViewModel.getCurrentPage().observe(this, framePage -> {
            if (framePage != null) {
                if (framePage.getFrameType() == FramePage.FrameType.MENU) {
                    eventReporter.reportEvent(new ViewMenuEvent(true, true));
                    arController.clearCurrentScene();
                } else if (framePage.getFrameType() == FramePage.FrameType.AR) {
                    if (!arMode) {
                        arMode = true;
                        topBarViewModel.setARMode(arMode);
                        PreviewConfig previewConfig = previewController.getPreviewConfig();
                        // AR forces the front lens, and the frontFacing field is updated to match.
                        if (!previewConfig.isFrontFacing()) {
                            previewConfig = new PreviewConfig.Builder(previewConfig).setFrontFacing(true).build();
                            frontFacing = true;
                        }
                        previewController.changePreviewMode(PreviewMode.AR, previewConfig, success -> runOnUiThread(() -> {
                            if (success) {
                                onDeviceChange(true);
                            } else {
                                arMode = false;
                                topBarViewModel.setARMode(arMode);
                                previewController.changePreviewMode(photoMode ? PreviewMode.PHOTO : PreviewMode.VIDEO, newConfig -> {
                                });
                            }
                        }));
                    }
                    // Runs on every AR page change, including when AR mode was already on.
                    arController.loadScene(framePage.getFrame().getFrameInfo());
                } else if (framePage.getFrameType() == FramePage.FrameType.IMAGE || framePage.getFrameType() == FramePage.FrameType.STICKER) {
                    // The third FilterEvent argument is true in photo mode and false in video
                    // mode.
                    if (photoMode) {
                        eventReporter.reportEvent(new FilterEvent(false, true, true,
                                framePage.getFrame().getFrameInfo()));
                    } else {
                        eventReporter.reportEvent(new FilterEvent(false, true, false,
                                framePage.getFrame().getFrameInfo()));
                    }
                    arController.clearCurrentScene();
                    if (arMode) {
                        arMode = false;
                        topBarViewModel.setARMode(arMode);
                        if (photoMode) {
                            previewController.changePreviewMode(PreviewMode.PHOTO, success -> {
                                // If photo preview cannot restart after AR, the preview is
                                // switched OFF.
                                if (!success) {
                                    previewController.changePreviewMode(PreviewMode.OFF, newConfig -> {
                                    });
                                }
                            });
                        } else {
                            previewController.changePreviewMode(PreviewMode.VIDEO, success -> {
                            });
                        }
                    }
                }
                if (framePage.getFrameType() != FramePage.FrameType.EMPTY) {
                    bottomBarViewModel.setBadgeVisible(false);
                    appState.setFilterBadgeHidden(true);
                }
            }
        });

        framePagerViewModel.getPages().observe(this, pages -> {
            // Acts once the pager has at least 4 pages. A pending user selection is handled only
            // once: the menu closes and the pager jumps to index 2 when there are exactly 4 pages,
            // or to index 3 when there are more.
            if (pages != null && pages.size() >= 4) {
                if (checkinMenuViewModel.isUserSelected() && !checkinMenuViewModel.hasSelectionBeenHandled()) {
                    checkinMenuViewModel.setSelectionHandled(true);
                    checkinMenuViewModel.hideMenu(true);
                    if (pages.size() == 4) {
                        framePagerViewModel.setCurrentIndex(2);
                    } else {
                        framePagerViewModel.setCurrentIndex(3);
                    }
                    if(firstCheckinDone && !appState.isLaunched()) {
                        hintController.onFirstFilterLoad();
                    }
                    if (!appState.isLaunched()) {
                        hintController.onPoiSelected();
                    }
                    loadingStatus.finishLoadingTimer();
                }
                // While the badge is not hidden, it counts the pages beyond four. For example, 6
                // pages show 2, and exactly 4 pages show nothing.
                if (!appState.isFilterBadgeHidden()) {
                    if(pages.size()>4) {
                        bottomBarViewModel.setBadgeCount(pages.size() - 4);
                        bottomBarViewModel.setBadgeVisible(true);
                        if (!appState.isLaunched()) {
                            hintController.onFirstFilterLoad();
                        }
                    }
                }
            }

        });

        framePagerViewModel.areAllPagesProcessed().observe(this, finished -> {
            if (finished != null && finished) {
                loadingStatus.finishLoadingTimer();
            }
        });

        // A sticker move during recording is reported only as an attempted move.
        framePagerViewModel.getStickerMoved().observe(this, ignore -> {
            if (ignore != null && recordState == RecordState.RECORDING) {
                eventReporter.reportEvent(StickerMoveEvent.createAttemptMoveEvent());
            }
        });

        AndroidPermissionChecker androidPermissionChecker = new AndroidPermissionChecker(this);
        AndroidPermissionRequester androidPermissionRequester = new AndroidPermissionRequester(this);
        // Location status and the alert monitor share the permission checker, location LiveData,
        // network status and the loading state from loadingStatus.
        locationStatus = new LocationStatus(androidPermissionChecker, GoldCamera.getInstance().getLocation());
        AlertTapHandler alertTapHandler = new AlertTapHandler(this, androidPermissionRequester,
                androidPermissionChecker, GoldCamera.getInstance().getLocation());
        AlertBoxController alertBoxController = new AlertBoxController(this,
                new AlertMonitor(locationStatus, platform.getNetworkStatus(), loadingStatus.getLoadingState()));

        alertBoxController.getAlertBox().observe(this, alertBox -> {
            if (alertBox != null) {
                // A tap on a poor-connection alert retries the check-in with the last known
                // location, or an empty one if there is none, and makes that retry the current
                // request. Other alert types go to alertTapHandler.
                alertBox.setOnTapListener(type -> {
                    if (type == AlertType.PoorInternetConnection) {
                        GeoLocation geoLocation = new GeoLocation();
                        Location location = GoldCamera.getInstance().getLocation().getValue();
                        if (location != null) {
                            geoLocation.setLocation(location);
                        }
                        CheckinRequest request = checkinController.updateCheckin(geoLocation);
                        checkinRequest = request;
                        loadingStatus.startLoadingTimer("Retrying checkin");
                        request.getCheckin().observe(this, checkin -> {
                            handleCheckin(checkin, request);
                        });
                    } else {
                        alertTapHandler.handleAlert(type);
                    }
                });
            }
            // Runs for null as well, so a cleared alert is passed on to the menu.
            checkinMenuViewModel.setAlert(alertBox);
        });
        initTopBarStates();
        setupListeners();
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Zoom and focus controllers are created after previewController; dispatchTouchEvent uses
        // both of them.
        zoomController = new ZoomController(previewController);
        focusController = new FocusController(previewController, drawingView);

        // The tag must match the one the onboarding-finished observer looks up to remove it.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.onboardingFragmentContainer, new OnboardingFragment(), "onboarding")
                .commit();
        // After launch, the check-in menu opens and the launch source is reported. Before launch,
        // the menu is hidden.
        if (appState.isLaunched()) {
            checkinMenuViewModel.showMenu(false);
            if (getIntent().getBooleanExtra("fromFrontCamera", false)) {
                eventReporter.reportEvent(new LaunchEvent(LaunchEvent.Location.FRONT_CAMERA));
                frontFacing = true;
            } else {
                eventReporter.reportEvent(new LaunchEvent(LaunchEvent.Location.REAR_CAMERA));
            }
        } else {
            checkinMenuViewModel.hideMenu(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first volume-down event of a press (repeat count 0) captures, and returning
        // true stops the volume from changing. Unlike captureWithTimer, it neither shows the
        // blocking view nor reports a capture event.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.getRepeatCount() == 0) {
            int timerDuration = 0;
            if(topBarViewModel.getTimerState().getValue()!=null) {
                timerDuration = topBarViewModel.getTimerState().getValue().getDuration();
            }
            if (timerDuration > 0) {
                startCountdown(timerDuration);
            } else {
                capturePhoto();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
		// Orientation updates stop while paused; onResume turns them back on.
		orientationListener.disable();
        drawingView.setHaveFaces(false, null);
        // An active recording is stopped before the preview, so it can finish while the camera is
        // still running.
        if (recordState == RecordState.RECORDING) {
            stopRecordingUi();
        }
        previewController.stop(success -> {});
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued saves still finish; the worker thread ends once they are done.
        ioExecutor.shutdown();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only REQUEST_AUDIO is handled, and only when results are present; grantResults[0] is
        // read as the audio permission result.
        if (requestCode == PermissionHelper.REQUEST_AUDIO && grantResults.length > 0) {
            // grantResults[0] decides the outcome. A grant reports the event and starts recording
            // at once if the activity is resumed, otherwise it defers through pendingAudioStart. A
            // denial reports the event and offers the Settings dialog.
            boolean audioGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (audioGranted) {
                GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(
                        new PermissionSessionEvent(PermissionType.AUDIO, PermissionSessionEvent.Action.GRANTED, Screen.CAMERA));
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    startVideoRecording();
                } else {
                    pendingAudioStart = true;
                }
            } else {
                GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(
                        new PermissionSessionEvent(PermissionType.AUDIO, PermissionSessionEvent.Action.DENIED, Screen.CAMERA));
                showAudioPermissionDialog();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        eventReporter.setCurrentScreen(Screen.CAMERA);
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        // The gallery feature dot is hidden once the time travel dot is no longer visible.
        if(bottomBarViewModel.isGalleryFeatureDotVisible().getValue() != null && bottomBarViewModel.isGalleryFeatureDotVisible().getValue() && !appState.isTimeTravelDotVisible()) {
            bottomBarViewModel.setGalleryFeatureDotVisible(false);
        }
        drawingView.setHaveFaces(false, null);

        // Restarts the preview on every resume because onPause stopped it.
        boolean success = startPreviewIfPermitted();
        if (!success) {
            new AlertDialog.Builder(this)
                    .setTitle("Alert")
                    .setMessage("Camera is not accessible. " +
                            "It may be in use by another app. " +
                            "Please close that app and try again.")
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialogInterface, i) -> finish())
                    .create().show();
        }

        findViewById(R.id.lytMain).setBackgroundColor(Color.BLACK);
        refreshGalleryButton();
        // Posted so the top bar has been laid out before its height is used as the top margin for
        // the frame pager and onboarding.
        topBarFragment.getView().post(() ->  {
            framePagerViewModel.setFrameTopMargin(topBarFragment.getView().getHeight());
            onboardingViewModel.setTopMargin(topBarFragment.getView().getHeight());
        });

        locationStatus.onActivityResume();
        // The badge stays hidden after returning if appState recorded it as hidden.
        if (appState.isFilterBadgeHidden()) {
            bottomBarViewModel.setBadgeVisible(false);
        }

        PermissionChangeReporter.onResume(eventReporter, new AndroidPermissionChecker(this), Screen.CAMERA);

        // Runs last, after the preview has been restarted above, to start a recording whose audio
        // permission arrived while paused.
        if (pendingAudioStart) {
            pendingAudioStart = false;
            startVideoRecording();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Immersive sticky fullscreen with hidden navigation
            getWindow().getDecorView().setSystemUiVisibility(5638);
        }
    }

    /**
     * Passes the top and bottom bar heights in pixels so the AR screen can match the layout; both
     * fragment views must already exist.
     */
    public void openARActivity() {
        Intent intent = new Intent(ActivityCamera.this, MainActivity.class);
        intent.putExtra("topPanelHeight", topBarFragment.getView().getHeight());
        intent.putExtra("bottomPanelHeight", bottomBarFragment.getView().getHeight());
        startActivity(intent);
    }

    public void shootSound(int type) { //0 for shutter, 1 for focus finished
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        // Plays nothing when the notification stream is muted. Each player releases itself when
        // playback completes.
        if (volume != 0) {
            String url = type == 1 ? "file:///system/media/audio/ui/camera_focus.ogg" : "file:///system/media/audio/ui/camera_click.ogg";
            MediaPlayer player = MediaPlayer.create(getApplicationContext(), Uri.parse(url));
            if (player != null) {
                player.start();
                player.setOnCompletionListener(mp -> {
                    mp.reset();
                    mp.release();
                });
            }
        }
    }

}
