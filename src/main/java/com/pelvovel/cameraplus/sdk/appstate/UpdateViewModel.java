/*
 * Builds the dialog description for the app-update prompt and sends the user to the Play Store
 * listing of the running app's package. A forced update gives a non-cancelable dialog with one
 * button, while an optional one is cancelable and has accept and decline buttons.
 */
package com.pelvovel.cameraplus.sdk.appstate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;

public class UpdateViewModel {

  private boolean forced;

  public UpdateViewModel(boolean forced) {
    this.forced = forced;
  }

  private void openPlayStore(Activity activity) {
    String appPackageName = activity.getPackageName();
    try {
      // Tries the market: scheme first and falls back to the web listing URL when no activity can
      // handle it.
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
    } catch (ActivityNotFoundException anfe) {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
    }
  }

  public DialogViewModel getDialogViewModel(final Activity activity) {
    DialogViewModel dialogViewModel = new DialogViewModel();
    if (forced) {
      dialogViewModel.setTitle("TIME TO UPDATE!");
      dialogViewModel.setCancelable(false);
      dialogViewModel.setMessage("You are using a version that is no longer supported. Please update to continue using the camera.");
      // Unlike the optional branch, this click handler does not dismiss the dialog itself.
      dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, "Go To PlayStore", (dialog, which) -> openPlayStore(activity)));
    } else {
      dialogViewModel.setTitle("PREVIOUS VERSION");
      dialogViewModel.setCancelable(true);
      dialogViewModel.setMessage("An improved and updated version is available. Would you like to update now? It's easy and quick!");
      dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_POSITIVE, "Yes, go to PlayStore", (dialog, which) -> {
        openPlayStore(activity);
        dialog.dismiss();
      }));
      dialogViewModel.addButton(new DialogViewModel.Button(DialogInterface.BUTTON_NEGATIVE, "No, not right now", (dialog, which) -> dialog.dismiss()));
    }

    return dialogViewModel;
  }

}
