/*
 * Builds the configuration fetch for the SDK and turns its reply into an AppConfig. createRequest
 * puts the API key from the client config into the config URL. processResponse parses the body as
 * a generic envelope whose items are a list of parameter records and passes it to the client's
 * shared response handling. It then folds each record into one AppConfig: records typed
 * FILTER_ON_VIDEO go to the video config, and the rest are matched on their parameter code.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.config.AppConfig;

import java.util.List;

public class ConfigRequest extends BaseRequest<AppConfig> {

    @NonNull
    @Override
    public RestRequest createRequest(CameraPlusClient client) {
        RestRequest request = new RestRequest();
        request.setUrl(client.getUrlList().getConfigUrl(client.getConfig().getApiKey()));
        return request;
    }

    @NonNull
    @Override
    public Resource<AppConfig> processResponse(Resource<byte[]> responseResource,
                                               NetworkStatus.Request networkRequest,
                                               CameraPlusClient client) {
        GenericResponse<List<ConfigResponseItem>> genericResponse = client.convertToGenericResponse(
                responseResource,
                new TypeToken<GenericResponse<List<ConfigResponseItem>>>() {
                });

        client.processGenericResponse(genericResponse, responseResource, networkRequest, true);
        // Success needs both a SUCCESS status and a non-null item list. An empty list still
        // succeeds and yields an AppConfig with nothing set.
        if (responseResource.getStatus() == Resource.Status.SUCCESS &&
                genericResponse.getItems() != null) {
            AppConfig appConfig = new AppConfig();
            for (ConfigResponseItem configResponseItem : genericResponse.getItems()) {
                if (configResponseItem.getParamType().equals("FILTER_ON_VIDEO")) {
                    appConfig.getVideoConfig().setConfigItem(configResponseItem);
                } else {
                    // Codes other than these four are ignored. If a code repeats, its setter runs
                    // again, so the last record wins. Boolean.parseBoolean gives true only for
                    // "true" in any letter case, so "1" or a null value leaves time travel off.
                    switch (configResponseItem.getParamCode()) {
                        case "distribution_domain_name":
                            appConfig.setCloudFrontDomain(configResponseItem.getParamValue());
                            break;
                        case "keypair_id":
                            appConfig.setCloudFrontKeypairId(configResponseItem.getParamValue());
                            break;
                        case "private_key_base64":
                            appConfig.setCloudFrontPK(configResponseItem.getParamValue());
                            break;
                        case "timetravel_enabled_status" :
                            appConfig.setTimeTravelDefaultEnabled(Boolean.parseBoolean(configResponseItem.getParamValue()));
                            break;
                    }
                }
            }
            return Resource.createSuccess(appConfig, responseResource.getCode());
        }
        // On failure the envelope's own code and message are reported, not those of the raw
        // response.
        return Resource.createError(genericResponse.getCode(), genericResponse.getMessage(), null);
    }
}
