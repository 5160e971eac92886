/*
 * Holds one configuration parameter read from JSON. The snake_case field names are the JSON keys,
 * and since there are no setters the fields are only filled by deserialization.
 */
package com.pelvovel.cameraplus.sdk.api;

public class ConfigResponseItem {
    private int id;
    private int app_id;
    private String param_code;
    private String param_type;
    private String param_value;

    public int getAppId() {
        return app_id;
    }

    public int getId() {
        return id;
    }

    public String getParamCode() {
        return param_code;
    }

    public String getParamType() {
        return param_type;
    }

    public String getParamValue() {
        return param_value;
    }
}
