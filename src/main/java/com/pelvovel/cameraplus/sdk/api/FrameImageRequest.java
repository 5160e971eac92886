/*
 * Downloads the image bytes for a frame, filter or sticker, choosing the URL from the frame's own
 * content type and the requested one. Caching is enabled, and the bytes come back as received
 * after the client's shared response handling.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;

public class FrameImageRequest extends BaseRequest<byte[]> {
    private FrameInfo frameInfo;
    private boolean fromS3;
    private FrameInfo.ContentType contentType;

    public FrameImageRequest(FrameInfo frameInfo, FrameInfo.ContentType contentType) {
        this(frameInfo, contentType, false);
    }

    public FrameImageRequest(FrameInfo frameInfo, FrameInfo.ContentType contentType, boolean fromS3) {
        this.frameInfo = frameInfo;
        this.contentType = contentType;
        this.fromS3 = fromS3;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest request = new RestRequest();
        request.setEnableCaching(true);

        // A frame whose own type is DEFAULT always uses the retailer, campaign and id URL, and the
        // requested contentType is ignored. Otherwise the requested type picks a URL under the
        // frame's directory name: DEFAULT gives the filter image and any other value gives the
        // sticker image. For example, a non-default frame requested with DEFAULT loads its filter
        // image.
        String imageUrl;
        if (frameInfo.getContentType() == FrameInfo.ContentType.DEFAULT) {
            imageUrl = client.getUrlList().getFrameImageUrl(frameInfo.getRetailerId(), frameInfo.getCampaignId(), frameInfo.getId(), fromS3);
        } else {
            UrlList urlList = client.getUrlList();
            imageUrl = (contentType == FrameInfo.ContentType.DEFAULT) ?
                    urlList.getFilterImageUrl(frameInfo.getDirectoryName(), frameInfo.getId(), fromS3) :
                    urlList.getStickerImageUrl(frameInfo.getDirectoryName(), frameInfo.getId(), fromS3);
        }
        request.setUrl(imageUrl);
        return request;
    }

    @NonNull
    @Override
    public Resource<byte[]> processResponse(Resource<byte[]> responseResource,
                                            NetworkStatus.Request networkRequest,
                                            CameraPlusClient client) {
        client.processGenericResponse(null, responseResource, networkRequest, false);
        return responseResource;
    }
}
