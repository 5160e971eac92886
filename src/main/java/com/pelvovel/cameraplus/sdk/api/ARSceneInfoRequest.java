/*
 * Fetches the scene list for one frame and turns its JSON body into an ARScene through
 * ARSceneInfoResponse. createRequest builds the URL from the frame's retailer, campaign and frame
 * ids. processResponse parses only successful responses with the client's Gson. It maps malformed
 * JSON to a "415" error and passes other failures through with their own code and message. Unlike
 * ARAssetRequest, it does not call processGenericResponse, so the network request is not marked by
 * this class.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.pelvovel.cameraplus.sdk.ar.ARScene;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;

public class ARSceneInfoRequest extends BaseRequest<ARScene> {

    private FrameInfo frameInfo;
    private boolean fromS3;

    public ARSceneInfoRequest(FrameInfo frameInfo) {
        // Defaults fromS3 to false.
        this(frameInfo, false);
    }

    public ARSceneInfoRequest(FrameInfo frameInfo, boolean fromS3) {
        this.frameInfo = frameInfo;
        this.fromS3 = fromS3;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest restRequest = new RestRequest();
        UrlList urlList = client.getUrlList();

        restRequest.setUrl(urlList.getARSceneUrl(frameInfo.getRetailerId(), frameInfo.getCampaignId(),
                frameInfo.getId(), fromS3));

        return restRequest;
    }

    @NonNull
    @Override
    public Resource<ARScene> processResponse(Resource<byte[]> response, NetworkStatus.Request networkRequest,
                                             CameraPlusClient client) {
        // A null or empty body is treated as "{}". On success that parses to an ARScene with no
        // assets instead of failing.
        String jsonString = response.getData() != null && response.getData().length > 0 ? new String(response.getData()) : "{}";
        ARSceneInfoResponse sceneInfoResponse;

        // Only successful responses are parsed. Any other status keeps the server's code and
        // message, with no data.
        if (response.getStatus() == Resource.Status.SUCCESS) {
            try {
                sceneInfoResponse = client.getGson().fromJson(jsonString, ARSceneInfoResponse.class);

                // An empty body has become "{}" here. That yields a response with no scenes array,
                // so the result is an ARScene with an empty asset list.
                return Resource.createSuccess(sceneInfoResponse.toARScene(), response.getCode());
            } catch (JsonSyntaxException e) {
                // "415" separates a malformed body from transport failures, which keep their own
                // codes.
                return Resource.createError("415", "Invalid json", null);
            }
        }

        return Resource.createError(response.getCode(), response.getMessage(), null);
    }
}
