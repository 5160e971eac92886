/*
 * Room row for a queued session event. It records what happened and when, under which session, and
 * at which venue and place, plus the process step that SessionEventRepository moves between queued
 * and batched. Room reads and writes the private fields through their getters and setters, so each
 * stored field needs both.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room row for one session event waiting to be uploaded.
 */
@Entity(tableName = "session_event")
public class SessionEventEntity {

    /**
     * With autoGenerate, an id of 0 on insert lets SQLite pick the next row id, so a new event
     * needs no id set.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;

    /**
     * May be null or empty when the event was recorded before the user had a session;
     * SessionEventRepository.sync fills it in before the upload.
     */
    @ColumnInfo(name = "session_id")
    private String sessionId;

    @ColumnInfo(name = "event_name")
    private String eventName;

    @ColumnInfo(name = "event_value")
    private String eventValue;

    /**
     * Kept as a string, so Room needs no type converter for it.
     */
    @ColumnInfo(name = "event_date")
    private String eventDate;

    /**
     * Names a row of the venue table by its id. No foreign key is declared, so the venue row is
     * not required to exist.
     */
    @ColumnInfo(name = "venue_id")
    private String venueId;

    /**
     * These fields carry no ColumnInfo, so their columns take the field names.
     */
    private double latitude;
    private double longitude;
    private String country;
    private String state;
    private String city;

    /**
     * 0 means queued and 1 means part of an upload batch, as for post events.
     */
    @ColumnInfo(name = "process_step")
    private int processStep;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventValue() {
        return eventValue;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }

    public String getEventDate() {
        return eventDate;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public String getVenueId() {
        return venueId;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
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

    public int getProcessStep() {
        return processStep;
    }

    public void setProcessStep(int processStep) {
        this.processStep = processStep;
    }
}
