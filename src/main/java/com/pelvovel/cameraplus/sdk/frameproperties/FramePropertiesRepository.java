/*
 * Loads FrameProperties for a frame, first by parsing a JSON file stored under "/render-info" and
 * otherwise by requesting them from the server through CameraPlusClient, after which the
 * downloaded object is written back as JSON so the next call finds it locally. Each successful
 * local read or write is registered in CacheRepository as a PROPERTY entry for the frame id. A
 * local hit answers the listener synchronously with the code "200"; a download answers from the
 * client callback. A failed download is retried once with a retry request only when the frame has
 * a directory name.
 */
package com.pelvovel.cameraplus.sdk.frameproperties;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.FramePropertiesRequest;
import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;
import com.pelvovel.cameraplus.sdk.util.JsonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import timber.log.Timber;

/**
 * Manages data for frame properties.
 */

public class FramePropertiesRepository {

    private CameraPlusClient client;
    private FileDao fileDao;
    private CacheRepository cacheRepository;

    public FramePropertiesRepository(Context context, CameraPlusClient client, CacheRepository cacheRepository) {
        this.client = client;
        this.cacheRepository = cacheRepository;
        // The properties file for each frame is kept in this "/render-info" location, apart from
        // the image files.
        fileDao = new FileDao(context, "/render-info");
    }

    // This will help me get the file saved on the device locally.
    private String buildPropertiesFileName(int id) {
        // For id 7 the file is "7_frame_properties.json".
        return id + "_frame_properties.json";
    }

    /**
     * This method will read frame properties from the local file, or retrieve them from the server
     * if none are stored. You should listen to the response for any updates.
     */
    public void loadFrameProperties(final FrameInfo frameInfo, final Resource.Listener<FrameProperties> listener) {
        String fileName = buildPropertiesFileName(frameInfo.getId());
        File file = fileDao.getFile(fileName);

        FrameProperties frameProperties = null;

        // A missing file or an IOException while reading both leave frameProperties null, which
        // sends the call down the download path instead of failing.
        if (file != null) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                frameProperties = JsonUtil.fromJson(reader, FrameProperties.class);
            } catch (IOException e) {
                // The error is only logged; the caller is not told about a bad local file.
                Timber.e(e);
            }
        }

        // A null from fromJson also leads to a download.
        if(frameProperties == null) {

            // False marks the first attempt; the retry below passes true.
            final FramePropertiesRequest request = new FramePropertiesRequest(frameInfo, false);

            client.processRequest(request, new Resource.Listener<FrameProperties>() {
                @Override
                public void onUpdate(Resource<FrameProperties> response) {
                    Resource<FrameProperties> resource;
                    // Success is decided by the code string "200", not by the status, so any other
                    // code, including other 2xx codes, takes the failure branch.
                    if (response.getCode().equals("200")) {
                        // The object is serialized again, so the stored file holds the form that
                        // fromJson reads back on the next local load.
                        String json = JsonUtil.toJson(response.getData());
                        File writtenFile = fileDao.saveFile(json.getBytes(), fileName);

                        if (writtenFile != null) {
                            // The cache entry is added only after the write succeeds; a failed
                            // write reports an error even though the data was downloaded.
                            cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.PROPERTY, writtenFile.getPath(), null);
                            resource = Resource.createSuccess(response.getData(), response.getCode());
                        } else {
                            resource = Resource.createError(response.getCode(), "Could not write to file", null);
                        }

                    } else {
                        // With a directory name, try once more with the retry request.
                        if (frameInfo.getDirectoryName() != null) {
                            Timber.e("Something went wrong with downloading the properties. Attempting again.");

                            // The retry result goes straight to the listener with no further
                            // attempt, and a failed retry keeps the server's code and message.
                            client.processRequest(new FramePropertiesRequest(frameInfo, true), new Resource.Listener<FrameProperties>() {
                                @Override
                                public void onUpdate(Resource<FrameProperties> retryResponse) {
                                    Resource<FrameProperties> propertyResource;
                                    if (retryResponse.getCode().equals("200")) {
                                        String json = JsonUtil.toJson(retryResponse.getData());
                                        File writtenFile = fileDao.saveFile(json.getBytes(), fileName);

                                        if (writtenFile != null) {
                                            cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.PROPERTY, writtenFile.getPath(), null);
                                            propertyResource = Resource.createSuccess(retryResponse.getData(), retryResponse.getCode());
                                        } else {
                                            propertyResource = Resource.createError(retryResponse.getCode(), "Could not write to file", null);
                                        }
                                    } else {
                                        propertyResource = Resource.createError(retryResponse.getCode(), retryResponse.getMessage(), null);
                                    }

                                    listener.onUpdate(propertyResource);
                                }
                            });
                            // Returning skips the listener call below, since the retry callback
                            // reports the outcome itself.
                            return;
                        } else {
                            // Without a directory name the first failure is final and passes on
                            // the server's code and message.
                            resource = Resource.createError(response.getCode(), response.getMessage(), null);
                        }
                    }

                    listener.onUpdate(resource);
                }
            });
        } else {
            // A local hit refreshes the cache entry for the existing file before answering.
            cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.PROPERTY, file.getPath(), null);
            listener.onUpdate(Resource.createSuccess(frameProperties, "200"));
        }
    }
}
