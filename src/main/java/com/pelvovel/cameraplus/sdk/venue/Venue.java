/*
 * Plain holder for a venue: id, name, zip code, distance, location and category.
 * VenueRepository.addVenue copies every one of these values into a VenueEntity, and skips any
 * venue whose id is null.
 */
package com.pelvovel.cameraplus.sdk.venue;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

/**
 * A place from the checkin list. A new venue has an empty location and category, so their
 * setters can be reached through the getters.
 */
public class Venue {
    private String venueId;
    private String name;
    private String zipCode;
    private int distance;
    /**
     * No method here reassigns this field or category, so their getters always hand out the same
     * object, and changes made through it stay with the venue.
     */
    private GeoLocation geoLocation = new GeoLocation();
    private Category category = new Category();

    public Category getCategory() {
        return category;
    }

    /**
     * Meters from the checkin location.
     */
    public int getDistance() {
        return distance;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public String getName() {
        return name;
    }

    public String getVenueId() {
        return venueId;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * Id and name of the venue's category, which VenueRepository stores in the category_id and
     * category_name columns.
     */
    public static class Category {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
