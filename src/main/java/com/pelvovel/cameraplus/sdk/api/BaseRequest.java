package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.common.Resource;

/**
 * Contract for one API call. CameraPlusClient calls createRequest to build the RestRequest, then
 * processResponse to turn the raw byte Resource into the typed Resource given to the listener.
 */
public abstract class BaseRequest<T> {

    @NonNull
    public abstract RestRequest createRequest(CameraPlusClient client);

    @NonNull
    public abstract Resource<T> processResponse(Resource<byte[]> response, NetworkStatus.Request networkRequest,
                                                CameraPlusClient client);
}
