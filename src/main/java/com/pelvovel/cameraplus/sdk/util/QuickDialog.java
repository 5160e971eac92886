/*
 * Turns a DialogViewModel into an AlertDialog. Title, message and cancelability go through the
 * builder, then each model button is attached to the created dialog before it is shown.
 */
package com.pelvovel.cameraplus.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.pelvovel.cameraplus.sdk.common.DialogViewModel;

/**
 * Shows a <code>DialogViewModel</code> programmatically.
 */
public class QuickDialog {
	public static void show(DialogViewModel viewModel, Activity activity) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle(viewModel.getTitle())
				.setMessage(viewModel.getMessage())
				.setCancelable(viewModel.isCancelable());

		AlertDialog dialog = dialogBuilder.create();

		// An empty button list yields a dialog with no buttons.
		for (DialogViewModel.Button button : viewModel.getButtons()) {
			dialog.setButton(button.getWhichButton(), button.getText(), button.getOnClickListener());
		}

		dialog.show();
	}
}
