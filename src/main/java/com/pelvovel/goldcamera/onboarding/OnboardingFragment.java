/*
 * Inflates a layout whose root view takes taps, then binds it to the activity-scoped
 * OnboardingViewModel: the step decides the text and visibility, and the top margin moves the
 * coach mark. onActivityCreated relies on onCreateView having run, since it reads getView().
 */
package com.pelvovel.goldcamera.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.pelvovel.goldcamera.root.R;

/**
 * Shows the coach mark of the current onboarding step over the camera screen, below the top bar; a
 * tap moves to the next step. Shows nothing when no step runs.
 */
public class OnboardingFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Getting the view model from the activity means this fragment shares the step and margin
        // with any other code holding that activity's instance, and the step survives the view
        // being recreated.
        OnboardingViewModel viewModel = ViewModelProviders.of(getActivity()).get(OnboardingViewModel.class);
        View root = getView();
        TextView coachMark = root.findViewById(R.id.onboardingCoachMark);
        // The whole root is the tap target; next() returns early on a null or DONE step, so extra
        // taps do nothing.
        root.setOnClickListener(v -> viewModel.next());
        viewModel.getStep().observe(getViewLifecycleOwner(), step -> {
            // DONE and null set no text; the old text stays but is hidden by the visibility line
            // below.
            if (step == OnboardingViewModel.Step.START) {
                coachMark.setText(R.string.onboarding_start);
            } else if (step == OnboardingViewModel.Step.GALLERY) {
                coachMark.setText(R.string.onboarding_gallery);
            }
            // Null means onboarding never started because it was already done, so it hides like
            // DONE.
            root.setVisibility(step == null || step == OnboardingViewModel.Step.DONE ? View.GONE : View.VISIBLE);
        });
        viewModel.getTopMargin().observe(getViewLifecycleOwner(), margin -> {
            // The cast assumes the parent layout gives MarginLayoutParams; setting them back makes
            // the new margin take effect.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) coachMark.getLayoutParams();
            params.topMargin = margin;
            coachMark.setLayoutParams(params);
        });
    }
}
