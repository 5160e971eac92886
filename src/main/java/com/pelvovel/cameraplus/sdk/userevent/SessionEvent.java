/*
 * In-memory user event holding a name, value, timestamp, location, session id and venue id;
 * toEntity() turns it into a SessionEventEntity row. Subclasses set the name and value in their
 * constructors. Their process() overrides first call this process() to take the current user's
 * location and session id, then pass themselves to UserEventReporter.uploadEvent(). The getters
 * replace null fields with defaults and store the default back, while toEntity() reads most fields
 * directly.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.user.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SessionEvent {

    private String sessionId;
    private String eventName;
    private String eventValue;
    /**
     * Kept as a Date and turned into text only in toEntity().
     */
    private Date eventDate;
    private GeoLocation geoLocation;
    private String venueId;

    /**
     * The timestamp is taken when the event is constructed, not when it is processed or stored.
     */
    public SessionEvent() {
        super();

        eventDate = new Date();
    }

    /**
     * Builds the row to store. Name, value, session id and venue id are copied from the raw
     * fields, so the getter defaults do not apply here and a null stays null in the row.
     */
    SessionEventEntity toEntity() {
        SessionEventEntity entity = new SessionEventEntity();
        entity.setSessionId(sessionId);
        entity.setEventName(eventName);
        entity.setEventValue(eventValue);
        // Calling getGeoLocation() here replaces a null location with a new GeoLocation. The
        // direct field reads on the next lines depend on this to avoid a null.
        entity.setLatitude(getGeoLocation().getLatitude());
        entity.setLongitude(geoLocation.getLongitude());
        entity.setCountry(geoLocation.getCountry());
        entity.setState(geoLocation.getState());
        entity.setCity(geoLocation.getCity());
        entity.setVenueId(venueId);
        // A new formatter is made on each call because SimpleDateFormat keeps state between calls.
        // The pattern equals PostEventEntity.DATE_FORMAT and uses the US locale and the device's
        // default zone.
        entity.setEventDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                .format(eventDate));
        return entity;
    }

    /**
     * A null date is replaced by the current time and kept, so later calls return the same
     * instant.
     */
    public Date getEventDate() {
        if (eventDate == null) {
            eventDate = new Date();
        }
        return eventDate;
    }

    public String getEventName() {
        // A null name reads as the empty string, which is stored back into the field.
        if (eventName == null) {
            eventName = "";
        }
        return eventName;
    }

    public String getEventValue() {
        // A missing or empty value reads as "1". For example, a recording start event sets no
        // value, so this getter returns "1" for it.
        if (eventValue == null || eventValue.length() == 0) {
            eventValue = "1";
        }
        return eventValue;
    }

    public GeoLocation getGeoLocation() {
        if (geoLocation == null) {
            geoLocation = new GeoLocation();
        }
        return geoLocation;
    }

    public String getSessionId() {
        if (sessionId == null) {
            sessionId = "";
        }
        return sessionId;
    }

    /**
     * Copies the current user's location and session id, overwriting anything set earlier through
     * the setters; getUser() must return a user. Subclasses call this before uploading, so the
     * uploaded event carries these values.
     */
    public void process(UserEventReporter userEventReporter) {
        User user = userEventReporter.getUserRepository().getUser();
        geoLocation = user.getGeoLocation();
        sessionId = user.getSessionId();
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

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    /**
     * Unlike the other getters, this one applies no default, so it can return null.
     */
    public String getVenueId() {
        return venueId;
    }

    /**
     * Strings used as event names. Patterns containing %s are filled through String.format; for
     * example, SELECT_CAMERA_BUTTON with "flash" gives select_camera_button_flash. The string
     * value, not the constant name, is what ends up in eventName.
     */
    public static class Names {
        public static final String LAUNCH_HOME = "app_launched_from_home";
        public static final String LAUNCH_GALLERY = "app_launched_from_gallery";
        public static final String LAUNCH_FRONT_CAMERA = "app_launched_from_front_camera";
        public static final String LAUNCH_REAR_CAMERA = "app_launched_from_rear_camera";
        /**
         * Holds one %s placeholder, filled the same way as the button patterns.
         */
        public static final String APP_STATE = "app_%s";
        public static final String SESSION_START_1 = "session_start_1";
        public static final String SESSION_START_2 = "session_start_2";
        public static final String SESSION_START_3 = "session_start_3";
        public static final String INTRO_GET_STARTED = "intro_get_started";
        public static final String INTRO_AGREE = "intro_agree";
        public static final String PERMISSION_INTRO_CAMERA = "permission_intro_camera";
        public static final String PERMISSION_INTRO_STORAGE = "permission_intro_storage";
        public static final String PERMISSION_INTRO_LOCATION = "permission_intro_location";
        public static final String PERMISSION_INTRO_NOTIFICATION = "permission_intro_notification";
        public static final String PERMISSION_MENU_LOCATION = "permission_menu_location";
        public static final String DATE_STAMP_ON = "date_stamp_on";
        public static final String DATE_STAMP_OFF = "date_stamp_off";
        public static final String RECORDING_START = "recording_start";
        public static final String RECORDING_STOP = "recording_stop";
        public static final String PERMISSION_VIDEO = "permission_video";
        public static final String TAP_BACK = "tap_back";
        public static final String SELECT_CAMERA_BUTTON = "select_camera_button_%s";
        public static final String SELECT_GALLERY_BUTTON = "select_gallery_button_%s";
        public static final String FILTERS_USED_ON_CAMERA = "filters_used_on_camera";
        public static final String FILTERS_USED_ON_GALLERY = "filters_used_on_gallery";
        public static final String FILTERS_USED_VIDEO = "filters_used_video";
        public static final String FILTERS_SEEN_ON_CAMERA = "filters_seen_on_camera";
        public static final String FILTERS_SEEN_ON_GALLERY = "filters_seen_on_gallery";
        public static final String FILTERS_SEEN_VIDEO = "filters_seen_video";
        public static final String CAMERA_USED_NO_FILTER = "camera_used_no_filter";
        public static final String ATTEMPT_MOVE_STICKER = "attempted_move_on_video";

        public static final String POI_SELECTED_ON_CAMERA = "poi_selected_on_camera";
        public static final String POI_SELECTED_ON_GALLERY = "poi_selected_on_gallery";


        /**
         * The wording of these strings differs from the constant names, so match stored events by
         * the string value.
         */
        public static final String TT_TOGGLE_OFF = "select_gallery_view_current";
        public static final String TT_TOGGLE_ON = "select_gallery_view_past";
        public static final String TT_FILTER_USED = "past_filter_used_gallery";
        public static final String TT_FILTER_SEEN = "past_filter_seen_gallery";
        public static final String ENABLE_LOCATION_SERVICE = "enable_location_service";

        public static final String GEO_FEATURE_SHOW_ON_CAMERA = "geo_feature_show_on_camera";
        public static final String GEO_FEATURE_SHOW_ON_GALLERY = "geo_feature_show_on_gallery";
        public static final String GEO_FEATURE_HIDE_ON_CAMERA = "geo_feature_hide_on_camera";
        public static final String GEO_FEATURE_HIDE_ON_GALLERY = "geo_feature_hide_on_gallery";

        public static final String SWIPE = "swipe";
        public static final String VIEW_MENU_CAMERA_BUTTON = "view_menu_camera_button";
        public static final String VIEW_MENU_GALLERY_BUTTON = "view_menu_gallery_button";
        public static final String VIEW_MENU_CAMERA_SWIPE = "view_menu_camera_swipe";
        public static final String VIEW_MENU_GALLERY_SWIPE = "view_menu_gallery_swipe";
        public static final String SWIPE_HINT_SEEN = "swipe_hint_seen";
        public static final String THUMBNAIL_SEEN_ON_GALLERY = "thumbnail_seen_on_gallery";
        public static final String THUMBNAIL_SEEN_ON_CAMERA = "thumbnail_seen_on_camera";


        public static final String CHECKIN_DURATION = "duration_checkin";
        public static final String ASSET_DOWNLOAD_DURATION = "duration_asset_download";
        public static final String STICKER_MOVE_ON_CAMERA = "sticker_move_on_camera";
        public static final String STICKER_MOVE_ON_GALLERY = "sticker_move_on_gallery";
    }
}
