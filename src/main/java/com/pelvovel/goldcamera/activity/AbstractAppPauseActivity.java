package com.pelvovel.goldcamera.activity;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An abstract activity that calls back into an {@link AbstractAppPauseApplication} when it becomes
 * visible and invisible to the user. This is useful for triggering behavior when the app is
 * resumed and paused.
 */
public abstract class AbstractAppPauseActivity extends AppCompatActivity{
  private AbstractAppPauseApplication application;
  /**
   * Set when this instance's last stop came from an orientation change that did not decrement the
   * application's started count, or when it was recreated after such a stop.
   */
  private boolean pausedForConfigChange;
  private static final String PAUSED_FOR_CONFIG_CHANGE = "pausedForConfigChange";
  private boolean treatRotationAsAppPause = false;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.application = (AbstractAppPauseApplication) this.getApplication();
    // A rotation's new instance takes over the counts of the one it replaces.
    pausedForConfigChange = savedInstanceState != null && savedInstanceState.getBoolean(PAUSED_FOR_CONFIG_CHANGE);
    if (!pausedForConfigChange) {
      application.onActivityCreated();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(PAUSED_FOR_CONFIG_CHANGE, !treatRotationAsAppPause && isChangingConfigurationsForPause());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Every destroy is paired with the onActivityCreated call made in onCreate; a rotation skips both.
    if (!pausedForConfigChange) {
      application.onDestroy();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Skipped after a rotation stop, because that stop did not decrement the count. This keeps the
    // start and stop calls balanced.
    if (!pausedForConfigChange) {
      application.onStart();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Cleared before each decision so that a stale value cannot suppress a later real start.
    pausedForConfigChange = false;
    //allow treating rotations as entering and leaving the app
    if(treatRotationAsAppPause){
      application.onStop();
    }else{
      pausedForConfigChange = isChangingConfigurationsForPause();
      if (!pausedForConfigChange) {
        application.onStop();
      }
    }
  }

  /**
   * Helper method for determining if an activity is being stopped due to an orientation change.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private boolean isChangingConfigurationsForPause() {
    // Before Honeycomb isChangingConfigurations is unavailable, so only the mask is checked. Only
    // orientation changes count; any other configuration change is treated as a normal stop.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isChangingConfigurations()) {
      return (getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION;
    }
    return false;
  }

  protected void setTreatRotationAsAppPause(boolean treatRotationAsAppPause) {
    this.treatRotationAsAppPause = treatRotationAsAppPause;
  }
}
