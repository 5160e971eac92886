/*
 * Records a sticker move as a session event whose name separates camera from gallery. The value
 * packs frame id, position, scale and rotation. process runs the superclass handling first and
 * then uploads the event.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;

import java.util.Locale;

public class StickerMoveEvent extends SessionEvent {
	private StickerMoveEvent() {
	}

	public StickerMoveEvent(FrameInfo frameInfo, float x, float y, float scale, float rotation, boolean isVideo) {
	    setEventName(isVideo ? "sticker_move_on_camera" : "sticker_move_on_gallery");
	    // Locale.US keeps '.' as the decimal separator, so commas only split fields; %f prints six
	    // decimals, for example 0.5 becomes 0.500000.
	    setEventValue(String.format(Locale.US, "%s,%f,%f,%f,%f", frameInfo.getId(), x, y, scale, rotation));
    }

	public static StickerMoveEvent createAttemptMoveEvent() {
	    StickerMoveEvent event = new StickerMoveEvent();
	    event.setEventName("attempted_move_on_video");

	    return event;
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        userEventReporter.uploadEvent(this);
    }
}
