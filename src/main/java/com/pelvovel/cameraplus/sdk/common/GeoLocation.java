/*
 * Pairs a latitude and longitude, kept inside an android Location, with optional address, city,
 * state and country text. Equality and the hash code use only the two coordinates, so two
 * instances at the same point with different place names compare equal.
 */
package com.pelvovel.cameraplus.sdk.common;

import android.location.Location;

import java.util.Objects;

public class GeoLocation {
	private String address;
	private String city;
	/**
	 * Starts at 0,0, which isLocationSet reports as not set.
	 */
	private Location location = new Location("Custom");
	private String state;
	private String country;

	@Override
	public boolean equals(Object o) {
		if (o instanceof GeoLocation) {
			GeoLocation otherGeoLocation = (GeoLocation) o;
			return otherGeoLocation.getLatitude() == location.getLatitude() &&
					otherGeoLocation.getLongitude() == location.getLongitude();
		} else {
			return false;
		}
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public Location getLocation() {
		return location;
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public String getState() {
		return state;
	}

	@Override
	public int hashCode() {
		return Objects.hash(location.getLatitude(), location.getLongitude());
	}

	public boolean isLocationInfoSet() {
		return city != null && state != null && country != null;
	}

	public boolean isLocationSet() {
		// Treats exactly 0,0 as unset, while a point with latitude 0 and longitude 10 counts as
		// set.
		return location.getLatitude() != 0 || location.getLongitude() != 0;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setLatitude(double latitude) {
		location.setLatitude(latitude);
	}

	/**
	 * Stores the caller's Location object itself, so later setLatitude or setLongitude calls
	 * change that object; null is replaced by a fresh Location at 0,0.
	 */
	public void setLocation(Location location) {
		//noinspection ConstantConditions
		this.location = location == null ? new Location("Custom") : location;
	}

	public void setLongitude(double longitude) {
		location.setLongitude(longitude);
	}

	public void setState(String state) {
		this.state = state;
	}
}
