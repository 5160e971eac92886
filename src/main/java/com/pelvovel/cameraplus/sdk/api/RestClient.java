/*
 * Transport contract: process sends a built RestRequest, and uploadFile sends a file with
 * parameters; both pass the raw response bytes to a listener.
 */
package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;
import java.util.Map;

public interface RestClient {

  void process(RestRequest request, Resource.Listener<byte[]> listener);

  void uploadFile(String url, File file, Map<String, String> params, String method, Resource.Listener<byte[]> listener);
}
