package com.pelvovel.goldcamera.activity;

import android.app.Application;

/**
 * An abstract application that calls back into a set of methods when the app becomes active and
 * visible to the user and when it is paused.
 */
public abstract class AbstractAppPauseApplication extends Application {
  /*
   * startedCount is incremented in each activity's onStart and decremented in its onStop.
   * createdCount is incremented in each activity's onCreate and decremented in its onDestroy.
   */
  private int startedCount;
  private int createdCount;

  public AbstractAppPauseApplication() {
    startedCount = 0;
    createdCount = 0;
  }

  /**
   * Called when the started count drops to 0.
   */
  protected abstract void onAppPause();

  protected abstract void onAppResume();

  protected abstract void onAppDestroy();

  /**
   * Increments the number of created activities.
   */
  protected void onActivityCreated() {
    createdCount++;
  }

  protected void onDestroy() {
    // onAppDestroy fires each time the count reaches 0. Activities created afterwards start
    // counting again from 0.
    createdCount--;
    if (createdCount == 0) {
      // The last created activity has been destroyed.
      onAppDestroy();
    }
  }

  protected void onStart() {
    // Resume fires only on the 0 to 1 transition and is checked before the increment. Extra
    // activities starting while one is visible do not fire it.
    if (startedCount == 0) {
      onAppResume();
    }

    startedCount++;
  }

  protected void onStop() {
    // Assumes every stop is paired with an earlier start.
    startedCount--;

    if (startedCount == 0) {
      // No started activity is left.
      onAppPause();
    }
  }
}
