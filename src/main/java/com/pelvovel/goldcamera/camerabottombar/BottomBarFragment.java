/*
 * Drives the camera's bottom control bar: it inflates the bar, forwards button taps to the hosting
 * activity and mirrors an activity-scoped BottomBarViewModel onto the views. onCreateView must run
 * first because it looks up every view that the observers registered later in onActivityCreated
 * write to. The bar has two view sets, the default one and a "launch" one used while the app state
 * reports launched, and most updates touch whichever set is active or both. updateRecordState is
 * the core: it combines the photo/video mode with the last applied record state to pick
 * record-button animations, enabled states and which controls stay visible.
 */
package com.pelvovel.goldcamera.camerabottombar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.activity.ActivityGalleryPreview;
import com.pelvovel.goldcamera.camera.CameraButton;
import com.pelvovel.goldcamera.camera.OnCameraButtonListener;
import com.pelvovel.goldcamera.common.RecordState;
import com.pelvovel.goldcamera.root.R;
import com.pelvovel.goldcamera.util.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class BottomBarFragment extends Fragment {
    
    /**
     * Views are looked up once in onCreateView and reused by every observer; each launch-prefixed
     * field is the counterpart shown instead of its default view while the app is launched.
     */
    private TextView badgeTextView;
    private View filterButtonContainer;
    private View galleryContainer;
    private ImageButton galleryButton;
    private ImageButton toggleButton;
    private ImageView galleryFeatureDot;
    private ImageView geoFeatureDot;
    private ImageButton recordButton;
    /**
     * Views turned together on orientation changes; the first entry's rotation stands for all of
     * them.
     */
    private List<View> rotatingViews;
    private View barView;
    private BottomBarViewModel viewModel;
    /**
     * Last state applied by updateRecordState, used to tell transitions apart; it is null while in
     * photo mode.
     */
    private RecordState recordState;
    private Group launchViews;
    private Group defaultViews;
    private TextView launchBadgeTextView;
    private View launchFilterContainer;
    private ImageButton launchGalleryButton;
    private View launchGalleryContainer;
    private ImageView launchFeatureDot;
    private ImageView launchGalleryFeatureDot;
    private ImageButton cameraModeButton;
    private ImageButton videoModeButton;
    
    private void showBar() {
        // Only acts when the bar is currently INVISIBLE, so repeated "visible" updates don't
        // replay the slide-up animation.
        if (barView.getVisibility() == View.INVISIBLE) {
            barView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(barView.getContext(), R.anim.bottom_up);
            barView.startAnimation(anim);
        }
    }
    
    private void dispatchButtonClick(CameraButton id) {
        // Clicks are silently dropped when the host activity does not implement
        // OnCameraButtonListener.
        if (getActivity() instanceof OnCameraButtonListener) {
            ((OnCameraButtonListener) getActivity()).onClick(this, id);
        }
    }
    
    private void updateRecordState(RecordState state) {
        Boolean isPhotoMode = viewModel.isPhotoMode().getValue();
        // Unboxed directly; the view model seeds photoMode with true, so the value is set before
        // any observer runs.
        if (isPhotoMode) {
            // photo
            recordButton.setImageResource(R.drawable.photo);
            recordButton.setEnabled(true);
            toggleButton.setEnabled(true);
            galleryContainer.setVisibility(View.VISIBLE);
            filterButtonContainer.setVisibility(View.VISIBLE);
            // Clearing the state makes the next switch to video mode differ from recordState, so
            // the early return below cannot skip it.
            state = null;
        } else {
            // video
            if (recordState == state) {
                // Same state as last applied: the animated drawables must not be restarted.
                return;
            }
            // Any state other than IDLE or STOPPING counts as an active recording: the button
            // morphs to "stop" and the side controls hide.
            if (state != RecordState.IDLE && state != RecordState.STOPPING) {
                // Skips the morph when leaving STARTING for another active state, e.g. STARTING
                // then RECORDING, because the animation already ran on STARTING.
                if (state == RecordState.STARTING || recordState != RecordState.STARTING) {
                    recordButton.setImageResource(R.drawable.ic_record_to_stop);
                    ((AnimatedVectorDrawable) recordButton.getDrawable()).start();
                }
                if (GoldCamera.getInstance().getAppState().isLaunched()) {
                    launchGalleryContainer.setVisibility(View.INVISIBLE);
                    launchFilterContainer.setVisibility(View.INVISIBLE);
                } else {
                    galleryContainer.setVisibility(View.INVISIBLE);
                    filterButtonContainer.setVisibility(View.INVISIBLE);
                }
                // Tap sounds on the camera toggle are muted while recording and restored in the
                // IDLE/STOPPING branch below.
                toggleButton.setSoundEffectsEnabled(false);
            } else {
                // Coming from photo mode (recordState null) the drawable is only set, without
                // starting its animation.
                if (recordState == null) {
                    recordButton.setImageResource(R.drawable.ic_record_to_stop);
                } else if (state != RecordState.STOPPING && recordState == RecordState.STOPPING) {
                } else {
                    // Plays when a recording ends, e.g. RECORDING then STOPPING; a later STOPPING
                    // then IDLE hits the empty branch above and keeps this drawable.
                    recordButton.setImageResource(R.drawable.ic_stop_to_record);
                    ((AnimatedVectorDrawable) recordButton.getDrawable()).start();
                }
                if (GoldCamera.getInstance().getAppState().isLaunched()) {
                    launchGalleryContainer.setVisibility(View.VISIBLE);
                    launchFilterContainer.setVisibility(View.VISIBLE);
                } else {
                    galleryContainer.setVisibility(View.VISIBLE);
                    filterButtonContainer.setVisibility(View.VISIBLE);
                }
                toggleButton.setSoundEffectsEnabled(true);
            }
            
            // Only IDLE and RECORDING accept taps; transitional states such as STARTING and
            // STOPPING disable both buttons until they settle.
            if (state == RecordState.IDLE || state == RecordState.RECORDING) {
                recordButton.setEnabled(true);
                toggleButton.setEnabled(true);
            } else {
                recordButton.setEnabled(false);
                toggleButton.setEnabled(false);
            }
            // The photo/video mode switch is shown only while idle, so the mode cannot change
            // during a recording.
            if (state == RecordState.IDLE) {
                cameraModeButton.setVisibility(View.VISIBLE);
                videoModeButton.setVisibility(View.VISIBLE);
            } else {
                cameraModeButton.setVisibility(View.GONE);
                videoModeButton.setVisibility(View.GONE);
            }
        }
        recordState = state;
    }
    
    private void hideBar() {
        // Only hides a bar that is VISIBLE, which keeps the slide-down animation from replaying.
        if (barView.getVisibility() == View.VISIBLE) {
            barView.setVisibility(View.INVISIBLE);
            Animation anim = AnimationUtils.loadAnimation(barView.getContext(), R.anim.bottom_down);
            barView.startAnimation(anim);
        }
    }
    
    private void openGalleryPreview() {
        Activity activity = getActivity();
        // getActivity() is null once the fragment is detached, in which case the tap opens
        // nothing.
        if (activity != null) {
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            Intent src = new Intent(activity, ActivityGalleryPreview.class);
            startActivity(src);
        }
    }
    
    public ImageButton getGalleryButton() {
        // Returns whichever gallery button is actually on screen for the current app state.
        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            return launchGalleryButton;
        } else {
            return galleryButton;
        }
    }
    
    @Override
    @SuppressLint("SetTextI18n")
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    
        // Scoped to the activity, so the activity and other fragments share this instance and the
        // same LiveData values.
        viewModel = ViewModelProviders.of(requireActivity()).get(BottomBarViewModel.class);
        // Badge count and visibility are reset every time the fragment's activity is created.
        viewModel.setBadgeCount(0);
        viewModel.setBadgeVisible(false);
        
        viewModel.isBadgeVisible().observe(getViewLifecycleOwner(), visible -> {
            // A null value hides the badge as well as false.
            int visibility = (visible != null && visible) ? View.VISIBLE : View.GONE;
            badgeTextView.setVisibility(visibility);
            launchBadgeTextView.setVisibility(visibility);
        });

        viewModel.getBadgeCount().observe(getViewLifecycleOwner(), count -> {
            if (count == null) {
                return;
            }
            badgeTextView.setText(count.toString());
            launchBadgeTextView.setText(count.toString());
        });

        viewModel.getOrientation().observe(getViewLifecycleOwner(), orientation -> {
            if (orientation == null) {
                return;
            }
            // MathUtils.getShortestRotation gives the delta from the current angle to the target,
            // and rotationBy applies that relative delta to every view, so all views must share
            // one rotation for this to stay correct.
            float currentAngle = rotatingViews.get(0).getRotation();
            float degree = MathUtils.getShortestRotation(currentAngle, orientation.getAngle());
            for (View v: rotatingViews) {
                v.animate().rotationBy(degree).setDuration(200).start();
            }
        });
        
        viewModel.isBarVisible().observe(getViewLifecycleOwner(), visible -> {
            if (visible != null && visible) {
                showBar();
            } else {
                hideBar();
            }
        });
        
        viewModel.isGeoFeatureDotVisible().observe(getViewLifecycleOwner(), visible -> {
            int visibility = (visible != null && visible) ? View.VISIBLE : View.GONE;
            geoFeatureDot.setVisibility(visibility);
            launchFeatureDot.setVisibility(visibility);
        });
        
        viewModel.isGalleryFeatureDotVisible().observe(getViewLifecycleOwner(), visible -> {
            int visibility = (visible != null && visible) ? View.VISIBLE : View.GONE;
            galleryFeatureDot.setVisibility(visibility);
            launchGalleryFeatureDot.setVisibility(visibility);
        });
        
        viewModel.isPhotoMode().observe(getViewLifecycleOwner(), isPhotoMode -> {
            RecordState state;
            // The selected mode icon is drawn fully opaque (alpha 255), the other dimmed to 103.
            if (isPhotoMode) {
                cameraModeButton.setImageAlpha(255);
                videoModeButton.setImageAlpha(103);
                // Photo mode passes null; video mode passes the current record state so the record
                // button reflects it immediately.
                state = null;
            } else {
                cameraModeButton.setImageAlpha(103);
                videoModeButton.setImageAlpha(255);
                state = viewModel.getRecordState().getValue();
            }
            updateRecordState(state);
        });
        
        // Both this and the mode observer call updateRecordState; its equality check keeps a
        // repeated state from re-running animations.
        viewModel.getRecordState().observe(getViewLifecycleOwner(), this::updateRecordState);
        
        // In launched mode the launch views replace the default ones and the camera toggle is
        // hidden.
        if (GoldCamera.getInstance().getAppState().isLaunched()) {
            launchViews.setVisibility(View.VISIBLE);
            defaultViews.setVisibility(View.INVISIBLE);
            toggleButton.setVisibility(View.INVISIBLE);
        }
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        
        // Views are inflated here, before onActivityCreated attaches observers that use them.
        barView = inflater.inflate(R.layout.camera_bottom_bar, container, false);
        badgeTextView = barView.findViewById(R.id.badgeTextView);
        galleryButton = barView.findViewById(R.id.galleryButton);
        geoFeatureDot = barView.findViewById(R.id.geoFeatureDot);
        galleryFeatureDot = barView.findViewById(R.id.galleryFeatureDot);
        launchFeatureDot = barView.findViewById(R.id.imageview_bottombar_launchfeaturedot);
        launchViews = barView.findViewById(R.id.group_bottombar_launchviews);
        defaultViews = barView.findViewById(R.id.group_bottombar_defaultviews);
        launchBadgeTextView = barView.findViewById(R.id.textview_bottombar_launchbadge);
        launchGalleryButton = barView.findViewById(R.id.imagebutton_bottombar_gallery);
        launchGalleryFeatureDot = barView.findViewById(R.id.imageview_bottombar_galleryfeaturedot);
        cameraModeButton = barView.findViewById(R.id.imagebutton_bottombar_cameramode);
        videoModeButton = barView.findViewById(R.id.imagebutton_bottombar_videomode);
        
        ImageButton filterButton = barView.findViewById(R.id.filterButton);
        toggleButton = barView.findViewById(R.id.toggleButton);
        recordButton = barView.findViewById(R.id.cameraButton);
        filterButtonContainer = barView.findViewById(R.id.filterButtonContainer);
        launchFilterContainer = barView.findViewById(R.id.container_bottombar_launchfilter);
        galleryContainer = barView.findViewById(R.id.galleryContainer);
        launchGalleryContainer = barView.findViewById(R.id.container_bottombar_gallery);
        
        // The order matters only for the first entry, whose rotation the orientation observer
        // reads as the current angle.
        rotatingViews = new ArrayList<>();
        rotatingViews.add(filterButtonContainer);
        rotatingViews.add(toggleButton);
        rotatingViews.add(recordButton);
        rotatingViews.add(galleryContainer);
        rotatingViews.add(launchFilterContainer);
        rotatingViews.add(launchGalleryContainer);
        rotatingViews.add(cameraModeButton);
        rotatingViews.add(videoModeButton);
        
        filterButton.setOnClickListener(v -> dispatchButtonClick(CameraButton.FILTER));
        toggleButton.setOnClickListener(v -> dispatchButtonClick(CameraButton.SWITCH_CAMERA));
        recordButton.setOnClickListener(v -> dispatchButtonClick(CameraButton.ACTION));
        // A gallery tap both notifies the activity and opens the preview screen itself.
        galleryButton.setOnClickListener(v -> {
            dispatchButtonClick(CameraButton.GALLERY);
            openGalleryPreview();
        });
        launchGalleryButton.setOnClickListener(view -> {
            dispatchButtonClick(CameraButton.GALLERY);
            openGalleryPreview();
        });
        barView.findViewById(R.id.imagebutton_bottombar_launchfilter).setOnClickListener(view -> dispatchButtonClick(CameraButton.FILTER));
        
        // The mode buttons only write to the view model; the photoMode observer then updates the
        // icons and the record button.
        cameraModeButton.setOnClickListener(view -> viewModel.setPhotoMode(true));
        videoModeButton.setOnClickListener(view -> viewModel.setPhotoMode(false));
    
        return barView;
    }
}
