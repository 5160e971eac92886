/*
 * Uploads a batch of user events in one signed POST. The constructor copies each PostEventEntity
 * into an ApiPostEvent, whose snake_case fields become the JSON keys. createRequest serializes
 * this object through the client's Gson so the list goes out under data. It adds headers built
 * from a Signature on the API secret and sets a longer timeout.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.userevent.PostEventEntity;

import java.util.ArrayList;
import java.util.List;

public class PostEventRequest extends BaseRequest<Void> {

    /**
     * 3 * 60 * 1000 = 180000, which is three minutes when read as milliseconds. Because it is
     * static, Gson does not write it into the JSON body.
     */
    private static final int TIMEOUT = 3 * 60 * 1000;
    private List<ApiPostEvent> data;

    public PostEventRequest(PostEventEntity[] postEventEntities) {
        // A null array fails here on length; an empty array sends an empty data list.
        data = new ArrayList<>(postEventEntities.length);
        for (PostEventEntity p : postEventEntities) {
            data.add(new ApiPostEvent(p));
        }
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest request = new RestRequest();
        request.setUrl(client.getUrlList().getPostEventUrl());
        request.setMethod(RestRequest.Method.POST);
        request.setBody(client.getGson().toJson(this));
        request.setTimeout(TIMEOUT);
        Signature signature = new Signature(client.getConfig().getApiSecret());
        request.setHeaders(client.createHeaders(signature));
        return request;
    }

    @NonNull
    @Override
    public Resource<Void> processResponse(Resource<byte[]> responseResource,
                                          NetworkStatus.Request networkRequest,
                                          CameraPlusClient client) {
        // The reply body is not parsed. Any SUCCESS status yields a success with null data and the
        // response code, and anything else yields an error with its code and message.
        if (responseResource.getStatus() == Resource.Status.SUCCESS) {
            return Resource.createSuccess(null, responseResource.getCode());
        }
        return Resource.createError(responseResource.getCode(), responseResource.getMessage(), null);
    }

    private static class ApiPostEvent {
        private long post_id;
        private String sid;
        private String event_name;
        private String event_value;
        private double lat;
        private double lng;
        private String country;
        private String state;
        private String city;
        private String event_date;

        /**
         * Every field is read from the entity at construction, so later changes to the entity do
         * not reach this request.
         */
        public ApiPostEvent(PostEventEntity postEventEntity) {
            post_id = postEventEntity.getPostId();
            sid = postEventEntity.getSessionId();
            event_name = postEventEntity.getEventName();
            event_value = postEventEntity.getEventValue();
            lat = postEventEntity.getLatitude();
            lng = postEventEntity.getLongitude();
            country = postEventEntity.getCountry();
            state = postEventEntity.getState();
            city = postEventEntity.getCity();
            event_date = postEventEntity.getEventDate();
        }
    }
}
