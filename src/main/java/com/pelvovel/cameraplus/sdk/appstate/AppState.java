/*
 * Holds app-wide state for the update prompt and exposes it as LiveData so an observer can show
 * the dialog.
 */
package com.pelvovel.cameraplus.sdk.appstate;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.Event;

public class AppState {

  private MutableLiveData<Event<UpdateViewModel>> updateViewModel = new MutableLiveData<>();
  /**
   * Set before posting because postValue applies the value later on the main thread, so getValue
   * alone would let two quick calls both post; it never resets, so one instance offers the prompt
   * once.
   */
  private boolean dialogShown = false;

  public LiveData<Event<UpdateViewModel>> getUpdateViewModel() {
    return updateViewModel;
  }

  public void showUpdateDialog(boolean forced) {
    if (updateViewModel.getValue() == null && !dialogShown) {
      dialogShown = true;
      updateViewModel.postValue(new Event<>(new UpdateViewModel(forced)));
    }
  }

}
