/*
 * Builds the camera top bar and keeps it in step with a TopBarViewModel scoped to the activity.
 * onCreateView inflates the layout, caches the buttons and creates the controllers.
 * onActivityCreated then uses those fields to attach LiveData observers and controller listeners,
 * so it must run after the view exists. A click goes from a controller to its listener, into the
 * view model with fromButton set, and back through the matching observer into that controller's
 * setState. The app's launched state chooses which button set is shown: the full set, or a small
 * launch set with a title and an open button.
 */
package com.pelvovel.goldcamera.cameratopbar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.ActivityPrivacyPolicy;
import com.pelvovel.goldcamera.activity.FeedbackActivity;
import com.pelvovel.goldcamera.camera.CameraButton;
import com.pelvovel.goldcamera.camera.OnCameraButtonListener;
import com.pelvovel.goldcamera.common.RecordState;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class TopBarFragment extends Fragment {

    /**
     * Buttons that rotate with orientation and collapse under the toggle; launchOpenButton and
     * titleView are not in this list.
     */
    private List<ImageButton> buttons;
    private ImageButton effectButton;
    private FlashController flashController;
    private ImageButton flashButton;
    private ImageButton launchFlashButton;
    private ImageButton hdrButton;
    private HdrController hdrController;
    private ImageButton launchOpenButton;
    private ImageButton launchSettingsButton;
    private ImageButton launchSwitchButton;
    private ImageButton modeButton;
    private ImageButton timerButton;
    private TimerController timerController;
    private ImageButton toggleButton;
    private TextView titleView;
    private ImageButton settingsButton;
    private View rootView;

    private TopBarViewModel viewModel;

    private void showBar() {

        // Acts only on an INVISIBLE bar, so a repeated true value does not replay the slide-in; a
        // GONE bar is left as it is.
        if (rootView.getVisibility() == View.INVISIBLE) {

            rootView.setVisibility(View.VISIBLE);

            // animate
            Animation anim = AnimationUtils.loadAnimation(this.rootView.getContext(), R.anim.slide_in_down);
            this.rootView.startAnimation(anim);
        }
    }

    /**
     * Clicks are forwarded only when the host activity implements OnCameraButtonListener; with any
     * other activity, or none attached, they are dropped.
     */
    private void notifyCameraButton(CameraButton button) {
        if (getActivity() instanceof OnCameraButtonListener) {
            ((OnCameraButtonListener) getActivity()).onClick(this, button);
        }
    }

    /**
     * Returns early in the launched layout, where these buttons are hidden. FlashController's mode
     * flags then stay false, so any AUTO it receives is turned into OFF.
     */
    private void updateModes(boolean photoMode, boolean arMode) {
        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            return;
        }

        if (photoMode) {
            timerButton.setImageAlpha(255);
            hdrButton.setImageAlpha(255);
            timerButton.setEnabled(true);
            hdrButton.setEnabled(true);
        } else {
            // An alpha of 103 out of 255 dims the icon to about 40% while it is disabled.
            timerButton.setImageAlpha(103);
            hdrButton.setImageAlpha(103);
            timerButton.setEnabled(false);
            hdrButton.setEnabled(false);
        }
        if (!arMode) {
            effectButton.setImageAlpha(255);
            modeButton.setImageAlpha(255);
            effectButton.setEnabled(true);
            modeButton.setEnabled(true);
        } else {
            effectButton.setImageAlpha(103);
            modeButton.setImageAlpha(103);
            effectButton.setEnabled(false);
            modeButton.setEnabled(false);
        }
        flashController.setModes(photoMode, arMode);
    }

    private void hideBar() {

        // Only a VISIBLE bar is hidden, which keeps repeated false values from replaying the
        // slide-out.
        if (rootView.getVisibility() == View.VISIBLE) {
            rootView.setVisibility(View.INVISIBLE);

            // animate
            Animation anim = AnimationUtils.loadAnimation(this.rootView.getContext(), R.anim.slide_out_up);
            this.rootView.startAnimation(anim);
        }
    }

    private void showSettingsPopup() {
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        // In the launched layout a settings popup opens; otherwise the tap starts
        // ActivityPrivacyPolicy.
        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            View popupView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_settings, null);
            // Fallbacks shown if either lookup throws; the error is logged, and a version name
            // read before the failure is kept.
            String version = "0";
            int deviceId = 0;
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                version = pInfo.versionName;
                deviceId = GoldCamera.getInstance().getUserRepository().getUser().getDeviceId();
            } catch (Exception e) {
                Timber.e(e);
            }
            TextView versionTextView = popupView.findViewById(R.id.textview_settings_version);
            // Locale.US keeps the digits in the same form on every device locale; for example,
            // version name X and id 42 show as "v. X, 42".
            versionTextView.setText(String.format(Locale.US, "v. %s, %d", version, deviceId));
            popupView.findViewById(R.id.button_settings_privacy).setOnClickListener(view -> {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/privacypolicy.html"));
                startActivity(i);
            });
            popupView.findViewById(R.id.button_settings_terms).setOnClickListener(view -> {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/termsofuse.html"));
                startActivity(i);
            });
            popupView.findViewById(R.id.button_settings_permissions).setOnClickListener(view -> {
                // Opens the system app-details screen for this package, where its permissions can
                // be changed.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                startActivity(intent);
            });
            popupView.findViewById(R.id.button_settings_feedback).setOnClickListener(view -> {
                Intent intent = new Intent(activity, FeedbackActivity.class);
                startActivity(intent);
            });
            // The last argument makes the popup focusable. The regular settingsButton also calls
            // this method, but it is GONE in the launched layout, so the drop-down anchor is
            // always the visible launch button.
            PopupWindow popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            popupWindow.showAsDropDown(launchSettingsButton);
        } else {
            Intent intent = new Intent(activity, ActivityPrivacyPolicy.class);
            activity.overridePendingTransition(1, 0);
            startActivity(intent);
        }
    }

    public ImageButton getEffectButton() {
        return effectButton;
    }

    public ImageButton getModeButton() {
        return modeButton;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so other components that ask the same activity get this same
        // instance and share its LiveData.
        viewModel = ViewModelProviders.of(requireActivity()).get(TopBarViewModel.class);

        // respond to bar visible
        viewModel.isBarVisible().observe(getViewLifecycleOwner(), isBarVisible -> {
            // A null value counts as hidden.
            if (isBarVisible != null && isBarVisible) {
                showBar();
            } else {
                hideBar();
            }
        });

        // respond to orientation
        viewModel.getOrientation().observe(getViewLifecycleOwner(), orientation -> {
            if (orientation != null) {

                // One delta is taken from the toggle's current rotation toward the target angle.
                // It is added as a relative rotation to every cached button and to the toggle
                // itself.
                float angle = MathUtils.getShortestRotation(toggleButton.getRotation(), orientation.getAngle());

                // rotate buttons
                for (ImageButton button : buttons) {
                    button.animate().rotationBy(angle).setDuration(200).start();
                }

                // rotate toggle
                toggleButton.animate().rotationBy(angle).setDuration(200).start();

                // animate
                float launchCameraAngle;
                // The open button is not in buttons, so its delta is taken from its own rotation.
                // It aims at the reverse-landscape angle when the screen reports LANDSCAPE.
                if (orientation == ScreenOrientation.LANDSCAPE) {
                    launchCameraAngle = MathUtils.getShortestRotation(launchOpenButton.getRotation(), ScreenOrientation.REVERSE_LANDSCAPE.getAngle());
                } else {
                    launchCameraAngle = MathUtils.getShortestRotation(launchOpenButton.getRotation(), orientation.getAngle());
                }
                launchOpenButton.animate().rotationBy(launchCameraAngle).setDuration(200).start();
            }
        });

        // respond to controller states
        viewModel.getFlashState().observe(getViewLifecycleOwner(), flashState -> flashController.setState(flashState));
        viewModel.getHdrState().observe(getViewLifecycleOwner(), hdrState -> hdrController.setState(hdrState));
        viewModel.getTimerState().observe(getViewLifecycleOwner(), timerState -> timerController.setState(timerState));

        // controller events
        flashController.setOnChangeListener(state -> viewModel.setFlashState(state, true));
        hdrController.setOnChangeListener(state -> viewModel.setHdrState(state, true));
        timerController.setOnChangeListener(state -> viewModel.setTimerState(state, true));

        // A null value counts as hidden.
        viewModel.isFlashVisible().observe(getViewLifecycleOwner(), isFlashVisible -> flashController.setVisibility(isFlashVisible != null && isFlashVisible));

        // Launched layout: the full button set is hidden and flash control moves to
        // launchFlashButton, which drives the same controller and state.
        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            flashButton.setVisibility(View.GONE);
            timerButton.setVisibility(View.GONE);
            hdrButton.setVisibility(View.GONE);
            effectButton.setVisibility(View.GONE);
            modeButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            toggleButton.setVisibility(View.GONE);
            flashController.changeFlashButton(launchFlashButton);
        } else {
            // Normal layout: the launch-only widgets are removed instead.
            launchOpenButton.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            launchFlashButton.setVisibility(View.GONE);
            launchSwitchButton.setVisibility(View.GONE);
            launchSettingsButton.setVisibility(View.GONE);
        }

        // Each observer reads the other flag's current value. The view model gives both flags
        // initial values, so neither one unboxes null.
        viewModel.getPhotoMode().observe(getViewLifecycleOwner(), photoMode -> updateModes(photoMode, viewModel.getARMode().getValue()));
        viewModel.getARMode().observe(getViewLifecycleOwner(), arMode -> updateModes(viewModel.getPhotoMode().getValue(), arMode));

        // Mute system sounds while recording
        viewModel.getRecordState().observe(getViewLifecycleOwner(), recordState -> {
            // Record states other than IDLE and RECORDING leave the sound and the buttons
            // unchanged.
            if (recordState == RecordState.IDLE) {
                try {
                    AudioManager mAudioManager;
                    mAudioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
                    // From API 23 the stream is unmuted with adjustStreamVolume; older releases
                    // use setStreamMute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                    } else {
                        mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                    }
                } catch (SecurityException e) {
                    Timber.e(e);
                }
                settingsButton.setImageAlpha(255);
                settingsButton.setEnabled(true);
                launchSettingsButton.setImageAlpha(255);
                launchSettingsButton.setEnabled(true);
                launchOpenButton.setImageAlpha(255);
                launchOpenButton.setEnabled(true);
            } else if (recordState == RecordState.RECORDING) {
                try {
                    AudioManager mAudioManager;
                    mAudioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                    } else {
                        mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                    }
                } catch (SecurityException e) {
                    Timber.e(e);
                }
                // While recording, the settings and open buttons are dimmed and disabled.
                settingsButton.setImageAlpha(103);
                settingsButton.setEnabled(false);
                launchSettingsButton.setImageAlpha(103);
                launchSettingsButton.setEnabled(false);
                launchOpenButton.setImageAlpha(103);
                launchOpenButton.setEnabled(false);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // create view
        rootView = inflater.inflate(R.layout.camera_top_bar, container, false);

        // cache list of buttons
        buttons = new ArrayList<>();

        // locate buttons
        flashButton = rootView.findViewById(R.id.flashButton);
        launchFlashButton = rootView.findViewById(R.id.imagebutton_topbar_launchflash);
        timerButton = rootView.findViewById(R.id.timerButton);
        hdrButton = rootView.findViewById(R.id.hdrButton);
        settingsButton = rootView.findViewById(R.id.settingsButton);
        launchSwitchButton = rootView.findViewById(R.id.imagebutton_topbar_launchcameratoggle);
        effectButton = rootView.findViewById(R.id.effectButton);
        modeButton = rootView.findViewById(R.id.modeButton);
        toggleButton = rootView.findViewById(R.id.toggleButton);
        launchSettingsButton = rootView.findViewById(R.id.imagebutton_topbar_launchsettings);
        launchOpenButton = rootView.findViewById(R.id.imagebutton_topbar_open);
        titleView = rootView.findViewById(R.id.textview_topbar_title);

        // List order sets the toggle's stagger: flashButton closes first and launchFlashButton
        // opens first.
        buttons.add(flashButton);
        buttons.add(timerButton);
        buttons.add(hdrButton);
        buttons.add(effectButton);
        buttons.add(modeButton);
        buttons.add(settingsButton);
        buttons.add(launchSwitchButton);
        buttons.add(launchFlashButton);

        Context context = requireContext();
        // create flash controller
        flashController = new FlashController(flashButton, context);
        timerController = new TimerController(timerButton, context);
        hdrController = new HdrController(hdrButton, context);

        // create toggle controller
        new ToggleController(toggleButton, buttons, context);

        // button listeners
        launchOpenButton.setOnClickListener(view -> notifyCameraButton(CameraButton.OPEN));
        launchSwitchButton.setOnClickListener(view -> notifyCameraButton(CameraButton.SWITCH_CAMERA));
        launchSettingsButton.setOnClickListener(view -> showSettingsPopup());
        settingsButton.setOnClickListener(view -> showSettingsPopup());

        return rootView;
    }

}
