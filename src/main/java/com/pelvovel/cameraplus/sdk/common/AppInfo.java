/*
 * Collects identifying details of the running app and device once, in the constructor, from the
 * package manager, Build constants, the secure ANDROID_ID setting and the Firebase instance token.
 * Getters expose these values, and three of the getters return fixed values rather than fields.
 * Only the ad id and the notification token can change afterwards, through their setters.
 */
package com.pelvovel.cameraplus.sdk.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;

public class AppInfo {
	private String appName;
	private String appVersion;
	private String appInstallerId;
	private String deviceManufacturer;
	private String deviceModel;
	private String deviceOS;
	private String hardwareId;
	private String deviceName;
	private String packageName;
	private String notificationToken;
	/**
	 * Never set by the constructor, so it stays null until setAdId is called.
	 */
	private String adId;

	/**
	 * Throws NameNotFoundException if the package info lookup for the app's own package fails, so
	 * no half-built instance is returned.
	 */
	public AppInfo(Context context) throws PackageManager.NameNotFoundException {
		this.appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		this.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		this.appInstallerId = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		this.deviceManufacturer = Build.MANUFACTURER;
		this.deviceModel = Build.MODEL;
		this.deviceOS = Build.VERSION.RELEASE;
		this.hardwareId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Joins brand and model with a space, so brand "brandX" and model "m1" give "brandX m1";
		// the char is concatenated as text because the left operand is already a String.
		this.deviceName = Build.BRAND + ' ' + Build.MODEL;
		this.packageName = context.getPackageName();
		this.notificationToken = FirebaseInstanceId.getInstance().getToken();
	}

	public int getAppId() {
		return 2;
	}

	public String getAdId() {
		return adId;
	}

	public String getAppInstallerId() {
		return appInstallerId;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getDataType() {
		return "G";
	}

	public String getDeviceManufacturer() {
		return deviceManufacturer;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceOS() {
		return deviceOS;
	}

	public String getDeviceType() {
		return "mobileAndroid";
	}

	public String getHardwareId() {
		return hardwareId;
	}

	public String getNotificationToken() {
		return notificationToken;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public void setNotificationToken(String notificationToken) {
		this.notificationToken = notificationToken;
	}
}
