/*
 * Uploads a batch of stored session events, each joined with its venue record, and reports only
 * success or failure. The constructor converts each SessionEventEntity into an ApiSessionEvent and
 * looks up its venue by the event's venue id. The private nested classes only give Gson the JSON
 * shape, so their field names, snake_case ones included, become the JSON keys. createRequest
 * serializes the list under the key data and signs only the headers.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.userevent.SessionEventEntity;
import com.pelvovel.cameraplus.sdk.venue.VenueEntity;
import com.pelvovel.cameraplus.sdk.venue.VenueRepository;

import java.util.ArrayList;
import java.util.List;

public class SessionEventRequest extends BaseRequest<Void> {

  /**
   * 180 * 1000 = 180000, applied through setTimeout to this request only.
   */
  private static final int TIMEOUT = 180 * 1000;
  private List<ApiSessionEvent> data;

  private static class ApiVenueCategory {

    private String category_id;
    private String category_name;
  }

  private static class ApiVenue {

    private String venueId;
    private String address;
    private String city;
    private String state;
    private String country;
    private String zipCode;
    private int distance;
    private double lat;
    private double lng;
    private String name;
    private ApiVenueCategory fsCategory;
  }

  private static class ApiSessionEvent {

    private String event_name;
    private String event_value;
    private String venueId;
    private String event_date;
    private String sid;
    private double lat;
    private double lng;
    private String country;
    private String state;
    private String city;
    private ApiVenue fsVenue;

    /**
     * When venue is null, fsVenue stays null and only the event's own venueId is sent. Otherwise
     * the venue's id, address, position, distance and category are copied in.
     */
    public ApiSessionEvent(SessionEventEntity event, VenueEntity venue) {
      sid = event.getSessionId();
      event_name = event.getEventName();
      event_value = event.getEventValue();
      lat = event.getLatitude();
      lng = event.getLongitude();
      country = event.getCountry();
      state = event.getState();
      city = event.getCity();
      venueId = event.getVenueId();
      event_date = event.getEventDate();
      if (venue != null) {
        fsVenue = new ApiVenue();
        fsVenue.venueId = venue.getId();
        fsVenue.address = venue.getAddress();
        fsVenue.city = venue.getCity();
        fsVenue.country = venue.getCountry();
        fsVenue.distance = venue.getDistance();
        fsVenue.lat = venue.getLatitude();
        fsVenue.lng = venue.getLongitude();
        fsVenue.name = venue.getName();
        fsVenue.state = venue.getState();
        fsVenue.zipCode = venue.getZipCode();
        fsVenue.fsCategory = new ApiVenueCategory();
        fsVenue.fsCategory.category_id = venue.getCategoryId();
        fsVenue.fsCategory.category_name = venue.getCategoryName();
      }
    }
  }

  /**
   * Does one repository lookup per event, in array order, so data keeps the order of events; an
   * empty array gives an empty list and an empty batch.
   */
  public SessionEventRequest(SessionEventEntity[] events, VenueRepository venueRepository) {
    super();
    data = new ArrayList<>(events.length);
    for (SessionEventEntity event : events) {
      VenueEntity venue = venueRepository.getVenue(event.getVenueId());
      data.add(new ApiSessionEvent(event, venue));
    }
  }

  @Override
  @NonNull
  public RestRequest createRequest(CameraPlusClient client) {
    RestRequest request = new RestRequest();
    request.setUrl(client.getUrlList().getSessionEventUrl());
    request.setMethod(RestRequest.Method.POST);
    request.setBody(client.getGson().toJson(this));
    request.setTimeout(TIMEOUT);
    // The Signature here is used only for the headers; unlike the user requests, the body carries
    // no nonce or timestamp.
    request.setHeaders(client.createHeaders(new Signature(client.getConfig().getApiSecret())));
    return request;
  }

  @Override
  @NonNull
  public Resource<Void> processResponse(Resource<byte[]> responseResource, NetworkStatus.Request request,
      CameraPlusClient client) {
    GenericResponse<String> response = client
        .convertToGenericResponse(responseResource, new TypeToken<GenericResponse<String>>() {
        });
    client.processGenericResponse(response, responseResource, request, true);
    // Success needs the status SUCCESS and the envelope code string "200"; a missing code counts
    // as failure. Both results take their code and message from the transport resource, not from
    // the envelope.
    if (responseResource.getStatus() == Resource.Status.SUCCESS && response.getCode() != null && response.getCode()
        .equals("200")) {
      return Resource.createSuccess(null, responseResource.getCode());
    } else {
      return Resource.createError(responseResource.getCode(), responseResource.getMessage(), null);
    }
  }
}
