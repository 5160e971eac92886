/*
 * Runs BaseRequest objects over a RestClient. processRequest asks the request to build its
 * RestRequest and ties a NetworkStatus.Request to its URL. It returns a "401" error at once when
 * credentials are missing. Otherwise it hands the request to the RestClient, and the callback lets
 * the request convert the bytes, logs failures, notifies the listener and finishes the network
 * request. Requests call back into the package-private helpers for config, Gson, URLs, signature
 * headers and the shared generic-response handling. That handling can trigger the app's update
 * dialog and mark connection or general errors.
 */
package com.pelvovel.cameraplus.sdk.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pelvovel.cameraplus.sdk.appstate.AppState;
import com.pelvovel.cameraplus.sdk.aws.CloudFrontClient;
import com.pelvovel.cameraplus.sdk.common.AppInfo;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class CameraPlusClient {

    private static final String SIGNATURE_KEY = "signature";
    /**
     * A generic response with this code makes processGenericResponse call showUpdateDialog(true)
     * rather than false.
     */
    private static final String UPDATE_CODE = "102";

    private Context applicationContext;
    private ClientConfig config;
    private RestClient client;
    private AppInfo appInfo;
    private NetworkStatus networkStatus;
    private AppState appState;

    private UrlList urlList;

    public CameraPlusClient(Context context, ClientConfig config, RestClient client, AppInfo appInfo,
                            AwsUrlGenerator awsUrlGenerator, CloudFrontClient cloudFrontClient,
                            NetworkStatus networkStatus, AppState appState) {
        // Keeps the application context, so the client holds no reference to a shorter-lived
        // context such as an Activity.
        this.applicationContext = context.getApplicationContext();
        this.config = config;
        this.client = client;
        this.appInfo = appInfo;
        this.networkStatus = networkStatus;
        this.appState = appState;

        // UrlList is built once. setConfig only changes its base URL, so the AWS generator and
        // CloudFront client stay in place.
        this.urlList = new UrlList(config.getBaseUrl(), awsUrlGenerator, cloudFrontClient);
    }

    Context getApplicationContext() {
        return applicationContext;
    }

    ClientConfig getConfig() {
        return config;
    }

    Gson getGson() {
        return JsonUtil.getGson();
    }

    AppInfo getAppInfo() {
        return appInfo;
    }

    UrlList getUrlList() {
        return urlList;
    }

    public <T> void processRequest(@NonNull BaseRequest<T> request, @Nullable Resource.Listener<T> listener) {
        RestRequest restRequest = request.createRequest(this);
        NetworkStatus.Request networkRequest = networkStatus.createRequest(restRequest.getUrl());
        // The network request is started only when the RestRequest reports RUNNING, not when it is
        // handed over.
        restRequest.setStatusListener((status) -> {
            if (status == RestRequest.Status.RUNNING) {
                networkRequest.start();
            }
        });

        // createRequest has already run at this point. processResponse still receives a synthetic
        // "401" so the request's own error handling runs. The listener gets a separate "401"
        // Resource rather than the processed one.
        if (config.getApiKey() == null || config.getApiSecret() == null) {
            request.processResponse(Resource.createError("401", "No api credentials set", null),
                    networkRequest, this);

            if (listener != null) {
                listener.onUpdate(Resource.createError("401", "No api credentials set", null));
            }

            // Finishing here keeps the network status from staying pending when nothing was sent.
            networkRequest.finish();
            return;
        }

        // In the callback, conversion happens first, then logging, then the listener, then
        // finish(). So the listener sees the result before the network request is closed.
        client.process(restRequest, (r) -> {
            final Resource<T> response = request.processResponse(r, networkRequest, this);

            // The log checks the raw transport status. A "415" produced by parsing a successful
            // body is not logged.
            if (r.getStatus() == Resource.Status.ERROR) {
                Timber.e("Request failed: {%s, %s, %s}", r.getCode(), r.getMessage(), restRequest.getUrl());
            }

            if (listener != null) {
                listener.onUpdate(response);
            }

            networkRequest.finish();
        });
    }

    @NonNull
    <T> GenericResponse<T> convertToGenericResponse(@NonNull Resource<byte[]> response,
                                                    TypeToken<GenericResponse<T>> token) {
        // A null body is parsed as "{}". A malformed body becomes a "415" GenericResponse. A
        // parser result of null falls back to the transport's own code and message.
        String jsonString = response.getData() != null ? new String(response.getData()) : "{}";
        GenericResponse<T> genericResponse;

        try {
            genericResponse = JsonUtil.fromJson(jsonString, token.getType());

            if (genericResponse == null) {
                genericResponse = new GenericResponse<>(response.getCode(),
                        response.getMessage());
            }
        } catch (JsonSyntaxException e) {
            genericResponse = new GenericResponse<>("415", "Invalid JSON");
        }

        return genericResponse;
    }

    void processGenericResponse(@Nullable GenericResponse genericResponse, Resource<byte[]> response,
                                NetworkStatus.Request networkRequest, boolean showError) {
        // A code of "102" forces the update dialog. Any other code shows the optional dialog only
        // when isUpdateAvailable is true.
        if (genericResponse != null && genericResponse.getCode() != null) {
            if (genericResponse.getCode().equals(CameraPlusClient.UPDATE_CODE)) {
                appState.showUpdateDialog(true);
            } else if (genericResponse.isUpdateAvailable()){
                appState.showUpdateDialog(false);
            }
        }

        // A "503" failure is always marked as no connection. Other failures are marked as general
        // errors only when showError is true. Error Resources must carry a code, since equals is
        // called on it directly.
        if (response.getStatus() != Resource.Status.SUCCESS) {
            if (response.getCode().equals("503")) {
                networkRequest.finishWithNoConnection();
            } else if (showError){
                networkRequest.finishWithGeneralError();
            }
        }
    }

    /**
     * Headers carry only the signature value, under the key "signature".
     */
    Map<String, String> createHeaders(Signature signature) {
        Map<String, String> headers = new HashMap<>();

        headers.put(SIGNATURE_KEY, signature.getValue());

        return headers;
    }

    /**
     * Requests built after this use the new credentials and base URL. A RestRequest built earlier
     * keeps the URL it was given.
     */
    public void setConfig(ClientConfig config) {
        this.config = config;
        this.urlList.setBaseUrl(config.getBaseUrl());
    }
}
