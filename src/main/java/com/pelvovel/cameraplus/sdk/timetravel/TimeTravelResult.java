package com.pelvovel.cameraplus.sdk.timetravel;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;

/**
 * Carries the outcome of a time-travel request to the request's result LiveData: the success flag,
 * the checkin and a message.
 */
public class TimeTravelResult {
    private TimeTravelRequest request;
    private boolean success;
    private Checkin checkin;
    private String error;

    public TimeTravelResult(TimeTravelRequest request, boolean success,
                            Checkin checkin, String message) {
        this.request = request;
        this.success = success;
        this.checkin = checkin;
        // The message argument is stored as the error even when success is true.
        this.error = message;
    }

    public Checkin getCheckin() {
        return checkin;
    }

    public String getError() {
        return error;
    }

    public TimeTravelRequest getRequest() {
        return request;
    }

    public boolean isSuccess() {
        return success;
    }
}
