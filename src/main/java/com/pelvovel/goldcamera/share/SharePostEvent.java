/*
 * Builds a post event recording which channel a post was shared through. process chooses an event
 * name from the share method, then asks the reporter for the post. Once that lookup answers, it
 * uploads the event, using the custom value or the post's frame id as the event value.
 */
package com.pelvovel.goldcamera.share;

import com.pelvovel.cameraplus.sdk.userevent.PostEvent;
import com.pelvovel.cameraplus.sdk.userevent.UserEventReporter;

import timber.log.Timber;

public class SharePostEvent extends PostEvent {
    private ShareMethod shareMethod;
    private String customValue;

    public SharePostEvent(String postId, ShareMethod shareMethod) {
        super(postId);
        this.shareMethod = shareMethod;
    }

    /**
     * An event created with a custom value is always counted as MORE.
     */
    public SharePostEvent(String postId, String customValue) {
        super(postId);
        this.shareMethod = ShareMethod.MORE;
        this.customValue = customValue;
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        // This default covers MORE and any method without its own case below.
        String eventName = "share_channel_more";
        switch (shareMethod) {
            case FACEBOOK:
                eventName = "share_channel_facebook";
                break;
            case TWITTER:
                eventName = "share_channel_twitter";
                break;
            case INSTAGRAM:
                eventName = "share_channel_instagram";
                break;
            case SNAPCHAT:
                eventName = "share_channel_snapchat";
                break;
            case EMAIL:
                eventName = "share_channel_email";
                break;
            case TEXT:
                eventName = "share_channel_text";
                break;
        }
        setEventName(eventName);
        // The upload happens inside the callback, so the event is sent only after the post lookup
        // answers. With no custom value and no post, no event value is set here.
        userEventReporter.getPost(getPath(), postEntity -> {
            if (customValue != null) {
                setEventValue(customValue);
            } else if (postEntity != null) {
                // A frame id of 7 gives the event value "7".
                setEventValue("" + postEntity.getFrameId());
            }
            Timber.d("Sharing %s with %s containing filter %s",
                    getPath(), getEventName(), getEventValue());
            userEventReporter.uploadEvent(SharePostEvent.this);
        });
    }
}
