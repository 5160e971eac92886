/*
 * Room entity for one post event queued in the table post_event. PostEventRepository inserts these
 * rows and later fills postId by finding the post for path. It sets processStep to 1 on rows
 * picked for upload. After the upload it deletes those rows on success, or puts processStep back
 * to 0 on failure. The date is stored as preformatted text, not as a Date.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "post_event")
public class PostEventEntity {

    /**
     * Pattern for eventDate: four-digit year, month and day, a literal T, the time to milliseconds
     * and a numeric zone offset such as +0100. SessionEvent formats its dates with the same
     * pattern.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Room assigns a new row id on insert when this is 0, so new rows can leave it unset.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;

    /**
     * Filled during sync from the post that PostRepository returns for path.
     */
    @ColumnInfo(name = "post_id")
    private long postId;
    private String path;

    @ColumnInfo(name = "event_date")
    private String eventDate;

    @ColumnInfo(name = "event_name")
    private String eventName;

    @ColumnInfo(name = "event_value")
    private String eventValue;
    private double latitude;
    private double longitude;
    private String country;
    private String state;
    private String city;

    @ColumnInfo(name = "session_id")
    private String sessionId;

    /**
     * Upload state: the repository moves it from 0 to 1 when a row joins a batch, and back to 0
     * when that upload fails.
     */
    @ColumnInfo(name = "process_step")
    private int processStep;

    @ColumnInfo(name = "filter_id")
    private int filterId;

    public long getPostId() {
        return postId;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getFilterId() {
        return filterId;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getEventDate() {
        return eventDate;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public int getProcessStep() {
        return processStep;
    }

    public void setProcessStep(int processStep) {
        this.processStep = processStep;
    }


    public String getEventValue() {
        return eventValue;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }

}
