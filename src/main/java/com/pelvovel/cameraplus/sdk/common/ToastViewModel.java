/*
 * Immutable pair of a toast message and its duration value, both set once in the constructor.
 */
package com.pelvovel.cameraplus.sdk.common;

public class ToastViewModel {
	private String message;
	private int duration;

	public ToastViewModel(String message, int duration) {
		this.message = message;
		this.duration = duration;
	}

	public int getDuration() {
		return duration;
	}

	public String getMessage() {
		return message;
	}
}
