/*
 * Fetches a frame's layout properties as JSON from a URL built from the frame's directory name, id
 * and the fromS3 flag. It converts the body into FrameProperties through FramePropertiesResponse.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.frameproperties.FrameProperties;

public class FramePropertiesRequest extends BaseRequest<FrameProperties> {
    private FrameInfo frameInfo;
    private boolean fromS3;

    public FramePropertiesRequest(FrameInfo frameInfo, boolean fromS3) {
        this.frameInfo = frameInfo;
        this.fromS3 = fromS3;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest request = new RestRequest();
        request.setUrl(client.getUrlList().getFramePropertiesUrl(frameInfo.getDirectoryName(),
                frameInfo.getId(), fromS3));
        return request;
    }

    @NonNull
    @Override
    public Resource<FrameProperties> processResponse(Resource<byte[]> responseResource,
                                                     NetworkStatus.Request networkRequest,
                                                     CameraPlusClient client) {
        if (responseResource.getStatus() == Resource.Status.SUCCESS) {
            // A null or zero-length body is read as "{}". That parses to a response with every
            // field at its default, so the result is a FrameProperties with zero coordinates
            // rather than an error. The bytes are decoded with the platform default charset.
            String json = (responseResource.getData() != null && responseResource.getData().length > 0)
                    ? new String(responseResource.getData()) : "{}";
            try {
                FramePropertiesResponse response = client.getGson().fromJson(json, FramePropertiesResponse.class);
                FrameProperties frameProperties = response.toFrameProperties();
                return Resource.createSuccess(frameProperties, responseResource.getCode());
            } catch (JsonSyntaxException e) {
                return Resource.createError("415", "Invalid json", null);
            }
        }
        // Non-success responses pass through their own code and message, with no data.
        return Resource.createError(responseResource.getCode(), responseResource.getMessage(), null);
    }
}
