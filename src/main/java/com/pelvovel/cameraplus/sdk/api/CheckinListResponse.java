package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.venue.Venue;

import java.util.ArrayList;
import java.util.Date;

/**
 * Gson mapping of the check-in list payload, plus its conversion into the Checkin model. toCheckin
 * always builds the global frame list from globalFrames. When checkinFrames is present, it also
 * builds one PointOfInterest per entry, with a filled Venue and GeoLocation and frames from
 * extractFrames. Nested private classes mirror the JSON shape, and their field names match the
 * payload keys. Missing strings are mostly turned into "", and missing numeric ids into 0.
 */
public class CheckinListResponse {

    private static final String DEFAULT_CONTENT_TYPE = "default";
    /**
     * The only content type compared. Any other frame_content_type, including null, leaves the
     * FrameInfo's own default or DEFAULT.
     */
    private static final String STICKER_CONTENT_TYPE = "sticker";

    private String aroundMeName;
    private ArrayList<CheckinFrame> checkinFrames;
    private ArrayList<GlobalFrame> globalFrames;

    public String getAroundMeName() {
        return aroundMeName;
    }

    public ArrayList<CheckinFrame> getCheckinFrames() {
        return checkinFrames;
    }

    public ArrayList<GlobalFrame> getGlobalFrames() {
        return globalFrames;
    }

    /**
     * Builds one FrameInfo per ApiFrame in the entry's campaign, all given the same venue object.
     * Retailer id and name come from the check-in entry, and the rest from the ApiFrame. With no
     * campaignInfo or no frames, the list is empty.
     */
    private ArrayList<FrameInfo> extractFrames(CheckinFrame checkinFrame, Venue venue) {
        ArrayList<FrameInfo> frames = new ArrayList<>();
        if (checkinFrame.campaignInfo != null && checkinFrame.campaignInfo.frames != null) {
            for (ApiFrame apiFrame : checkinFrame.campaignInfo.frames) {
                FrameInfo frame = new FrameInfo();
                frame.setId(apiFrame.frame_id);
                frame.setRetailerId(checkinFrame.retailerId);
                frame.setVenue(venue);
                frame.setFrameType(apiFrame.frame_type);
                frame.setRetailerName(checkinFrame.name);
                frame.setName(apiFrame.name);
                frame.setHint(apiFrame.frame_hint);
                // Any non-zero flag counts as movable: 0 gives false, while 1 or 2 give true.
                frame.setMovable(apiFrame.movable != 0);
                frame.setDirectoryName(apiFrame.blob_dir_name);
                // Without lastModified, the FrameInfo keeps its default.
                if (apiFrame.lastModified != null)
                    frame.setLastModified(apiFrame.lastModified.getTime());

                // Retailer location, campaign id and campaign name are set only when the campaign
                // info carries them. Otherwise the FrameInfo defaults stay.
                if (checkinFrame.campaignInfo != null && checkinFrame.campaignInfo.location != null) {
                    frame.setRetailerLocationId(checkinFrame.campaignInfo.location.location_id);
                }
                if (checkinFrame.campaignInfo != null && checkinFrame.campaignInfo.campaign != null) {
                    frame.setCampaignId(checkinFrame.campaignInfo.campaign.campaign_id);
                    frame.setCampaignName(checkinFrame.campaignInfo.campaign.name);
                }

                // The hint is normalized so callers never get null for it.
                if (frame.getHint() == null) {
                    frame.setHint("");
                }
                // Here movable was already set above, whatever the type. Only the content type
                // depends on "sticker".
                if (STICKER_CONTENT_TYPE.equals(apiFrame.frame_content_type)) {
                    frame.setContentType(FrameInfo.ContentType.STICKER);
                }
                frames.add(frame);
            }
        }

        return frames;
    }

    /**
     * Builds one FrameInfo per global frame. Campaign and retailer ids default to 0 when
     * campaignDetails or its campaign is missing. The retailer name is the campaign name when a
     * campaign is present, else the global frame's own name.
     */
    private ArrayList<FrameInfo> extractGlobalFrames() {
        ArrayList<FrameInfo> frames = new ArrayList<>();
        if (globalFrames != null) {
            for (GlobalFrame globalFrame : globalFrames) {
                FrameInfo frame = new FrameInfo();
                String name = globalFrame.name;
                int campaignId = 0;
                int retailerId = 0;

                if (globalFrame.campaignDetails != null) {
                    retailerId = globalFrame.campaignDetails.retailerId;

                    if (globalFrame.campaignDetails.campaignInfo != null) {
                        if (globalFrame.campaignDetails.campaignInfo.campaign != null) {
                            campaignId = globalFrame.campaignDetails.campaignInfo.campaign.campaign_id;
                            name = globalFrame.campaignDetails.campaignInfo.campaign.name;
                        }

                        if (globalFrame.campaignDetails.campaignInfo.frames != null) {
                            FrameInfo.ContentType contentType = FrameInfo.ContentType.DEFAULT;
                            for (ApiFrame apiFrame : globalFrame.campaignDetails.campaignInfo.frames) {
                                // Only the first ApiFrame with the same frame_id is used. For a
                                // sticker, it supplies movable, and it supplies lastModified
                                // whatever its type.
                                if (apiFrame.frame_id == globalFrame.frame_id) {
                                    if (STICKER_CONTENT_TYPE.equals(apiFrame.frame_content_type)) {
                                        contentType = FrameInfo.ContentType.STICKER;
                                        frame.setMovable(apiFrame.movable != 0);
                                    }
                                    if (apiFrame.lastModified != null)
                                        frame.setLastModified(apiFrame.lastModified.getTime());
                                    break;
                                }
                            }
                            // The content type is set here only when the campaign has a frames
                            // list. With no matching sticker frame, it is explicitly DEFAULT.
                            frame.setContentType(contentType);
                        }
                    }
                }

                // Runs after the campaign lookup, so a top-level "sticker" wins. It also replaces
                // movable with the global frame's own flag.
                if (globalFrame.frame_content_type != null) {
                    if (globalFrame.frame_content_type.equals(STICKER_CONTENT_TYPE)) {
                        frame.setContentType(FrameInfo.ContentType.STICKER);
                        frame.setMovable(globalFrame.movable != 0);
                    }
                }

                frame.setId(globalFrame.frame_id);
                frame.setCampaignId(campaignId);
                frame.setRetailerId(retailerId);
                frame.setFrameType(globalFrame.frame_type);
                // The retailer name gets the campaign name when one was found. The frame name is
                // always the global frame's name.
                frame.setRetailerName(name);
                frame.setName(globalFrame.name);
                frame.setDirectoryName(globalFrame.blob_dir_name);
                // The global frame's date is used only when no matching ApiFrame set one. For
                // example, if the matching frame has no lastModified, the global one is applied. A
                // value of exactly 0 is also treated as unset.
                if (frame.getLastModified() == 0 && globalFrame.lastModified != null)
                    frame.setLastModified(globalFrame.lastModified.getTime());

                frames.add(frame);
            }
        }

        return frames;
    }

    /**
     * Global frames are always set, possibly as an empty list. POIs are set only when
     * checkinFrames is present; otherwise the Checkin keeps its own default.
     */
    public Checkin toCheckin() {
        final Checkin checkin = new Checkin();
        checkin.setAroundMeName(aroundMeName);
        checkin.setGlobalFrameInfoList(extractGlobalFrames());

        if (checkinFrames != null) {
            final ArrayList<PointOfInterest> pois = new ArrayList<>();

            for (CheckinFrame checkinFrame : checkinFrames) {
                final PointOfInterest poi = new PointOfInterest();

                // The venue name is used only for a non-partner entry with a non-empty name and a
                // non-empty category icon URL. Otherwise the campaign name is used, and otherwise
                // "". For example, a partner entry with a name still takes the campaign name.
                if (!checkinFrame.partner && checkinFrame.name != null && !checkinFrame.name.isEmpty()
                        && checkinFrame.fsCategory != null && checkinFrame.fsCategory.icon_url != null &&
                        !checkinFrame.fsCategory.icon_url.isEmpty()) {
                    poi.setName(checkinFrame.name);
                } else if (checkinFrame.campaignInfo != null && checkinFrame.campaignInfo.campaign != null) {
                    poi.setName(checkinFrame.campaignInfo.campaign.name);
                }

                if (poi.getName() == null) {
                    poi.setName("");
                }

                if (checkinFrame.campaignInfo != null && checkinFrame.campaignInfo.campaign != null) {
                    poi.setCampaignName(checkinFrame.campaignInfo.campaign.name);
                } else {
                    poi.setCampaignName("");
                }
                poi.setId(checkinFrame.retailerId);

                // Fills, in place, the Venue and GeoLocation objects returned by the POI's
                // getters.
                Venue venue = poi.getVenue();
                venue.setVenueId(checkinFrame.venueId);
                venue.setDistance(checkinFrame.distance);
                venue.setName(checkinFrame.name);
                venue.setZipCode(checkinFrame.zipCode);

                GeoLocation geoLocation = venue.getGeoLocation();
                geoLocation.setAddress(checkinFrame.address);
                geoLocation.setCity(checkinFrame.city);
                geoLocation.setLatitude(checkinFrame.lat);
                geoLocation.setLongitude(checkinFrame.lng);
                geoLocation.setState(checkinFrame.state);
                geoLocation.setCountry(checkinFrame.country);

                // Icon URL and category are set only when fsCategory is present. Without it, the
                // POI and venue keep their defaults.
                if (checkinFrame.fsCategory != null) {
                    poi.setIconUrl(checkinFrame.fsCategory.icon_url);
                    venue.getCategory().setId(checkinFrame.fsCategory.category_id);
                    venue.getCategory().setName(checkinFrame.fsCategory.category_name);
                }
                poi.setRetailerLocationId(checkinFrame.retailerlocId);
                // Fall back to the campaign location id, then to "0", when no venue id was sent
                if (checkinFrame.campaignInfo != null && checkinFrame.campaignInfo.location != null)
                    if(poi.getVenueId() == null || poi.getVenueId().isEmpty())
                        venue.setVenueId(Integer.toString(checkinFrame.campaignInfo.location.location_id));

                // For example, venueId "" with no campaign location ends as "0", and venueId ""
                // with location_id 42 ends as "42". A sent value is kept.
                if(poi.getVenueId()==null || poi.getVenueId().isEmpty())
                    venue.setVenueId("0");
                // Frames are extracted after the venue id is resolved, so they get a venue with
                // its final id.
                poi.setFrameInfoList(extractFrames(checkinFrame, venue));
                pois.add(poi);
            }

            checkin.setPois(pois);
        }

        return checkin;
    }

    /**
     * Attached to a global frame. The conversion reads only retailerId and campaignInfo from it.
     */
    private static class CampaignDetails {
        private int active;
        private boolean deleted;
        private int enableDemo;
        private CampaignInfo campaignInfo;
        private int retailerId;
        private int retailerlocId;
        private int distance;
        private boolean partner;
        private double lat;
        private double lng;
    }

    /**
     * The conversion reads only name and campaign_id from it.
     */
    private static class Campaign {
        private String name;
        private int optin_menu;
        private int isDcc_header;
        private int enableDCC;
        private int isDcc_field1;
        private int isDcc_field2;
        private int gcprocode_usage_limit;
        private String campaignForApp;
        private int createdBy;
        private int optin_algorithm;
        private int enableCampaignCode;
        private int retailer_id;
        private int isTriggerEmailOnReward;
        private int canShareURL;
        private int campaign_type;
        private Date endDate;
        private int updatedBy;
        private int isTriggerAdditionalOnReward;
        private int enableGCPro;
        private int allowUserPhotoUpload;
        private int dcc_enable_urlredirect;
        private Date updatedOn;
        private double geoRadius;
        private Date createdOn;
        private int active;
        private int isTriggerAdditionalOnCheckin;
        private int campaign_id;
        private Date startDate;
        private int campaigncode_usage_limit;
    }

    /**
     * The conversion reads only location_id, as a fallback venue id and as each frame's retailer
     * location.
     */
    private static class Location {
        private Date createdOn;
        private int geofence_id;
        private Date updatedOn;
        private int country_id;
        private String location_type;
        private int state_id;
        private String location_name;
        private int city_id;
        private int zipcode_id;
        private int location_id;
    }

    private static class Job {
        private String job_type;
        private Date end_date;
        private int job_status;
        private int entity_id;
        private String end_cron_expression;
        private Date createdOn;
        private Date updatedOn;
        private String start_cron_expression;
        private String timezone;
        private String entity_type;
        private int job_id;
        private String job_name;
        private Date start_date;
    }

    /**
     * Integer flags such as movable are read as non-zero meaning true. frame_id is matched against
     * GlobalFrame.frame_id.
     */
    private static class ApiFrame {
        private int optin_menu;
        private int sort_order;
        private Date createdOn;
        private int active;
        private Date updatedOn;
        private String frame_content_type;
        private String frame_type;
        private String frame_hint;
        private String blob_dir_name;
        private int optin_algorithm;
        private Date lastModified;
        private String frame_tags;
        private String name;
        private Job job;
        private int frame_id;
        private int movable;
    }

    /**
     * icon_url, category_id and category_name feed the POI icon and venue category.
     */
    private static class FsCategory {
        private String category_id;
        private int shouldHide;
        private String icon_url;
        private String category_name;
        private String icon_prefix;
        private int id;
        private double radius;
        private int rank;
        private String icon_suffix;
    }

    /**
     * Its own frame_content_type, movable and lastModified can override or fill in the values from
     * the matching campaign frame.
     */
    private static class GlobalFrame {
        private int optin_menu;
        private int sort_order;
        private int active;
        private String frame_content_type;
        private String frame_type;
        private String blob_dir_name;
        private int movable;
        private int optin_algorithm;
        private Date lastModified;
        private String frame_tags;
        private String name;
        private CampaignDetails campaignDetails;
        private int frame_id;
    }

    /**
     * One nearby retailer venue. Each entry becomes one PointOfInterest, and venueId arrives as a
     * string that may be empty.
     */
    private static class CheckinFrame {
        private String country;
        private int distance;
        private String city;
        private boolean deleted;
        private int enableDemo;
        private CampaignInfo campaignInfo;
        private int retailerId;
        private int active;
        private boolean partner;
        private String zipCode;
        private String venueId;
        private FsCategory fsCategory;
        private String state;
        private double lng;
        private String name;
        private double lat;
        private String address;
        private int retailerlocId;
    }

    /**
     * Shared by check-in entries and global frame details. It holds the campaign, its frames and
     * its location.
     */
    private static class CampaignInfo {
        private Campaign campaign;
        private ArrayList<ApiFrame> frames;
        private Location location;
    }
}
