/*
 * Groups a date, a GeoLocation and a time zone into one mutable value.
 */
package com.pelvovel.cameraplus.sdk.common;

import java.util.Date;
import java.util.TimeZone;

public class SpaceTimeLocation {
	private Date date;
	private GeoLocation geoLocation;
	private TimeZone timeZone;

	/**
	 * Leaves the date null, which TimeController treats as needing a refresh.
	 */
	public SpaceTimeLocation() {
		this.geoLocation = new GeoLocation();
		this.timeZone = TimeZone.getDefault();
	}

	public SpaceTimeLocation(GeoLocation geoLocation, Date date, TimeZone timeZone) {
		this.geoLocation = geoLocation;
		this.date = date;
		this.timeZone = timeZone;
		// Falls back to the device default zone when given null, though setTimeZone stores null as
		// given.
		if (this.timeZone == null) {
			this.timeZone = TimeZone.getDefault();
		}
	}

	public Date getDate() {
		return date;
	}

	public GeoLocation getGeoLocation() {
		return geoLocation;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setGeoLocation(GeoLocation geoLocation) {
		this.geoLocation = geoLocation;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}
}
