/*
 * Sends the device's session and location to get the list of nearby check-in frames. The request
 * object is its own JSON body: Gson serializes its fields, renamed where SerializedName says so.
 * createRequest copies credentials and a new Signature's nonce and timestamp into the fields,
 * serializes this object and adds the signature header. It then POSTs to the check-in list URL, or
 * to the time-travel URL when a date was given. processResponse decodes a
 * GenericResponse<CheckinListResponse>, runs the shared update and network handling with errors
 * shown, and converts the data into a Checkin.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CheckinListRequest extends BaseRequest<Checkin> {

    /**
     * 'Z' writes a numeric offset such as +0000, and SSS adds milliseconds.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    @SerializedName("apikey")
    private String apiKey;
    @SerializedName("sid")
    private String sessionId;
    private String platform;
    /**
     * nonce and timestamp stay null and 0 until populate runs inside createRequest.
     */
    private String nonce;
    private long timestamp;
    /**
     * Serialized as "lat" and "lng". Without a GeoLocation they stay 0.0, and city, state and
     * country stay null.
     */
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lng")
    private double longitude;
    private String city;
    private String state;
    private String country;
    private String bundle;
    /**
     * Set only by the date constructor. A non-null value also selects the time-travel URL.
     */
    private String date;
    private String appType;

    public CheckinListRequest(@NonNull String sessionId, @Nullable GeoLocation geoLocation) {
        this.sessionId = sessionId;

        if (geoLocation != null) {
            this.latitude = geoLocation.getLatitude();
            this.longitude = geoLocation.getLongitude();
            this.city = geoLocation.getCity();
            this.state = geoLocation.getState();
            this.country = geoLocation.getCountry();
        }

    }

    public CheckinListRequest(@NonNull String sessionId, @Nullable GeoLocation geoLocation,
                              @NonNull Date date) {
        this(sessionId, geoLocation);

        // Locale.US keeps the digits and format fixed whatever the device locale is. The time zone
        // is the formatter's default, the device zone.
        this.date = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Must run before the body is serialized, since these fields are part of it. The nonce and
     * timestamp come from the same Signature whose value goes into the header, so body and header
     * match.
     */
    private void populate(ClientConfig config, Signature signature) {
        this.appType = config.getAppType();
        this.apiKey = config.getApiKey();
        this.bundle = config.getBundle();
        this.platform = config.getPlatform();
        this.nonce = signature.getNonce();
        this.timestamp = signature.getTimestamp();
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        // A new Signature on each call gives every createRequest its own nonce and timestamp.
        Signature signature = new Signature(client.getConfig().getApiSecret());
        populate(client.getConfig(), signature);
        RestRequest restRequest = new RestRequest();
        restRequest.setBody(client.getGson().toJson(this));
        restRequest.setHeaders(client.createHeaders(signature));
        restRequest.setMethod(RestRequest.Method.POST);
        UrlList urls = client.getUrlList();
        restRequest.setUrl(date == null ? urls.getCheckinListUrl() : urls.getTimeTravelCheckinList());

        return restRequest;
    }

    @NonNull
    @Override
    public Resource<Checkin> processResponse(Resource<byte[]> response, NetworkStatus.Request networkRequest,
                                             CameraPlusClient client) {
        GenericResponse<CheckinListResponse> genericResponse = client.convertToGenericResponse(response,
                new TypeToken<GenericResponse<CheckinListResponse>>() {});

        // showError is true, so failures other than "503" are marked as general errors.
        client.processGenericResponse(genericResponse, response, networkRequest, true);

        // Success needs both transport success and decoded data. Otherwise the generic response's
        // code and message are used, which for a malformed body are "415" and "Invalid JSON".
        if (response.getStatus() == Resource.Status.SUCCESS
                && genericResponse.getData() != null) {
            final Checkin checkin = genericResponse.getData().toCheckin();

            return Resource.createSuccess(checkin, genericResponse.getCode());
        }

        return Resource.createError(genericResponse.getCode(), genericResponse.getMessage(), null);
    }
}
