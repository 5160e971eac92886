/*
 * Holds the user's account, session and last known location, and decides from them whether the
 * session has expired and whether a new location is worth sending. Dates move to and from text
 * through the shared UTC formatter.
 */
package com.pelvovel.cameraplus.sdk.user;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class User {

    /**
     * Digits, dot and plus are literal text in this pattern, so output always ends in .000+0000
     * and parsing accepts only text with that exact suffix. The UTC zone set below makes that
     * literal offset correct.
     */
    public static final DateFormat DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000+0000", Locale.US);

    static {
        DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private int id;
    private String sessionId;
    private int appId;
    private int deviceId;
    private boolean firstTime;
    private boolean acceptPermissionTerms;
    private Date lastUsedAt;
    /**
     * Starts as an empty location rather than null.
     */
    private GeoLocation geoLocation = new GeoLocation();
    private int sessionCount;

    public int getAppId() {
        return appId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public int getId() {
        return id;
    }

    /**
     * @return The last check in time.
     */
    public Date getLastUsedAt() {
        return lastUsedAt;
    }

    public String getLastUsedAtString() {
        // A null time stays null instead of being formatted.
        return lastUsedAt != null ? DATE_FORMATTER.format(lastUsedAt) : null;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean hasAcceptPermissionTerms() {
        return acceptPermissionTerms;
    }

    public boolean isFirstTime() {
        return firstTime;
    }

    /**
     * Counts minutes with integer division, so 30 minutes 59 seconds is still valid and 31 minutes
     * is expired; an unknown last use never expires.
     */
    public boolean isSessionExpired() {
        // Without a session ID there is nothing to expire
        if (sessionId == null) {
            return false;
        }
        // If the last check in time is more than 30 minutes ago then session ID is expired
        // and we must get new one
        return lastUsedAt != null &&
                (new Date().getTime() - lastUsedAt.getTime()) / 1000 / 60 > 30;
    }

    public void setAcceptPermissionTerms(boolean acceptPermissionTerms) {
        this.acceptPermissionTerms = acceptPermissionTerms;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setFirstTime(boolean firstTime) {
        this.firstTime = firstTime;
    }

    public void setGeoLocation(@NonNull GeoLocation mLocation) {
        this.geoLocation = mLocation;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastUsedAt(String lastUsedAt) throws ParseException {
        // A null string keeps the previous time; malformed text throws ParseException and leaves
        // the time unchanged.
        if (lastUsedAt != null) {
            this.lastUsedAt = DATE_FORMATTER.parse(lastUsedAt);
        }
    }

    public void setLastUsedAt(Date lastUsedAt) {
        this.lastUsedAt = lastUsedAt;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Both locations must hold a Location because their distance is measured; for example, 49 m
     * apart returns false and 50 m returns true.
     */
    public boolean shouldUpdateLocation(@NonNull GeoLocation geoLocation) {
        // We should not update location if session ID is not set
        if (sessionId == null) {
            return false;
        }

        // Locations are at least 50.0 meters apart
        return geoLocation.getLocation().distanceTo(this.geoLocation.getLocation()) >= 50.f;
    }
}
