/*
 * Records a filter being seen or used. The constructor takes the name, value and venue from the
 * frame info. Processing registers the venue with the reporter's venue repository, updates the
 * last-seen filter for seen events, and uploads the event.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.venue.Venue;

import java.util.Locale;

public class FilterEvent extends SessionEvent {
    private Venue venue;
    private int filterId;
    private boolean used;

    public FilterEvent(boolean used,boolean selected,boolean onCamera,FrameInfo frameInfo){
        this.used=used;
        // selected matters only when onCamera is true, so used=true and onCamera=false always give
        // "filters_used_video", whatever selected is.
        setEventName(used ? onCamera ? selected ? "filters_used_on_camera" : "filters_used_on_gallery" : "filters_used_video"
                : onCamera ? selected ? "filters_seen_on_camera" : "filters_seen_on_gallery" : "filters_seen_video");
        setEventValue(String.format(Locale.US,"%d", frameInfo.getId()));
        setVenueId(frameInfo.getVenueId());
        this.venue=frameInfo.getVenue();
        this.filterId=frameInfo.getId();
    }

    @Override
    public void process(UserEventReporter userEventReporter) {
        super.process(userEventReporter);
        userEventReporter.getVenueRepository().addVenue(venue);
        // Only seen events update the last-seen filter; the inequality check just skips writing
        // the same id again.
        if(!used){
            int filter=userEventReporter.getLastFilterSeen();
            if(filter!=filterId){
                userEventReporter.setLastFilterSeen(filterId);
            }
        }
        userEventReporter.uploadEvent(this);
    }
}
