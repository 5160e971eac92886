/*
 * A post-level event that is not a session event. The process method copies the session id and geo
 * location from the current user, and toEntity flattens those fields into a PostEventEntity for
 * storage. Several getters fill in defaults when a field is null, so what they return can depend
 * on the order of calls.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PostEvent  {

    /**
     * Event names offered as constants for callers that set the name directly.
     */
    public static class Names{
        public static final String SHARE_CHANNEL_FACEBOOK = "share_channel_facebook";
        public static final String SHARE_CHANNEL_INSTAGRAM = "share_channel_instagram";
        public static final String SHARE_CHANNEL_SNAPCHAT = "share_channel_snapchat";
        public static final String SHARE_CHANNEL_TWITTER = "share_channel_twitter";
        public static final String SHARE_CHANNEL_TEXT = "share_channel_text";
        public static final String SHARE_CHANNEL_EMAIL = "share_channel_email";
        public static final String SHARE_CHANNEL_MORE = "share_channel_more";
        public static final String STICKER_POSITION = "sticker_position";

    }
    private String eventName;
    private String eventValue;
    /**
     * Stamped when the object is created, not when it is processed.
     */
    private Date eventDate=new Date();
    private GeoLocation geoLocation;
    private String path="";
    private String sessionId;
    /**
     * Stays 0 until set; PostEventDao treats post_id 0 as a row that has no post id yet.
     */
    private long postId;

    public PostEvent() { }

    public PostEvent(@NonNull String path){
        this.path=path;
    }

    PostEventEntity toEntity(){
        PostEventEntity entity=new PostEventEntity();
        entity.setPath(path);
        entity.setPostId(postId);
        entity.setSessionId(sessionId);
        entity.setEventName(eventName);
        entity.setEventValue(eventValue);
        // This call must come first: getGeoLocation replaces a null field with an empty
        // GeoLocation, so the direct field reads on the following lines do not see null.
        entity.setLatitude(getGeoLocation().getLatitude());
        entity.setLongitude(geoLocation.getLongitude());
        entity.setCountry(geoLocation.getCountry());
        entity.setState(geoLocation.getState());
        entity.setCity(geoLocation.getCity());
        // Uses the US locale and the device's default time zone; Z writes an offset such as +0100.
        entity.setEventDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(eventDate));
        return entity;
    }

    @NonNull
    public Date getEventDate() {
        if(eventDate==null){
            eventDate=new Date();
        }
        return eventDate;
    }

    /**
     * Has a side effect: it replaces a null or empty value with "1". Called first, the value
     * becomes "1"; getEventValue called alone returns "".
     */
    public String getEventName() {
        if(eventValue==null || eventValue.length()==0){
            eventValue="1";
        }
        return eventName;
    }

    @NonNull
    public String getEventValue() {
        if(eventValue==null){
            eventValue="";
        }
        return eventValue;
    }

    @NonNull
    public GeoLocation getGeoLocation() {
        if(geoLocation==null){
            geoLocation=new GeoLocation();
        }
        return geoLocation;
    }
    public String getPath() {
        return path;
    }

    public long getPostId() {
        return postId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void process(UserEventReporter reporter){
        // Both fields are read from the user repository's current user at processing time, and
        // toEntity copies them afterward.
        geoLocation=reporter.getUserRepository().getUser().getGeoLocation();
        sessionId=reporter.getUserRepository().getUser().getSessionId();
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }

    public void setGeoLocation(GeoLocation geoLocation) {
        this.geoLocation = geoLocation;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
