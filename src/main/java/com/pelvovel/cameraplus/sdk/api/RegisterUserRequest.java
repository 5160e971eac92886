/*
 * Builds the signed POST that registers this device and app and turns the reply into a
 * RegisterUserResponse. The constructor takes an optional location and the device time zone.
 * createRequest adds the install date, the hardware, device and app details, a nested data object
 * and one Signature, then serializes the whole object with the client's Gson. The body and the
 * headers get their nonce and timestamp from that one Signature. processResponse unwraps the
 * generic envelope and succeeds only when data is present.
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

public class RegisterUserRequest extends BaseRequest<RegisterUserResponse> {

  /**
   * No pattern letters appear after the seconds, so .000+0000 is copied literally; it matches the
   * real offset only because formatting is done in UTC.
   */
  private static final String INSTALL_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.000+0000";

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
  @SerializedName("app_id")
  private int appId;
  @SerializedName("hwId")
  private String hardwareId;
  @SerializedName("devicetype")
  private String deviceType;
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
  private Data data;
  private String bundle;
  @SerializedName("apikey")
  private String apiKey;
  private String nonce;
  private long timestamp;
  private String platform;

  /**
   * Without a location, latitude and longitude are sent as 0.0 and city, state and country stay
   * null. The time zone is fixed at construction.
   */
  public RegisterUserRequest(@Nullable GeoLocation location) {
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
   * Fills the remaining body fields and has to run before toJson in createRequest. Each call
   * replaces data with a new nested object.
   */
  private void populate(AppInfo appInfo, ClientConfig config, Signature signature) {
    hardwareId = appInfo.getHardwareId();
    deviceType = appInfo.getDeviceType();
    deviceOS = appInfo.getDeviceOS();
    appVersion = appInfo.getAppVersion();
    appId = appInfo.getAppId();
    appInstallerId = appInfo.getAppInstallerId();
    deviceModel = appInfo.getDeviceModel();
    deviceManufacturer = appInfo.getDeviceManufacturer();
    adId = appInfo.getAdId();

    // The nested object sends the data type, the notification token as regToken and the device
    // name as fullName, under the key data.
    data = new Data();
    data.type = appInfo.getDataType();
    data.regToken = appInfo.getNotificationToken();
    data.fullName = appInfo.getDeviceName();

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
      // Formats in UTC; for example, a firstInstallTime of 86400000 gives
      // 1970-01-02T00:00:00.000+0000.
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      installDate = sdf.format(new Date(installMillis));
    } catch (PackageManager.NameNotFoundException e) {
      // On a failed lookup, installDate stays as it was, null on a first call, and registration
      // continues without it.
      e.printStackTrace();
    }
    Signature signature = new Signature(client.getConfig().getApiSecret());
    populate(client.getAppInfo(), client.getConfig(), signature);

    RestRequest request = new RestRequest();
    // Only the URL differs from the token refresh request; the body, headers and method are built
    // the same way.
    request.setUrl(client.getUrlList().getUserRegistrationUrl());
    request.setBody(client.getGson().toJson(this));
    request.setHeaders(client.createHeaders(signature));
    request.setMethod(RestRequest.Method.POST);
    return request;
  }

  @Override
  @NonNull
  public Resource<RegisterUserResponse> processResponse(Resource<byte[]> responseResource,
      NetworkStatus.Request request, CameraPlusClient client) {
    GenericResponse<RegisterUserResponse> response = client
        .convertToGenericResponse(responseResource, new TypeToken<GenericResponse<RegisterUserResponse>>() {
        });
    client.processGenericResponse(response, responseResource, request, true);
    // Success needs a SUCCESS status and non-null data; otherwise the error carries the envelope's
    // code, message and whatever data it holds.
    if (responseResource.getStatus() == Resource.Status.SUCCESS && response.getData() != null) {
      return Resource.createSuccess(response.getData(), response.getCode());
    } else {
      return Resource.createError(response.getCode(), response.getMessage(), response.getData());
    }
  }

  /**
   * Sets the shape of the nested data object in the body. Its fields are package-private so
   * populate can set them directly.
   */
  private static class Data {

    String type;
    String regToken;
    String fullName;
  }
}
