/*
 * Reports a sticker's pixel position on a post by scaling normalized coordinates by the image
 * size, then logs and uploads the event.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import timber.log.Timber;

public class StickerPostEvent extends PostEvent {
    public StickerPostEvent(String postId, float x, float y, int width, int height) {
        super(postId);
        setEventName("sticker_position");

		// The cast truncates toward zero: x 0.5 with width 1081 gives 540.
		int xValue = (int) (x * width);
		int yValue = (int) (y * height);

        setEventValue(xValue + "," + yValue);
    }

    @Override
    public void process(UserEventReporter reporter) {
        super.process(reporter);

        Timber.d("Sticker position at (%s)", getEventValue());

        reporter.uploadEvent(this);
    }
}
