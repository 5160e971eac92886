/*
 * Maps a rotation angle in degrees to the nearest of four orientations, each of which holds its
 * exact angle.
 */
package com.pelvovel.cameraplus.sdk.common;

public enum ScreenOrientation {
	PORTRAIT(0),
	LANDSCAPE(90),
	REVERSE_PORTRAIT(180),
	REVERSE_LANDSCAPE(270);

	private final int angle;

	ScreenOrientation(int angle) {
		this.angle = angle;
	}

	public static ScreenOrientation fromAngle(int angle) {
		// Normalises the angle into 0..359 first, so -90 becomes 270 and gives REVERSE_LANDSCAPE,
		// while 45 and 316 both stay PORTRAIT.
		angle %= 360;
		if (angle < 0) {
			angle += 360;
		}
		if (angle > 45 && angle <= 315) {
			if (angle <= 135) {
				return LANDSCAPE;
			} else if (angle <= 225) {
				return REVERSE_PORTRAIT;
			} else {
				return REVERSE_LANDSCAPE;
			}
		}

		return PORTRAIT;
	}

	public int getAngle() {
		return angle;
	}

	public boolean isPortrait() {
		return this == PORTRAIT || this == REVERSE_PORTRAIT;
	}
}
