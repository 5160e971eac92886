/*
 * Builds the signed POST that refreshes a session token and turns the reply into a
 * RefreshTokenResponse. The constructor takes the session id, the last-used value, an optional
 * location and the device time zone. createRequest adds the install date, the device and app
 * fields and one new Signature, then serializes the whole object with the client's Gson. The body
 * and the headers get their nonce and timestamp from that one Signature, so both describe the same
 * signing. processResponse unwraps the generic envelope and succeeds only when data arrived.
 */
package com.pelvovel.cameraplus.sdk.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RefreshTokenRequest extends BaseRequest<RefreshTokenResponse> {

  /**
   * The tail .000+0000 holds no pattern letters, so it is written literally: milliseconds always
   * read zero, and the fixed offset is correct only because the formatter is set to UTC.
   */
  private static final String INSTALL_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.000+0000";

  @SerializedName("sid")
  private String sessionId;
  @SerializedName("lat")
  private double latitude;
  @SerializedName("lng")
  private double longitude;
  private String city;
  private String state;
  private String country;
  @SerializedName("timezone")
  private String timeZone;
  @SerializedName("ad_id")
  private String adId;
  @SerializedName("device_model")
  private String deviceModel;
  @SerializedName("device_manufacturer")
  private String deviceManufacturer;
  @SerializedName("device_os")
  private String deviceOS;
  @SerializedName("app_ver")
  private String appVersion;
  @SerializedName("app_installer_id")
  private String appInstallerId;
  @SerializedName("install_date")
  private String installDate;
  private String bundle;
  @SerializedName("apikey")
  private String apiKey;
  @SerializedName("lastusedAt")
  private String lastUsedAt;
  private String nonce;
  private long timestamp;
  private String platform;

  /**
   * With a null location, latitude and longitude stay 0.0 and city, state and country stay null.
   * The time zone ID is read here, at construction, not when the request is sent.
   */
  public RefreshTokenRequest(@NonNull String sessionId, @Nullable GeoLocation location,
      @NonNull String lastUsedAt) {
    this.sessionId = sessionId;
    this.lastUsedAt = lastUsedAt;
    if (location != null) {
      this.latitude = location.getLatitude();
      this.longitude = location.getLongitude();
      this.city = location.getCity();
      this.state = location.getState();
      this.country = location.getCountry();
    }
    this.timeZone = TimeZone.getDefault().getID();
  }

  /**
   * Must run before toJson in createRequest, which reads these fields; nonce and timestamp come
   * from the Signature that is also passed to createHeaders.
   */
  private void populate(AppInfo appInfo, ClientConfig config, Signature signature) {
    deviceModel = appInfo.getDeviceModel();
    deviceOS = appInfo.getDeviceOS();
    appVersion = appInfo.getAppVersion();
    appInstallerId = appInfo.getAppInstallerId();
    deviceManufacturer = appInfo.getDeviceManufacturer();
    adId = appInfo.getAdId();

    bundle = config.getBundle();
    apiKey = config.getApiKey();

    nonce = signature.getNonce();
    timestamp = signature.getTimestamp();
    platform = config.getPlatform();
  }

  @Override
  @NonNull
  public RestRequest createRequest(CameraPlusClient client) {
    Context context = client.getApplicationContext();
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      long installMillis = pi.firstInstallTime;
      String format = INSTALL_DATE_FORMAT;
      SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
      // Example: a firstInstallTime of 0 formats to 1970-01-01T00:00:00.000+0000.
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      installDate = sdf.format(new Date(installMillis));
    } catch (PackageManager.NameNotFoundException e) {
      // If the package lookup fails, installDate keeps its previous value, which is null on a
      // first call, and the request is still built and sent.
      e.printStackTrace();
    }
    Signature signature = new Signature(client.getConfig().getApiSecret());
    populate(client.getAppInfo(), client.getConfig(), signature);

    RestRequest request = new RestRequest();
    request.setUrl(client.getUrlList().getRefreshTokenUrl());
    // Serializes this object, so the fields set in the constructor and in populate become the JSON
    // body under their serialized names.
    request.setBody(client.getGson().toJson(this));
    request.setHeaders(client.createHeaders(signature));
    request.setMethod(RestRequest.Method.POST);
    return request;
  }

  @Override
  @NonNull
  public Resource<RefreshTokenResponse> processResponse(Resource<byte[]> responseResource,
      NetworkStatus.Request request, CameraPlusClient client) {
    GenericResponse<RefreshTokenResponse> response = client
        .convertToGenericResponse(responseResource, new TypeToken<GenericResponse<RefreshTokenResponse>>() {
        });
    client.processGenericResponse(response, responseResource, request, true);
    // A successful transport with null data is still reported as an error, carrying the envelope's
    // code and message.
    if (responseResource.getStatus() == Resource.Status.SUCCESS && response.getData() != null) {
      return Resource.createSuccess(response.getData(), response.getCode());
    } else {
      return Resource.createError(response.getCode(), response.getMessage(), response.getData());
    }
  }
}
