/*
 * Creates a post for a frame with a signed POST whose JSON body is this object itself. The
 * constructor snapshots the user's session id and geolocation and, when a venue is given, nests it
 * as fsVenue together with its category. createRequest serializes the fields through the client's
 * Gson, writing the @SerializedName ones under their short keys. processResponse reads the reply
 * envelope's data as a PostResponse.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.venue.VenueEntity;

public class PostRequest extends BaseRequest<PostResponse> {
    private int orientation;
    @SerializedName("frame_id")
    private int frameId;
    @SerializedName("sid")
    private String sessionId;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lng")
    private double longitude;
    private String country;
    private String state;
    private String city;
    private String source;
    private String type;
    private ApiVenue fsVenue;
    @SerializedName("location_id")
    private int locationId;

    public PostRequest(User user, int frameId, int locationId, int orientation,
                       String source, VenueEntity venue, String type) {
        this.orientation = orientation;
        this.frameId = frameId;
        this.locationId = locationId;
        this.source = source;
        this.type = type;

        // The session and location are read once here, so the body reflects the user at
        // construction time. A user with no geolocation throws here on getLatitude.
        sessionId = user.getSessionId();
        GeoLocation location = user.getGeoLocation();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        country = location.getCountry();
        state = location.getState();
        city = location.getCity();

        // Without a venue, fsVenue stays null, and Gson's default settings leave null fields out
        // of the body.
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

            // A category object is always attached with a venue, even when its id and name are
            // null.
            fsVenue.fsCategory = new ApiVenueCategory();
            fsVenue.fsCategory.category_id = venue.getCategoryId();
            fsVenue.fsCategory.category_name = venue.getCategoryName();
        }
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        // The signature is built from the API secret and turned into request headers by the
        // client.
        Signature signature = new Signature(client.getConfig().getApiSecret());

        RestRequest request = new RestRequest();
        request.setUrl(client.getUrlList().getCreatePostUrl());
        request.setMethod(RestRequest.Method.POST);
        request.setBody(client.getGson().toJson(this));
        request.setHeaders(client.createHeaders(signature));
        return request;
    }

    @NonNull
    @Override
    public Resource<PostResponse> processResponse(Resource<byte[]> responseResource,
                                                  NetworkStatus.Request networkRequest,
                                                  CameraPlusClient client) {
        GenericResponse<PostResponse> genericResponse = client.convertToGenericResponse(
                responseResource,
                new TypeToken<GenericResponse<PostResponse>>() {
                }
        );
        client.processGenericResponse(genericResponse, responseResource, networkRequest, false);

        // Success needs a SUCCESS status and a non-null data payload. The success code comes from
        // the envelope rather than from the raw response.
        if (responseResource.getStatus() == Resource.Status.SUCCESS &&
                genericResponse.getData() != null) {
            return Resource.createSuccess(genericResponse.getData(), genericResponse.getCode());
        }
        // On failure, any data the server did return is kept alongside the envelope's code and
        // message.
        return Resource.createError(genericResponse.getCode(),
                genericResponse.getMessage(),
                genericResponse.getData()
        );
    }

    /**
     * These field names are the JSON keys inside fsVenue, so renaming them changes the request
     * body.
     */
    private static class ApiVenueCategory {
        private String category_name;
        private String category_id;
    }

    private static class ApiVenue {
        private String venueId;
        private String name;
        private String address;
        private String zipCode;
        private String city;
        private String state;
        private String country;
        private double lat;
        private double lng;
        private int distance;
        private ApiVenueCategory fsCategory;
    }
}
