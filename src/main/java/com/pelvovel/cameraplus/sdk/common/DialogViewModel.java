/*
 * Holds what a dialog should show: a title, a message, a cancelable flag and an ordered list of
 * buttons, each pairing an int slot, a label and a click listener.
 */
package com.pelvovel.cameraplus.sdk.common;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

public class DialogViewModel {

	private String title;
	private String message;
	/**
	 * Starts empty so that addButton works without a prior setButtons, and buttons keep the order
	 * in which they were added.
	 */
	private List<Button> buttons = new ArrayList<>();
	private boolean cancelable;

	public void addButton(Button button) {
		this.buttons.add(button);
	}

	public List<Button> getButtons() {
		return buttons;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	/**
	 * Replaces the held list reference, so later addButton calls append to the caller's list, and
	 * a null argument would make them fail.
	 */
	public void setButtons(List<Button> buttons) {
		this.buttons = buttons;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public static class Button {
		private int whichButton;
		private String text;
		private DialogInterface.OnClickListener onClickListener;

		public Button(int whichButton, String text, DialogInterface.OnClickListener onClickListener) {
			this.whichButton = whichButton;
			this.text = text;
			this.onClickListener = onClickListener;
		}

		public DialogInterface.OnClickListener getOnClickListener() {
			return onClickListener;
		}

		public String getText() {
			return text;
		}

		public int getWhichButton() {
			return whichButton;
		}
	}
}
