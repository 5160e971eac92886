package com.pelvovel.cameraplus.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Size;

import com.pelvovel.cameraplus.sdk.CPSdk;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;
import com.pelvovel.cameraplus.sdk.moveableprop.Layer;
import com.pelvovel.cameraplus.sdk.moveableprop.widget.entity.ImageEntity;

public class FilterUtils {
	/**
	 * Turns a point in image pixels into a Layer whose x and y are fractions of the image size.
	 * Vertical mode only normalises; other cases also scale, and landscape cases rotate.
	 */
	public static Layer fitSticker(PointF point, Size stickerSize, Size imageSize, ScreenOrientation screenOrientation,
	                               boolean landscapeVideoModeEnabled) {
		float x = 0.0f;
		float y = 0.0f;
		float scale = 1.0f;
		float rotationDegrees = 0.0f;

		// Any orientation reaching this branch that is neither portrait, LANDSCAPE nor
		// REVERSE_LANDSCAPE keeps the defaults: position 0,0, scale 1 and no rotation.
		if (!screenOrientation.isPortrait() || landscapeVideoModeEnabled) {
			if (screenOrientation.isPortrait()) {
				// Portrait orientation with landscape video mode enabled.
				scale = ((float) imageSize.getWidth() / (float) imageSize.getHeight()) * ((float) imageSize.getWidth() / (float) imageSize.getHeight());

				// The scale above is the aspect ratio squared. For example, 1080x1920 gives
				// 0.5625² ≈ 0.316.
				float widthScaled = (float) imageSize.getWidth() * scale;
				float heightScaled = (float) imageSize.getHeight() * scale;

				// This offset keeps the scaled image centred: (1080 - 341.7) / 2 ≈ 369.
				float scaledOffsetX = ((float) imageSize.getWidth() - widthScaled) / 2.0f;
				float scaledOffsetY = ((float) imageSize.getHeight() - heightScaled) / 2.0f;

				// The (1 - scale) term shifts by the part of half the sticker size lost to
				// scaling. Dividing by the image size normalises the result.
				x = (scaledOffsetX + (scale * point.x)
						- ((1.0f - scale) * (float) stickerSize.getWidth() / 2.0f))
						/ (float) imageSize.getWidth();
				y = (scaledOffsetY + (scale * point.y)
						- ((1.0f - scale) * (float) stickerSize.getHeight() / 2.0f))
						/ (float) imageSize.getHeight();
			} else if (screenOrientation == ScreenOrientation.LANDSCAPE) {
				// Go from video mode to landscape mode.
				rotationDegrees = 90.0f;

				// The point's axes are swapped and re-centred: px = cw + ch - y, py = x - cw + ch.
				// For 1080x1920, point (0,0) gives (1500, 420).
				float cw = (float) imageSize.getWidth() / 2.0f;
				float ch = (float) imageSize.getHeight() / 2.0f;
				float temp = point.x;
				float px = cw - point.y + ch;
				float py = temp - cw + ch;

				// x, y, scale are with respect to a landscape image when rotation applied
				scale = ((float) imageSize.getWidth() / (float) imageSize.getHeight());

				// Here scale is the plain aspect ratio, for example 0.5625 for 1080x1920, not its
				// square.
				float widthScaled = (float) imageSize.getWidth() * scale;
				float heightScaled = (float) imageSize.getHeight() * scale;

				float scaledOffsetX = ((float) imageSize.getWidth() - widthScaled) / 2.0f;
				float scaledOffsetY = ((float) imageSize.getHeight() - heightScaled) / 2.0f;

				// Half of both the sticker's width and its height appear because the 90-degree
				// rotation swaps the sticker's axes.
				x = (scaledOffsetX + (scale * px)
						- (float) stickerSize.getWidth() / 2.0f - (float) stickerSize.getHeight() / 2.0f
						+ ((1.0f - scale)
						* ((float) stickerSize.getHeight() / 2.0f)))
						/ (float) imageSize.getWidth();
				y = (scaledOffsetY + (scale * py)
						+ (float) stickerSize.getWidth() / 2.0f - (float) stickerSize.getHeight() / 2.0f
						- ((1.0f - scale)
						* ((float) stickerSize.getWidth() / 2.0f)))
						/ (float) imageSize.getHeight();
			} else if (screenOrientation == ScreenOrientation.REVERSE_LANDSCAPE) {
				// Go from video mode to reverse landscape mode.
				rotationDegrees = 270.0f;

				// This mirrors the landscape case: px = y - ch + cw, py = cw + ch - x. For
				// 1080x1920, point (0,0) gives (-420, 1500).
				float cw = (float) imageSize.getWidth() / 2.0f;
				float ch = (float) imageSize.getHeight() / 2.0f;
				float temp = point.y;
				float px = temp - ch + cw;
				float py = ch - point.x + cw;

				// x, y, scale are with respect to a landscape image when rotation applied
				scale = ((float) imageSize.getWidth() / (float) imageSize.getHeight());

				float widthScaled = (float) imageSize.getWidth() * scale;
				float heightScaled = (float) imageSize.getHeight() * scale;

				float scaledOffsetX = ((float) imageSize.getWidth() - widthScaled) / 2.0f;
				float scaledOffsetY = ((float) imageSize.getHeight() - heightScaled) / 2.0f;

				// The signs of the half-size terms are flipped relative to the landscape case to
				// match the 270-degree rotation.
				x = (scaledOffsetX + (scale * px)
						- (float) stickerSize.getWidth() / 2.0f + (float) stickerSize.getHeight() / 2.0f
						- ((1.0f - scale)
						* ((float) stickerSize.getHeight() / 2.0f)))
						/ (float) imageSize.getWidth();
				y = (scaledOffsetY + (scale * py)
						- (float) stickerSize.getWidth() / 2.0f - (float) stickerSize.getHeight() / 2.0f
						+ ((1.0f - scale)
						* ((float) stickerSize.getWidth() / 2.0f)))
						/ (float) imageSize.getHeight();
			}
		} else {
			// Fit sticker in video mode (vertical).
			x = point.x / (float) imageSize.getWidth();
			y = point.y / (float) imageSize.getHeight();
		}

		// A zero image width or height makes these coordinates infinite or NaN, since they are
		// float divisions.
		Layer sticker = new Layer();
		sticker.setRotationInDegrees(rotationDegrees);
		sticker.setX(x);
		sticker.setY(y);
		sticker.setScale(scale);

		return sticker;
	}

	/**
	 * Merges the image (bg) and sticker (fg) into a single image.
	 *
	 * @param bg                 Background image (usually a photo).
	 * @param fg                 Foreground image (the filter sticker).
	 * @param frameInfo          Description of the frame.
	 * @param stickerProperties  Description of the sticker properties (position, scale and rotation).
	 * @param photoRotationDegrees Used to orientate the photo.
	 * @return The final image that merges both the background and foreground images.
	 */
	public static Bitmap mergeImageAndSticker(Bitmap bg, Bitmap fg, Frame frameInfo,
	                                          CPSdk.StickerProperties stickerProperties,
	                                          int photoRotationDegrees) {
		// Create the bitmap and canvas
		Bitmap filteredImage = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), bg.getConfig());
		// The output copies bg's size and config. bg is drawn first so the sticker lands on top.
		Canvas canvas = new Canvas(filteredImage);

		// First, draw the photo.
		canvas.drawBitmap(bg, 0, 0, null);

		int screenWidth;
		int screenHeight;

		// screenWidth is always the shorter side and screenHeight the longer, so the entity is
		// laid out in portrait terms whatever the photo's orientation.
		if (canvas.getWidth() < canvas.getHeight()) {
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
		} else {
			screenWidth = canvas.getHeight();
			screenHeight = canvas.getWidth();
		}

		// Now create the sticker to merge with the photo.
		Layer sticker = new Layer();
		sticker.setX(stickerProperties.getX());
		sticker.setY(stickerProperties.getY());
		sticker.setScale(stickerProperties.getScale());
		sticker.setRotationInDegrees(stickerProperties.getRotation());

		// Position the sticker with respect to photo.
		ImageEntity imageEntity = new ImageEntity(sticker, fg, frameInfo, screenWidth, screenHeight);
		imageEntity.updateMatrix();
		Matrix matrix = imageEntity.getMatrix();

		// Each rotation turns about the origin, so the translate brings the sticker back inside
		// the canvas. Any other value, including 0, leaves the matrix as is.
		if (photoRotationDegrees == 90) {
			matrix.postRotate(-90f);
			matrix.postTranslate(0, canvas.getHeight());
		} else if (photoRotationDegrees == 270) {
			matrix.postRotate(90f);
			matrix.postTranslate(canvas.getWidth(), 0);
		} else if (photoRotationDegrees == 180) {
			matrix.postRotate(180f);
			matrix.postTranslate(canvas.getWidth(), canvas.getHeight());
		}

		// Finally, draw the sticker.
		canvas.drawBitmap(fg, matrix, null);

		return filteredImage;
	}

	public static Bitmap mergeImageAndTemplate(Bitmap rawPhoto, Bitmap template) {
		// Resize to match the template's dimensions.
		final Bitmap rawPhotoResized = BitmapUtils.getResizedBitmap(rawPhoto, template.getWidth(), template.getHeight());

		// Create the bitmap.
		Bitmap filteredImage = Bitmap.createBitmap(template.getWidth(), template.getHeight(), template.getConfig());

		// Create the canvas.
		Canvas canvas = new Canvas(filteredImage);

		// Draw the photo. If it is shorter than the template, the destination rectangle centers it vertically.
		Rect dst;

		// The gap is split top and bottom; 1920 against 1800 leaves 60 each. An odd gap makes dst
		// one pixel taller, stretching the photo slightly.
		if (rawPhotoResized.getHeight() < template.getHeight()) {
			int heightDifference = template.getHeight() - rawPhotoResized.getHeight();
			int heightToRemove = heightDifference / 2;
			dst = new Rect(0, heightToRemove, rawPhotoResized.getWidth(), template.getHeight() - heightToRemove);
		} else {
			// A photo at least as tall as the template is drawn from the top, and rows past the
			// canvas are cut off.
			dst = new Rect(0, 0, rawPhotoResized.getWidth(), rawPhotoResized.getHeight());
		}

		canvas.drawBitmap(rawPhotoResized, null, dst, null);

		// The template is drawn at its full size, using the same rectangle as source and destination.
		Rect rect = new Rect();
		rect.set(0, 0, template.getWidth(), template.getHeight());

		// Now draw this bitmap.
		canvas.drawBitmap(template, rect, rect, null);

		return filteredImage;
	}
}
