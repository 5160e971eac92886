/*
 * An intro screen that collects terms acceptance and then camera, storage and location permissions
 * before opening the camera or gallery preview. When terms are already accepted and camera and
 * storage are granted, onResume launches the next screen straight away. Otherwise it picks an
 * intro type: the stored preference, else a Firebase Remote Config value, else "b". That type
 * either shows a tap-to-start background or starts the flow at once. checkPermissionsAndProceed
 * drives the rest: it shows the terms once, then requests one missing permission per resume until
 * it can launch. The flags introStarted, showTermsActivity and termsShown carry state across these
 * callbacks and resumes.
 */
package com.pelvovel.goldcamera.context;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.AndroidPermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionChecker;
import com.pelvovel.cameraplus.sdk.permission.PermissionRequester;
import com.pelvovel.cameraplus.sdk.permission.PermissionType;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.userevent.IntroAgreeEvent;
import com.pelvovel.cameraplus.sdk.userevent.IntroGetStartedEvent;
import com.pelvovel.cameraplus.sdk.userevent.PermissionSessionEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.ActivityCamera;
import com.pelvovel.goldcamera.activity.ActivityGalleryPreview;
import com.pelvovel.goldcamera.permission.PermissionActivity;
import com.pelvovel.goldcamera.root.R;

import timber.log.Timber;

public class LiveStickersFragment extends Fragment {
    /**
     * introStarted is set by a tap or by a non-"b" intro type. showTermsActivity chooses the
     * separate terms activity over the in-screen modal. termsShown limits the terms prompt to once
     * per fragment instance. fromGallery comes from the host intent.
     */
    private boolean introStarted, showTermsActivity, termsShown, fromGallery;
    private ImageView introBackground;
    private TextView descriptionText;
    private View introModal;
    private PermissionChecker permissionChecker;
    private PermissionRequester permissionRequester;
    private UserEventReporter eventReporter;

    private void applyIntroType(final String showIntroType) {
        // Posted to the UI thread because this is called from Firebase completion listeners. When
        // it is called from onResume it already runs on that thread and executes immediately.
        getActivity().runOnUiThread(() -> {
            // Only the exact value "b" shows the tap-to-start background. Any other value starts
            // the flow at once and shows the terms in PermissionActivity instead of the modal.
            if (showIntroType.equals("b")) {
                introBackground.setVisibility(View.VISIBLE);
            } else {
                introStarted = true;
                showTermsActivity = true;
                checkPermissionsAndProceed();
            }
        });
    }

    private void launchNextScreen() {
        Intent intent = new Intent();
        // Replacing the task stops back navigation to the intro, and the host is finished as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // Gallery launches forward the host's photoUri extra to the preview.
        if (fromGallery) {
            intent.setClass(getActivity(), ActivityGalleryPreview.class);
            intent.putExtra("photoUri",
                    getActivity().getIntent().getStringExtra("photoUri"));
        } else {
            boolean startWithFrontCamera = getActivity().getIntent()
                    .getBooleanExtra("fromFrontCamera", false);
            intent.putExtra("fromFrontCamera", startWithFrontCamera);
            intent.setClass(getActivity(), ActivityCamera.class);
        }
        startActivity(intent);
        getActivity().finish();
    }

    private void checkPermissionsAndProceed() {
        // The first pass with terms not accepted shows them once. If the user comes back later
        // still without accepting, for example by leaving PermissionActivity, the next resume
        // takes the second branch and closes the host.
        if (!termsShown && !GoldCamera.getInstance().getUserRepository().getUser().
                hasAcceptPermissionTerms()) {
            termsShown = true;
            if (showTermsActivity) {
                Intent intent = new Intent(getActivity(), PermissionActivity.class);
                startActivity(intent);
            } else {
                introModal.setVisibility(View.VISIBLE);
            }
        } else if (!GoldCamera.getInstance().getUserRepository().getUser().
                hasAcceptPermissionTerms()) {
            getActivity().finish();
        } else {
            // A permission dialog pauses the host, and because introStarted is true the following
            // onResume calls this method again, which moves to the next missing permission.
            if (!permissionChecker.hasPermission(PermissionType.CAMERA)) {
                PermissionDialogs.requestCameraPermission(
                        permissionChecker, permissionRequester, getActivity());
                eventReporter.reportEvent(new PermissionSessionEvent(PermissionType.CAMERA,
                        PermissionSessionEvent.Action.SEEN));
            } else if (!permissionChecker.hasPermission(PermissionType.STORAGE)) {
                PermissionDialogs.requestStoragePermission(
                        permissionChecker, permissionRequester, getActivity());
                eventReporter.reportEvent(new PermissionSessionEvent(PermissionType.STORAGE,
                        PermissionSessionEvent.Action.SEEN));

            } else {
                // Location is requested only once. After it has been shown, the next screen opens
                // whether or not it was granted.
                if (!permissionChecker.hasPermissionBeenShown(PermissionType.LOCATION)) {
                    permissionRequester.requestPermission(PermissionType.LOCATION);
                    eventReporter.reportEvent(new PermissionSessionEvent(PermissionType.LOCATION,
                            PermissionSessionEvent.Action.SEEN));
                } else {
                    launchNextScreen();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        eventReporter = GoldCamera.getInstance().getPlatform().
                getUserEventReporter();
        permissionChecker = new AndroidPermissionChecker(getActivity());
        permissionRequester = new AndroidPermissionRequester(getActivity());
        // Read here, before onResume can call launchNextScreen. introBackground is already bound
        // because onViewCreated runs before onActivityCreated.
        fromGallery = getActivity().getIntent().getBooleanExtra("fromGallery", false);
        if (fromGallery) {
            introBackground.setImageResource(R.drawable.intro_gallery);
        } else {
            introBackground.setImageResource(R.drawable.intro_camera);
        }
        // When camera and storage are already granted, only location is left to request, so the
        // text describes just that.
        if (permissionChecker.hasPermission(PermissionType.CAMERA) &&
                permissionChecker.hasPermission(PermissionType.STORAGE)) {
            descriptionText.setText(R.string.permission_location);
        } else {
            descriptionText.setText(R.string.permission_all);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_livestickers_intro, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty results array means the request was interrupted, and it is ignored. Otherwise
        // only the first result is used, because each request code covers one permission type.
        if (grantResults.length > 0) {
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            PermissionType permission = null;
            switch (requestCode) {
                case PermissionRequester.AUDIO_REQUEST_CODE:
                    permission = PermissionType.AUDIO;
                    break;
                case PermissionRequester.CAMERA_REQUEST_CODE:
                    permission = PermissionType.CAMERA;
                    break;
                case PermissionRequester.WRITE_STORAGE_REQUEST_CODE:
                    permission = PermissionType.STORAGE;
                    break;
                case PermissionRequester.LOCATION_REQUEST_CODE:
                    permission = PermissionType.LOCATION;
                    break;
            }
            permissionChecker.updatePermissionState(permission);
            eventReporter.reportEvent(granted ?
                    new PermissionSessionEvent(permission, PermissionSessionEvent.Action.GRANTED) :
                    new PermissionSessionEvent(permission, PermissionSessionEvent.Action.DENIED));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the intro has started, every resume continues the terms and permission chain.
        if (introStarted) {
            checkPermissionsAndProceed();
        } else {
            // The fast path needs only terms, camera and storage. Location is not checked, so a
            // returning user skips the intro even if location was never requested.
            if (GoldCamera.getInstance().getUserRepository().getUser().
                    hasAcceptPermissionTerms() &&
                    permissionChecker.hasPermission(PermissionType.CAMERA) &&
                    permissionChecker.hasPermission(PermissionType.STORAGE)) {
                launchNextScreen();
            } else {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The intro type is cached per device in default shared preferences, so Remote
                // Config is consulted only until a value has been stored.
                String showIntroType = prefs.getString("intro_type", null);
                if (showIntroType == null) {
                    final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                    // Caps each Remote Config fetch at 3 seconds.
                    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                            .setFetchTimeoutInSeconds(3)
                            .build();
                    firebaseRemoteConfig.setConfigSettingsAsync(configSettings).addOnCompleteListener((finishTask) -> {
                        if (finishTask.isSuccessful()) {
                            final String cachedConfig = firebaseRemoteConfig.getString("intro_type");
                            // When no value has been activated yet, a fresh fetch is made. "b" is
                            // used if that fetch fails.
                            if (cachedConfig.equals("")) {
                                Timber.d("No show intro type config cached");
                                firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener((fetchTask) -> {
                                    String introType = "b";
                                    if (fetchTask.isSuccessful()) {
                                        introType = firebaseRemoteConfig.getString("intro_type");
                                        Timber.d("Intro type config fetched successfully: %s", introType);
                                    } else {
                                        Timber.e("Failed to fetch intro type config");
                                    }
                                    applyIntroType(introType);
                                    // Stored after it is applied, so later resumes take the cached
                                    // branch and skip Firebase.
                                    prefs.edit().putString("intro_type", introType).apply();
                                });
                            } else {
                                applyIntroType(cachedConfig);
                                prefs.edit().putString("intro_type", cachedConfig).apply();
                            }
                        } else {
                            Timber.e("Failed to set firebase settings");
                            // If the settings call itself fails, the default "b" is used and
                            // stored.
                            applyIntroType("b");
                            prefs.edit().putString("intro_type", "b").apply();
                        }
                    });
                } else {
                    applyIntroType(showIntroType);
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        introBackground = view.findViewById(R.id.imageview_intro_background);
        // Tapping the background starts the intro only once and reports the get-started event.
        introBackground.setOnClickListener((v) -> {
            if (!introStarted) {
                eventReporter.reportEvent(new IntroGetStartedEvent());
                introStarted = true;
                checkPermissionsAndProceed();
            }
        });
        introModal = view.findViewById(R.id.container_intro_modal);
        descriptionText = view.findViewById(R.id.textview_intro_description);
        TextView tosView = view.findViewById(R.id.textview_intro_tos);
        // The terms string is parsed as HTML, and LinkMovementMethod makes the links in it
        // clickable.
        tosView.setText(Html.fromHtml(getResources().getString(R.string.permission_tos)));
        tosView.setMovementMethod(LinkMovementMethod.getInstance());
        // Acceptance is saved through the repository before checkPermissionsAndProceed runs, so
        // that call sees the terms as accepted and goes on to the permission requests.
        view.findViewById(R.id.button_intro_accept).setOnClickListener((v) -> {
            UserRepository userRepository = GoldCamera.getInstance().getUserRepository();
            User user = userRepository.getUser();
            user.setAcceptPermissionTerms(true);
            userRepository.updateUser(user);
            introModal.setVisibility(View.GONE);
            eventReporter.reportEvent(new IntroAgreeEvent());
            checkPermissionsAndProceed();
        });
    }
}
