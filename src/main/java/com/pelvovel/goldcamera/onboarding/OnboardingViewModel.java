package com.pelvovel.goldcamera.onboarding;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * First-use coach marks on the camera screen: START points at the places button, GALLERY at the
 * gallery button, DONE ends them. Steps are emitted only while onboarding runs; once it is done (a
 * flag in "PREF_USER_INFO", as the hints keep theirs) it finishes at once and emits no step.
 */
public class OnboardingViewModel extends AndroidViewModel {

    public enum Step {
        START, GALLERY, DONE
    }

    private final SharedPreferences preferences;
    private final MutableLiveData<Step> step = new MutableLiveData<>();
    private final MutableLiveData<Boolean> finished = new MutableLiveData<>();
    private final MutableLiveData<Integer> topMargin = new MutableLiveData<>();

    public OnboardingViewModel(@NonNull Application application) {
        super(application);
        // Mode 0 is Context.MODE_PRIVATE.
        preferences = application.getSharedPreferences("PREF_USER_INFO", 0);
        if (preferences.getBoolean("shouldShowOnboarding", true)) {
            step.setValue(Step.START);
        } else {
            finished.setValue(true);
        }
    }

    public LiveData<Step> getStep() {
        return step;
    }

    public LiveData<Boolean> getFinished() {
        return finished;
    }

    public LiveData<Integer> getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(int margin) {
        topMargin.setValue(margin);
    }

    /**
     * Moves to the next step; reaching DONE stores the flag and finishes.
     */
    public void next() {
        Step current = step.getValue();
        if (current == null || current == Step.DONE) {
            return;
        }
        Step nextStep = Step.values()[current.ordinal() + 1];
        step.setValue(nextStep);
        if (nextStep == Step.DONE) {
            preferences.edit().putBoolean("shouldShowOnboarding", false).apply();
            finished.setValue(true);
        }
    }
}
