/*
 * Shows one-time onboarding hint images in a container and reports a HintEvent for each hint it
 * shows. Which hint appears depends on the user's session count and on boolean flags kept in
 * SharedPreferences. Each flag defaults to true and is set to false when its hint is shown, so a
 * hint returns only if those preferences are cleared. onFirstFilterLoad and onPoiSelected choose
 * and show hints, while hideHints and isVisible only touch the container's visibility.
 */
package com.pelvovel.goldcamera.hint;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvovel.cameraplus.sdk.user.UserRepository;
import com.pelvovel.cameraplus.sdk.userevent.HintEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;
import com.pelvovel.goldcamera.root.R;

public class HintController {
    private ViewGroup hintContainer;
    private ImageView hintImage;
    private UserRepository userRepository;
    private UserEventReporter eventReporter;
    private SharedPreferences preferences;

    public HintController(
            ViewGroup hintContainer,
            ImageView hintImage,
            Context context,
            UserRepository userRepository,
            UserEventReporter eventReporter
    ) {
        this.hintContainer = hintContainer;
        this.hintImage = hintImage;
        this.userRepository = userRepository;
        this.eventReporter = eventReporter;
        // Mode 0 is Context.MODE_PRIVATE; all three hint flags live in this one preference file.
        this.preferences = context.getSharedPreferences("PREF_USER_INFO", 0);
    }

    public void hideHints() {
        this.hintContainer.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return this.hintContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * At most one hint per call; the intro takes precedence, so with sessionCount 3 the first call
     * shows intro_hint and only a later call (count still at least 3) shows ic_hint_two.
     */
    public void onFirstFilterLoad() {
        int sessionCount = userRepository.getUser().getSessionCount();
        boolean showHint = false;
        int hintResource = 0;

        // With zero sessions nothing is shown and no flag changes.
        if (sessionCount >= 1) {
            if (preferences.getBoolean("shouldShowIntroFirstTime", true)) {
                hintResource = R.drawable.intro_hint;
                // The flag is cleared with apply() before display, so the hint is not repeated
                // even if the view is later hidden.
                preferences.edit().putBoolean("shouldShowIntroFirstTime", false).apply();
                showHint = true;

                eventReporter.reportEvent(
                        new HintEvent(HintEvent.HintType.INTRO));
            } else if (sessionCount >= 3
                    && preferences.getBoolean("shouldShowIntroHintSecondTime", true)) {
                hintResource = R.drawable.ic_hint_two;
                preferences.edit().putBoolean("shouldShowIntroHintSecondTime", false).apply();
                showHint = true;

                eventReporter.reportEvent(
                        new HintEvent(HintEvent.HintType.THIRD_SESSION));
            }
        }

        // hintResource stays 0 when no branch matched; this guard keeps 0 from reaching
        // setImageResource.
        if (showHint) {
            hintImage.setImageResource(hintResource);
            hintContainer.setVisibility(View.VISIBLE);
        }
    }

    public void onPoiSelected() {
        // This key differs from the intro keys, so the point-of-interest hint is tracked
        // independently of session count.
        if (preferences.getBoolean("shouldShowIntroHintFirstTime", true)) {
            preferences.edit().putBoolean("shouldShowIntroHintFirstTime", false).apply();
            hintImage.setImageResource(R.drawable.ic_hint_one);
            hintContainer.setVisibility(View.VISIBLE);

            eventReporter.reportEvent(
                    new HintEvent(HintEvent.HintType.SELECT_POI));
        }
    }
}
