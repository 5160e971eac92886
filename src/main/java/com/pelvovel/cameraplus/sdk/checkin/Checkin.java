/*
 * Holds one checkin result: a display name, the global frames, the points of interest with their
 * own frames, the time it was stored and the location it was requested for.
 */
package com.pelvovel.cameraplus.sdk.checkin;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

import java.util.ArrayList;
import java.util.Date;

public class Checkin {
    private ArrayList<FrameInfo> globalFrameInfoList;
    private String aroundMeName;
    private ArrayList<PointOfInterest> pois;
    private Date date;
    private GeoLocation geoLocation;

    /**
     * Both lists start empty rather than null, so callers that iterate them, such as cache
     * cleanup, need no null check unless a setter replaces them.
     */
    public Checkin() {
        globalFrameInfoList = new ArrayList<>();
        pois = new ArrayList<>();
    }

    public String getAroundMeName() {
        return aroundMeName;
    }

    public Date getDate() {
        return date;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    /**
     * Returns the list object itself, so changes made through it alter this checkin.
     */
    public ArrayList<FrameInfo> getGlobalFrameInfoList() {
        return globalFrameInfoList;
    }

    public ArrayList<PointOfInterest> getPois() {
        return pois;
    }

    public void setAroundMeName(String aroundMeName) {
        this.aroundMeName = aroundMeName;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setGeoLocation(GeoLocation geoLocation) {
        this.geoLocation = geoLocation;
    }

    public void setGlobalFrameInfoList(ArrayList<FrameInfo> globalFrameInfoList) {
        this.globalFrameInfoList = globalFrameInfoList;
    }

    public void setPois(ArrayList<PointOfInterest> pois) {
        this.pois = pois;
    }
}
