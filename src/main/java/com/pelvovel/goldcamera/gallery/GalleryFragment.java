/*
 * Runs the gallery screen. onCreateView inflates the layout and stores its views in fields.
 * onActivityCreated, which runs after it, ties those views to a GalleryViewModel scoped to the
 * host activity. Observers on that model slide the top and bottom bars in or out, set the badge's
 * visibility and count, and toggle the feature dot. When the app state reports launched, the album
 * and more buttons give way to a launch group, a settings popup is wired up, and the labels can
 * switch to a selector mode. A hidden button counts quick taps to start log sharing.
 */
package com.pelvovel.goldcamera.gallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.ActivityPrivacyPolicy;
import com.pelvovel.goldcamera.activity.FeedbackActivity;
import com.pelvovel.goldcamera.root.R;

import java.util.Locale;

import timber.log.Timber;

public class GalleryFragment extends Fragment {

    private ImageButton backButton;
    private ImageButton albumButton;
    private ImageButton moreButton;
    private ImageButton filterButton;
    private ViewGroup filterButtonContainer;
    private TextView badgeTextView;
    private ImageButton shareButton;
    private ImageButton editButton;
    private ImageButton deleteButton;
    private View topBar;
    private View bottomBar;
    private ViewPager photoViewPager;
    /**
     * Set only in onActivityCreated. It decides whether showBars and hideBars load the vertical
     * (portrait) or horizontal slide animations.
     */
    private int screenOrientation;

    /**
     * Tap state for sendLogs. lastTapTime starts at 0, so the first tap's gap is far over two
     * seconds and the count starts at 1.
     */
    private int tapCount;
    private long lastTapTime;

    private ImageView timeTravelFeatureDot;

    // Five taps within two seconds of each other send the log file by e-mail.
    private void sendLogs() {
        long tapTime = System.currentTimeMillis();
        long timeDiff = tapTime - lastTapTime;
        // The gap is measured from the previous tap, not the first. For taps at 0, 1500 and 3000
        // ms every gap is under 2000, so the count reaches 3. A gap of 2000 ms or more restarts
        // the count at 1, with the current tap as the first.
        if (timeDiff >= 2000) {
            tapCount = 1;
        } else {
            tapCount++;
            // The test is for exactly 5, so a sixth or seventh quick tap does nothing more.
            // Another send needs a pause of at least two seconds and then five more quick taps.
            if (tapCount == 5) {
                // The log file is fetched through a callback. The current value of the checkin
                // controller's checkin is passed along, cast to Checkin.
                GoldCamera
                    .getInstance()
                    .getPlatform()
                    .getLogFile(
                        logFile -> {
                            if (logFile != null) {
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "logs@app.example" });
                                emailIntent.putExtra(
                                    Intent.EXTRA_SUBJECT,
                                    getResources().getString(R.string.app_name) + " Logs"
                                );
                                emailIntent.putExtra(Intent.EXTRA_TEXT, "open attachment to see logs");
                                emailIntent.setType("message/rfc822");
                                // The attachment is shared as a FileProvider content URI whose
                                // authority is the package name plus ".fileprovider". The fragment
                                // must still have a context when the callback runs.
                                emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                    getContext(), getContext().getPackageName() + ".fileprovider", logFile));
                                startActivityForResult(Intent.createChooser(emailIntent, "Choose an Email client :"), 1);
                            } else {
                                // runOnUiThread puts the toast on the main thread, whatever thread
                                // delivers the callback.
                                this.getActivity()
                                    .runOnUiThread(
                                        () -> Toast.makeText(this.getContext(), "No logs available.", Toast.LENGTH_SHORT)
                                            .show()
                                    );
                            }
                        },
                        (Checkin) GoldCamera.getInstance().getPlatform().getCheckinController().getCheckin().getValue()
                    );
            }
        }
        // This runs on every tap, including one that resets the count, so each window runs from
        // the latest tap.
        lastTapTime = tapTime;
    }

    private TextView titleTextView;

    private TextView filterTextView;

    private ImageButton launchMoreButton;

    private ImageButton settingsButton;

    private Group launchGroup;

    /**
     * Builds and shows the settings popup under the settings button. It does nothing when the
     * fragment is detached. This method is called only from the settings click listener, which
     * onActivityCreated installs only when the app is launched, so the privacy-policy branch runs
     * only if that state has since become false.
     */
    private void showSettingsPopup() {
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            if (GoldCamera.getInstance().getAppState().isLaunched()) {
                View rootView = LayoutInflater.from(activity).inflate(R.layout.popupwindow_settings, null);
                // These defaults are shown if a lookup fails. Both lookups share one try block, so
                // if the user lookup throws after the version name was read, the version is kept
                // and the id falls back to 0.
                String versionStr = "0";
                int userId = 0;

                try {
                    versionStr = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                    userId = GoldCamera.getInstance().getUserRepository().getUser().getDeviceId();
                } catch (Exception exception) {
                    Timber.e(exception);
                    userId = 0;
                }

                TextView versionNumber = rootView.findViewById(R.id.textview_settings_version);
                // Locale.US keeps the number in ASCII digits whatever the device locale. For
                // example, version "1.2" and id 42 give "v. 1.2, 42".
                versionNumber.setText(String.format(Locale.US, "v. %s, %d", versionStr, userId));

                View privacyPolicy = rootView.findViewById(R.id.button_settings_privacy);
                // The privacy and terms buttons each send an ACTION_VIEW intent for a fixed web
                // address, which whatever app handles it will open.
                privacyPolicy.setOnClickListener(
                    view ->
                        this.startActivity(
                            new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://legal.example/privacypolicy.html")
                            )
                        )
                );

                View termsOfService = rootView.findViewById(R.id.button_settings_terms);
                termsOfService.setOnClickListener(
                    view ->
                        this.startActivity(
                            new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://legal.example/termsofuse.html")
                            )
                        )
                );

                View permissions = rootView.findViewById(R.id.button_settings_permissions);
                permissions.setOnClickListener(
                    view -> {
                        // Opens the system details screen for this app's package, where its
                        // permissions can be changed.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", this.getActivity().getPackageName(), null));
                        this.startActivity(intent);
                    }
                );

                View feedback = rootView.findViewById(R.id.button_settings_feedback);
                feedback.setOnClickListener(view -> this.startActivity(new Intent(activity, FeedbackActivity.class)));

                // The popup is focusable, so it takes focus and a touch outside it dismisses it.
                PopupWindow popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.showAsDropDown(settingsButton);
            } else {
                Intent intent = new Intent(activity, ActivityPrivacyPolicy.class);
                activity.overridePendingTransition(1, 0);
                this.startActivity(intent);
            }
        }
    }

    /**
     * These getters expose the views stored by onCreateView so other code can attach behaviour.
     * They return null until onCreateView has run.
     */
    public ImageButton getAlbumButton() {
        return albumButton;
    }

    public ImageButton getBackButton() {
        return backButton;
    }

    public TextView getBadgeTextView() {
        return badgeTextView;
    }

    public View getBottomBar() {
        return bottomBar;
    }

    public ImageButton getDeleteButton() {
        return deleteButton;
    }

    public ImageButton getEditButton() {
        return editButton;
    }

    public ImageButton getFilterButton() {
        return filterButton;
    }

    public ViewGroup getFilterButtonContainer() {
        return filterButtonContainer;
    }

    public ImageButton getLaunchMoreButton() {
        return launchMoreButton;
    }

    public ImageButton getMoreButton() {
        return moreButton;
    }

    public ViewPager getPhotoViewPager() {
        return photoViewPager;
    }

    public ImageButton getShareButton() {
        return shareButton;
    }

    public View getTopBar() {
        return topBar;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity is attached by now, so getActivity() is non-null here and in the
        // ViewModelProviders call below.
        screenOrientation = getActivity().getResources().getConfiguration().orientation;

        // The model is scoped to the activity, so its state is shared with whatever else uses that
        // activity's GalleryViewModel. The badge is hidden on every creation, before the observers
        // are attached.
        GalleryViewModel viewModel = ViewModelProviders.of(getActivity()).get(GalleryViewModel.class);
        viewModel.setBadgeVisible(false);

        // The observers use this fragment as their lifecycle owner. A null value counts as false,
        // so null hides the bars.
        viewModel
            .areBarsVisible()
            .observe(
                this,
                areBarsVisible -> {
                    if (areBarsVisible != null && areBarsVisible.booleanValue()) {
                        showBars();
                    } else {
                        hideBars();
                    }
                }
            );
        viewModel
            .isBadgeVisible()
            .observe(
                this,
                isBadgeVisible -> {
                    badgeTextView.setVisibility(isBadgeVisible != null && isBadgeVisible.booleanValue() ? View.VISIBLE : View.GONE);
                }
            );

        viewModel
            .getBadgeCount()
            .observe(
                this,
                badgeCount -> {
                    // A null count is ignored and the previous text stays.
                    if (badgeCount != null) {
                        badgeTextView.setText(badgeCount.toString());
                    }
                }
            );

        viewModel
            .isTimeTravelFeatureDotVisible()
            .observe(
                this,
                isDotVisible -> {
                    timeTravelFeatureDot.setVisibility(isDotVisible != null && isDotVisible.booleanValue() ? View.VISIBLE : View.GONE);
                }
            );

        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            albumButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            launchGroup.setVisibility(View.VISIBLE);

            // This label is set first so the selector-mode branch below can overwrite it. Swapping
            // the two steps would always show the stickers label.
            filterTextView.setText(R.string.all_stickers);

            settingsButton.setOnClickListener(view -> this.showSettingsPopup());

            // The back button's rotation is reset to 0 only in landscape. In portrait it keeps
            // whatever rotation it already has.
            backButton.setImageResource(R.drawable.ic_chevron_right_white_24dp);
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                backButton.setRotation(0f);
            }

            if (GoldCamera.getInstance().getAppState().isShowGallerySelector()) {
                titleTextView.setText(R.string.all_timetravel);
                filterTextView.setText(R.string.all_timetravel);
                filterButton.setImageResource(R.drawable.ic_time_travel);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.gallery, container, false);
        filterButtonContainer = rootView.findViewById(R.id.filterButtonContainer);
        backButton = rootView.findViewById(R.id.backButton);
        albumButton = rootView.findViewById(R.id.albumButton);
        moreButton = rootView.findViewById(R.id.moreButton);
        filterButton = rootView.findViewById(R.id.filterButton);
        badgeTextView = rootView.findViewById(R.id.badgeTextView);
        shareButton = rootView.findViewById(R.id.shareButton);
        editButton = rootView.findViewById(R.id.editButton);
        deleteButton = rootView.findViewById(R.id.deleteButton);
        topBar = rootView.findViewById(R.id.topBar);
        bottomBar = rootView.findViewById(R.id.bottomBar);
        photoViewPager = rootView.findViewById(R.id.photoViewPager);
        // The send-logs button is held only locally. Its one job is to feed taps to sendLogs.
        Button sendLogsButton = rootView.findViewById(R.id.sendLogsButton);
        timeTravelFeatureDot = rootView.findViewById(R.id.timeTravelFeatureDot);
        launchGroup = rootView.findViewById(R.id.group_gallery_launch);
        launchMoreButton = rootView.findViewById(R.id.imagebutton_gallery_launchmore);
        settingsButton = rootView.findViewById(R.id.imagebutton_gallery_settings);
        filterTextView = rootView.findViewById(R.id.textview_gallery_filter);
        titleTextView = rootView.findViewById(R.id.textview_gallery_title);

        sendLogsButton.setOnClickListener(view -> sendLogs());

        return rootView;
    }

    /**
     * Animates in only the bars that are currently INVISIBLE. A bar that is already visible does
     * not restart its animation, and a GONE bar stays hidden. Portrait slides the top bar down and
     * the bottom bar up; any other orientation slides them in from the left and the right.
     */
    private void showBars() {
        if (topBar.getVisibility() == View.INVISIBLE) {
            int topResId = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? R.anim.slide_in_down : R.anim.slide_in_left;
            Animation topAnim = AnimationUtils.loadAnimation(getActivity(), topResId);
            topBar.startAnimation(topAnim);
            topBar.setVisibility(View.VISIBLE);
        }
        if (bottomBar.getVisibility() == View.INVISIBLE) {
            int bottomResId = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? R.anim.bottom_up : R.anim.slide_in_right;
            Animation bottomAnim = AnimationUtils.loadAnimation(getActivity(), bottomResId);
            bottomBar.startAnimation(bottomAnim);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors showBars. It sets INVISIBLE rather than GONE, which keeps the bars' layout space and
     * matches the INVISIBLE check that showBars uses to bring them back.
     */
    private void hideBars() {
        if (topBar.getVisibility() == View.VISIBLE) {
            int topResId = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? R.anim.slide_out_up : R.anim.slide_out_left;
            Animation topAnim = AnimationUtils.loadAnimation(getActivity(), topResId);
            topBar.startAnimation(topAnim);
            topBar.setVisibility(View.INVISIBLE);
        }
        if (bottomBar.getVisibility() == View.VISIBLE) {
            int bottomResId = screenOrientation == Configuration.ORIENTATION_PORTRAIT ? R.anim.bottom_down : R.anim.slide_out_right;
            Animation bottomAnim = AnimationUtils.loadAnimation(getActivity(), bottomResId);
            bottomBar.startAnimation(bottomAnim);
            bottomBar.setVisibility(View.INVISIBLE);
        }
    }
}
