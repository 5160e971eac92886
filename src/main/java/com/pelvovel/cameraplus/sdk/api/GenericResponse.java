/*
 * Wraps the server's common reply envelope: a response object carrying a code, a message, a typed
 * data or items payload, totals and an update flag. The getters read straight from that inner
 * object.
 */
package com.pelvovel.cameraplus.sdk.api;

class GenericResponse<T> {
    private Response<T> response;

    /**
     * Gson can use this no-argument constructor. So when the JSON has no response key, the code
     * and message read as empty strings instead of failing on a null response.
     */
    private GenericResponse() {
        response = new Response<>();
        response.code = "";
        response.message = "";
    }

    /**
     * Builds an envelope locally to carry an error code and message with no payload.
     */
    GenericResponse(String errorCode, String errorMessage) {
        response = new Response<>();
        response.code = errorCode;
        response.message = errorMessage;
    }

    public String getCode() {
        return response.code;
    }

    public int getCount() {
        return response.count;
    }

    public T getData() {
        return response.data;
    }

    public T getItems() {
        return response.items;
    }

    public String getMessage() {
        return response.message;
    }

    public int getTotal() {
        return response.total;
    }

    public boolean isUpdateAvailable() {
        return response.updateAvailable;
    }

    @SuppressWarnings("unused")
    private static class Response<T> {
        String code;
        String message;
        T data;
        T items;
        int total;
        int count;
        boolean updateAvailable;
    }
}
