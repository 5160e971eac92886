/*
 * Holds the settings of one HTTP call as plain mutable fields, set before the call runs and read
 * back by the client that runs it. The defaults are GET, a 5000 ms timeout and two retries, with
 * caching and main-thread delivery off. The status is never stored: setStatus only passes each
 * change to whatever listener is set at that moment.
 */
package com.pelvovel.cameraplus.sdk.api;

import java.util.Map;

/**
 * One HTTP call as a BaseRequest describes it, independent of the RestClient that runs it. The
 * RestClient reports progress through setStatus, which CameraPlusClient listens to.
 */
public class RestRequest {

    public enum Method {
        GET,
        POST
    }

    public enum Status {
        RUNNING,
        DONE
    }

    public interface StatusListener {
        void onStatusChanged(Status status);
    }

    private String url;
    private Method method = Method.GET;
    private String body;
    private Map<String, String> headers;
    private String contentType;
    private int timeout = 5000;
    private int retries = 2;
    private boolean enableCaching;
    private boolean deliverResponseOnMainThread;
    private StatusListener statusListener;

    public String getBody() {
        return body;
    }

    /**
     * Null lets the RestClient use its own default content type.
     */
    public String getContentType() {
        return contentType;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Method getMethod() {
        return method;
    }

    public int getRetries() {
        return retries;
    }

    /**
     * Milliseconds for the first attempt.
     */
    public int getTimeout() {
        return timeout;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDeliverResponseOnMainThread() {
        return deliverResponseOnMainThread;
    }

    public boolean isEnableCaching() {
        return enableCaching;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setEnableCaching(boolean enableCaching) {
        this.enableCaching = enableCaching;
    }

    /**
     * The map is kept by reference, so changes the caller makes to it afterwards show through
     * getHeaders.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    /**
     * With no listener set, the change is dropped, so a status reported before setStatusListener
     * is never heard. The listener runs on whichever thread calls setStatus.
     */
    public void setStatus(Status status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(status);
        }
    }

    /**
     * A later call replaces the earlier listener, and null stops notifications.
     */
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
