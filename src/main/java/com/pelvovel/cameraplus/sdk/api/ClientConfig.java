package com.pelvovel.cameraplus.sdk.api;

/**
 * Holds the base URL, API credentials and app identity fields used to sign and address every
 * request. It is not changed after construction; CameraPlusClient.setConfig swaps in a whole new
 * instance.
 */
public class ClientConfig {

    private String baseUrl;
    private String apiSecret;
    private String bundle;
    private String apiKey;
    private String platform;
    private String appType;

    /**
     * The secret comes before the key in the argument list. Both are Strings, so swapping them
     * still compiles.
     */
    public ClientConfig(String baseUrl, String apiSecret, String apiKey, String bundle, String platform, String appType) {
        this.baseUrl = baseUrl;
        this.apiSecret = apiSecret;
        this.apiKey = apiKey;
        this.bundle = bundle;
        this.platform = platform;
        this.appType = appType;
    }

    /**
     * A null key or secret makes processRequest return "401" before any network call.
     */
    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public String getAppType() {
        return appType;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getBundle() {
        return bundle;
    }

    public String getPlatform() {
        return platform;
    }
}
