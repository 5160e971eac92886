/*
 * Describes a point of interest returned in a checkin: its identity, icon, campaign and venue,
 * plus the frames offered there. Distance and venue id are read through the nested Venue.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import com.pelvovel.cameraplus.sdk.venue.Venue;

import java.util.ArrayList;

public class PointOfInterest {
    private int id;
    private String name;
    private String iconUrl;
    private String campaignName;
    private ArrayList<FrameInfo> frameInfoList;
    private int retailerLocationId;
    private Venue venue;

    /**
     * Starts with an empty frame list and a non-null venue, so cache cleanup can iterate frames
     * and the venue getters work.
     */
    public PointOfInterest() {
        this.frameInfoList = new ArrayList<>();
        this.venue = new Venue();
    }

    public String getCampaignName() {
        return campaignName;
    }

    public int getDistance() {
        return venue.getDistance();
    }

    /**
     * Returns the list object itself, not a copy.
     */
    public ArrayList<FrameInfo> getFrameInfoList() {
        return frameInfoList;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getId() {
        return id;
    }

    /**
     * Joins the name and venue id, for example "Cafe" and "12" give "Cafe12". A null name becomes
     * the text "null" through string concatenation.
     */
    public String getKey() {
        return name + getVenueId();
    }

    public String getName() {
        return name;
    }

    public int getRetailerLocationId() {
        return retailerLocationId;
    }

    public Venue getVenue() {
        return venue;
    }

    public String getVenueId() {
        return venue.getVenueId();
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public void setFrameInfoList(ArrayList<FrameInfo> frameInfoList) {
        this.frameInfoList = frameInfoList;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRetailerLocationId(int retailerLocationId) {
        this.retailerLocationId = retailerLocationId;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }
}
