/*
 * Looks up the place names for a coordinate pair and returns them as a GeoLocation. createRequest
 * sets only the URL, which carries the API key and the coordinates as query parameters.
 * processResponse unwraps a ReverseGeocodeResponse from the generic envelope and converts it.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

public class ReverseGeocodeRequest extends BaseRequest<GeoLocation> {

  private double latitude;
  private double longitude;

  public ReverseGeocodeRequest(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  @Override
  @NonNull
  public RestRequest createRequest(CameraPlusClient client) {
    RestRequest request = new RestRequest();

    final String url = client.getUrlList().getReverseGeocodeUrl(client.getConfig().getApiKey(), this.latitude, this.longitude);
    request.setUrl(url);
    return request;
  }

  @Override
  @NonNull
  public Resource<GeoLocation> processResponse(Resource<byte[]> responseResource, NetworkStatus.Request request,
      CameraPlusClient client) {
    GenericResponse<ReverseGeocodeResponse> response = client
        .convertToGenericResponse(responseResource, new TypeToken<GenericResponse<ReverseGeocodeResponse>>() {
        });
    client.processGenericResponse(response, responseResource, request, false);
    // Success needs a SUCCESS status and non-null data. An error carries no partial location, and
    // a successful GeoLocation holds only city, state and country, not the coordinates.
    if (responseResource.getStatus() == Resource.Status.SUCCESS && response.getData() != null) {
      GeoLocation location = response.getData().toGeoLocation();
      return Resource.createSuccess(location, response.getCode());
    } else {
      return Resource.createError(response.getCode(), response.getMessage(), null);
    }
  }
}
