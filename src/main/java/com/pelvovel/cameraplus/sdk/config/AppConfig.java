/*
 * Holds the app settings that ConfigLoader reads from and writes to a JSON file with Gson:
 * CloudFront key pair id, domain and private key strings, a default time-travel flag, and a nested
 * VideoConfig. Because Gson is used with default settings, the field names here are also the JSON
 * keys.
 */
package com.pelvovel.cameraplus.sdk.config;

public class AppConfig {

    public static final String CF_KEYPAIR_ID_CODE   = "keypair_id";
    public static final String CF_DOMAIN_CODE       = "distribution_domain_name";
    public static final String CF_PK_CODE           = "private_key_base64";
    public static final String VIDEO_PARAM_TYPE     = "FILTER_ON_VIDEO";
    public static final String TIME_TRAVEL_DEFAULT_CODE = "timetravel_enabled_status";

    private String cloudFrontKeypairId;
    private String cloudFrontDomain;
    private String cloudFrontPK;
    /**
     * Starts as true, so a fresh AppConfig, which ConfigLoader creates when nothing is stored, has
     * time travel on by default.
     */
    private boolean timeTravelDefaultEnabled = true;

    /**
     * Non-null on a new instance; ConfigLoader copies server video values into this object in
     * place rather than replacing it.
     */
    private VideoConfig videoConfig = new VideoConfig();

    public String getCloudFrontDomain() {
        return cloudFrontDomain;
    }

    public String getCloudFrontKeypairId() {
        return cloudFrontKeypairId;
    }

    public String getCloudFrontPK() {
        return cloudFrontPK;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    public boolean isTimeTravelDefaultEnabled() {
        return timeTravelDefaultEnabled;
    }

    public void setCloudFrontDomain(String cloudFrontDomain) {
        this.cloudFrontDomain = cloudFrontDomain;
    }

    public void setCloudFrontKeypairId(String cloudFrontKeypairId) {
        this.cloudFrontKeypairId = cloudFrontKeypairId;
    }

    public void setCloudFrontPK(String cloudFrontPK) {
        this.cloudFrontPK = cloudFrontPK;
    }

    public void setTimeTravelDefaultEnabled(boolean timeTravelDefaultEnabled) {
        this.timeTravelDefaultEnabled = timeTravelDefaultEnabled;
    }
}
