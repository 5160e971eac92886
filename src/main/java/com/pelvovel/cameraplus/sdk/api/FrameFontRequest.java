/*
 * Fetches the raw bytes of a named font file, passing the fromS3 flag through to the URL builder;
 * the one-argument constructor uses false.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Resource;

public class FrameFontRequest extends BaseRequest<byte[]> {
    private String fontName;
    private boolean fromS3;

    public FrameFontRequest(@NonNull String fontName) {
        this(fontName, false);
    }

    public FrameFontRequest(@NonNull String fontName, boolean fromS3) {
        this.fontName = fontName;
        this.fromS3 = fromS3;
    }

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest request = new RestRequest();
        request.setUrl(client.getUrlList().getFontFileUrl(fontName, fromS3));
        request.setEnableCaching(true);
        return request;
    }

    @NonNull
    @Override
    public Resource<byte[]> processResponse(Resource<byte[]> responseResource,
                                            NetworkStatus.Request networkRequest,
                                            CameraPlusClient client) {
        // No envelope is parsed because the body is the font itself, so null is passed in its
        // place and the byte resource is returned unchanged.
        client.processGenericResponse(null, responseResource, networkRequest, false);
        return responseResource;
    }
}
