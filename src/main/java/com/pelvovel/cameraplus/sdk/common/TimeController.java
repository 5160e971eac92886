/*
 * Keeps one current SpaceTimeLocation and replaces it rather than changing it. Reads refresh the
 * date at most once a minute, and location updates swap the GeoLocation and time zone while
 * keeping the stored date.
 */
package com.pelvovel.cameraplus.sdk.common;

import java.util.Date;
import java.util.TimeZone;

public class TimeController {
	private SpaceTimeLocation spaceTimeLocation = new SpaceTimeLocation(new GeoLocation(), new Date(), TimeZone.getDefault());

	/**
	 * Returns the current space-time location, keeping the time zone last determined from the geolocation.
	 */
	public SpaceTimeLocation getCurrentSpaceTimeLocation() {
		Date now = new Date();
		// Update time every minute
		if (spaceTimeLocation.getDate() == null || now.getTime() - spaceTimeLocation.getDate().getTime() >= 60000L) {
			spaceTimeLocation = new SpaceTimeLocation(spaceTimeLocation.getGeoLocation(), now, spaceTimeLocation.getTimeZone());
		}
		return spaceTimeLocation;
	}

	public void updateLocation(GeoLocation geoLocation) {
		if (geoLocation.isLocationSet()) {
			String timeZoneId = TimeZoneMapper.fromLocation(geoLocation.getLatitude(), geoLocation.getLongitude());
			// The zone id comes from TimeZoneMapper, and TimeZone.getTimeZone turns an id it does
			// not recognise into GMT.
			TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
			this.spaceTimeLocation = new SpaceTimeLocation(geoLocation, spaceTimeLocation.getDate(), timeZone);
		} else {
			this.spaceTimeLocation = new SpaceTimeLocation(geoLocation, spaceTimeLocation.getDate(), TimeZone.getDefault());
		}
	}
}
