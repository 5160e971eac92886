/*
 * Builds a cached request for one binary AR asset. The URL comes from UrlList, using the frame's
 * retailer, campaign and frame ids plus the asset name. The response bytes are returned unchanged
 * after the client's shared handling.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.ar.ARAsset;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;

public class ARAssetRequest extends BaseRequest<byte[]> {

    private FrameInfo frameInfo;
    private ARAsset arAsset;
    /**
     * Passed straight to UrlList to choose which URL form is built.
     */
    private boolean fromS3;

    public ARAssetRequest(FrameInfo frameInfo, ARAsset arAsset) {
        // The two-argument form always uses false for fromS3.
        this(frameInfo, arAsset, false);
    }

    public ARAssetRequest(FrameInfo frameInfo, ARAsset arAsset, boolean fromS3) {
        this.frameInfo = frameInfo;
        this.arAsset = arAsset;
        this.fromS3 = fromS3;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest restRequest = new RestRequest();
        restRequest.setEnableCaching(true);

        UrlList urlList = client.getUrlList();

        restRequest.setUrl(urlList.getArAssetUrl(frameInfo.getRetailerId(), frameInfo.getCampaignId(),
                frameInfo.getId(), arAsset.getName(), fromS3));

        return restRequest;
    }

    @NonNull
    @Override
    public Resource<byte[]> processResponse(Resource<byte[]> response, NetworkStatus.Request networkRequest, CameraPlusClient client) {

        // Passing a null generic response skips the update-dialog check. With showError false,
        // only a "503" failure is marked on the network request, as no connection.
        client.processGenericResponse(null, response, networkRequest, false);

        // The raw bytes, status and code reach the listener as they arrived.
        return response;
    }
}
