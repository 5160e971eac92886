/*
 * Holds the reverse-geocode reply as three address parts, each keeping only a long name, and
 * copies them into a GeoLocation.
 */
package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

public class ReverseGeocodeResponse {

  private static class AddressPart {

    private String longName;
  }

  private AddressPart city;
  private AddressPart state;
  private AddressPart country;

  public AddressPart getCity() {
    return city;
  }

  public AddressPart getCountry() {
    return country;
  }

  public AddressPart getState() {
    return state;
  }

  /**
   * Any absent part is skipped, so the matching GeoLocation field keeps the value a new
   * GeoLocation starts with.
   */
  public GeoLocation toGeoLocation() {
    GeoLocation location = new GeoLocation();
    if (city != null) {
      location.setCity(city.longName);
    }
    if (state != null) {
      location.setState(state.longName);
    }
    if (country != null) {
      location.setCountry(country.longName);
    }
    return location;
  }
}
