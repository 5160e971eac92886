/*
 * Room row for the venue table: a flat copy of a Venue, with its location and category spread into
 * their own columns. The text id is the primary key, so there is one row per venue, and a second
 * insert with the same id replaces the first through VenueDao.
 */
package com.pelvovel.cameraplus.sdk.venue;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room row of a venue that events and posts refer to by id.
 */
@Entity(tableName = "venue")
public class VenueEntity {

    @PrimaryKey
    @NonNull
    private String id = "";
    private String name;
    private String address;
    /**
     * Fields with two-word names get snake-case column names; the rest use the field name as the
     * column.
     */
    @ColumnInfo(name = "zip_code")
    private String zipCode;
    private String city;
    private String state;
    private String country;
    /**
     * Latitude and longitude are copied from the venue's GeoLocation, as are address, city, state
     * and country.
     */
    private double latitude;
    private double longitude;
    /**
     * Same unit as Venue's distance.
     */
    private int distance;
    @ColumnInfo(name = "category_id")
    private String categoryId;
    @ColumnInfo(name = "category_name")
    private String categoryName;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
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

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
}
