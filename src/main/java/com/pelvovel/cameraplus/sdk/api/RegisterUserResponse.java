/*
 * Holds the registration reply as Gson fills it: sid and app_id map to sessionId and appId, and
 * firstTime, deviceId and userId use their own field names.
 */
package com.pelvovel.cameraplus.sdk.api;

import com.google.gson.annotations.SerializedName;

public class RegisterUserResponse {

  private boolean firstTime;
  @SerializedName("sid")
  private String sessionId;
  private int deviceId;
  @SerializedName("app_id")
  private int appId;
  private int userId;

  public int getAppId() {
    return appId;
  }

  public int getDeviceId() {
    return deviceId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public int getUserId() {
    return userId;
  }

  public boolean isFirstTime() {
    return firstTime;
  }
}
