/*
 * Photo metadata gathered from frame info, location and time zone, and turned to and from JSON
 * with a single shared Gson instance. The SerializedName annotations give most fields snake_case
 * keys, for example campaign_id and timezone_offset. setUserCommentMetadata fills the object in
 * one step from its three sources. serialize then produces the JSON string, and deserialize
 * rebuilds an instance from such a string.
 */
package com.pelvovel.cameraplus.sdk.exif;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;

import java.util.TimeZone;

public class ExifMetadata {

    @SerializedName("campaign_id")
    private int campaignId;
    @SerializedName("campaign_name")
    private String campaignName;
    @SerializedName("frame_id")
    private int frameId;
    @SerializedName("frame_name")
    private String frameName;
    @SerializedName("place_name")
    private String placeName;
    private String address;
    private String city;
    private String state;
    private String country;
    @SerializedName("timezone")
    private String timeZone;
    @SerializedName("timezone_offset")
    private String timeZoneOffset;
    @SerializedName("category_id")
    private String categoryId;
    @SerializedName("category_name")
    private String categoryName;
    @SerializedName("content_type")
    private String contentType;
    @SerializedName("audio_tag_name")
    private String audioTagName;

    /**
     * Gson skips static fields by default, so this shared instance never appears in the serialized
     * JSON.
     */
    private static final Gson gson = new Gson();

    /**
     * Returns null both for null input and for malformed JSON, so a caller cannot tell the two
     * apart from the result alone.
     */
    public static ExifMetadata deserialize(String string) {
        try {
            if (string != null) {
                return gson.fromJson(string, ExifMetadata.class);
            } else {
                return null;
            }
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public String getAddress() {
        return address;
    }

    public String getAudioTagName() {
        return audioTagName;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCity() {
        return city;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCountry() {
        return country;
    }

    public int getFrameId() {
        return frameId;
    }

    public String getFrameName() {
        return frameName;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getState() {
        return state;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public String serialize() {
        return gson.toJson(this);
    }

    public void setAudioTagName(String audioTagName) {
        this.audioTagName = audioTagName;
    }

    /**
     * A null frameInfo leaves every frame-related field as it was. placeName takes the retailer
     * name and contentType takes the frame type.
     */
    public void setFrameInfo(FrameInfo frameInfo) {
        if (frameInfo != null) {
            this.frameId = frameInfo.getId();
            this.frameName = frameInfo.getName();
            this.campaignId = frameInfo.getCampaignId();
            this.campaignName = frameInfo.getCampaignName();
            this.contentType = frameInfo.getFrameType();
            this.categoryId = frameInfo.getCategoryId();
            this.categoryName = frameInfo.getCategoryName();
            placeName = frameInfo.getRetailerName();
        }
    }

    /**
     * location and timeZone are dereferenced without checks, so both must be non-null. Address
     * fields are copied only when the location reports its info as set; otherwise they keep
     * earlier values, which are null on a fresh object.
     */
    public void setUserCommentMetadata(FrameInfo frameInfo, GeoLocation location, TimeZone timeZone) {
        setFrameInfo(frameInfo);
        if (location.isLocationInfoSet()) {
            this.address = location.getAddress();
            this.city = location.getCity();
            this.state = location.getState();
            this.country = location.getCountry();
        }
        this.timeZone = timeZone.getID();
        // Stores the short standard-time name in the default locale, ignoring daylight time. For
        // example, America/Los_Angeles gives "PST" in a US locale even in summer.
        this.timeZoneOffset = timeZone.getDisplayName(false, TimeZone.SHORT);
    }
}
