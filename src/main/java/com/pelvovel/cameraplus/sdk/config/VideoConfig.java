/*
 * Video recording settings whose defaults are 720x960 at 24 fps, a bitrate of 4000000 and enabled.
 * Fields are set either one by one through the setters, as ConfigLoader does, or from a server
 * ConfigResponseItem whose param code picks the field.
 */
package com.pelvovel.cameraplus.sdk.config;

import com.pelvovel.cameraplus.sdk.api.ConfigResponseItem;

public class VideoConfig {

    private int bitrate = 4000000;
    private int width = 720;
    private int height = 960;
    private int fps = 24;
    private boolean enabled = true;

    public int getBitrate() {
        return bitrate;
    }

    public int getFps() {
        return fps;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }


    public boolean isEnabled() {
        return enabled;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Matches the param code exactly. "width", "height", "fps" and "bitrate" are parsed as int,
     * and "enable" as a boolean; any other code leaves every field unchanged. Integer.parseInt
     * throws NumberFormatException on text such as "24fps". Boolean.parseBoolean gives false for
     * anything other than a case-insensitive "true", so "yes" disables video.
     */
    public void setConfigItem(ConfigResponseItem item) {
        switch (item.getParamCode()) {
            case "width":
                width = Integer.parseInt(item.getParamValue());
                break;
            case "height":
                height = Integer.parseInt(item.getParamValue());
                break;
            case "fps":
                fps = Integer.parseInt(item.getParamValue());
                break;
            case "bitrate":
                bitrate = Integer.parseInt(item.getParamValue());
                break;
            case "enable":
                enabled = Boolean.parseBoolean(item.getParamValue());
                break;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
