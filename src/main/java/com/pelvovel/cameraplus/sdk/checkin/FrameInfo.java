/*
 * Describes one frame offered by a checkin, with campaign, retailer, venue, display and
 * content-type data. Venue-derived getters read through the nested Venue.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;
import com.pelvovel.cameraplus.sdk.venue.Venue;

public class FrameInfo {
    private String frameType;
    /**
     * Matched against cache entries' frame ids during cache cleanup.
     */
    private int id;
    private int campaignId;
    private String campaignName;
    /**
     * Compared with cache creation timestamps. Entries for this frame created earlier than this
     * value are deleted.
     */
    private long lastModified;
    private String name;
    private int retailerLocationId;
    private int retailerId;
    private String retailerName;
    private boolean movable;
    private String hint;
    /**
     * Defaults to DEFAULT when no content type is set.
     */
    private ContentType contentType = ContentType.DEFAULT;
    private String directoryName;
    private Venue venue;
    private FrameProperties frameProperties;

    /**
     * Venue starts non-null, so the venue-based getters work until setVenue is given null.
     */
    public FrameInfo() {
        venue = new Venue();
    }

    public int getCampaignId() {
        return campaignId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public String getCategoryId() {
        return venue.getCategory().getId();
    }

    public String getCategoryName() {
        return venue.getCategory().getName();
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public FrameProperties getFrameProperties() {
        return frameProperties;
    }

    /**
     * Maps a null frame type to an empty string, so callers can compare it without a null check.
     */
    public String getFrameType() {
        return frameType == null ? "" : frameType;
    }

    public String getHint() {
        return hint;
    }

    public int getId() {
        return id;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    public int getRetailerId() {
        return retailerId;
    }

    public int getRetailerLocationId() {
        return retailerLocationId;
    }

    public String getRetailerName() {
        return retailerName;
    }

    public Venue getVenue() {
        return venue;
    }

    public String getVenueId() {
        return venue.getVenueId();
    }

    public boolean isMovable() {
        return movable;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public void setFrameProperties(FrameProperties frameProperties) {
        this.frameProperties = frameProperties;
    }

    public void setFrameType(String frameType) {
        this.frameType = frameType;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRetailerId(int retailerId) {
        this.retailerId = retailerId;
    }

    public void setRetailerLocationId(int retailerLocationId) {
        this.retailerLocationId = retailerLocationId;
    }

    public void setRetailerName(String retailerName) {
        this.retailerName = retailerName;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    /**
     * Two kinds of frame content; anything unset counts as DEFAULT.
     */
    public enum ContentType {
        DEFAULT,
        STICKER
    }
}
