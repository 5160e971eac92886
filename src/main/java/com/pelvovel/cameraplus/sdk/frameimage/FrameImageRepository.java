/*
 * Loads a frame or sticker image file for a FrameInfo, using a copy already stored under
 * "/frame-image" through FileDao when one exists and otherwise downloading the bytes through
 * CameraPlusClient and saving them there. Every file that is found or saved is recorded in
 * CacheRepository under the frame id as an IMAGE entry before the caller's listener hears of it. A
 * local hit, or a background request for a sticker already known to be unavailable, is answered
 * synchronously; downloads are answered later from the client callback. A failed download is
 * retried once with a retry request unless the frame is a sticker with no directory name. Sticker
 * ids whose background (DEFAULT) image finally failed are kept in memory, so later background
 * requests for them fail at once without a network call.
 */
package com.pelvovel.cameraplus.sdk.frameimage;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.FrameImageRequest;
import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

/**
 * Manages data for frame images.
 *
 */

public class FrameImageRepository {

    private CameraPlusClient client;
    private CacheRepository cacheRepository;
    private FileDao fileDao;
    /**
     * Ids of stickers whose DEFAULT image failed to download; filled only from the download
     * callbacks and held only in memory for the life of this instance.
     */
    private Set<Integer> unavailableStickerIds;

    public FrameImageRepository(CameraPlusClient client, Context context, CacheRepository cacheRepository) {
        this.client = client;
        this.cacheRepository = cacheRepository;
        // All names built by buildFileName are looked up and saved inside this "/frame-image"
        // location.
        fileDao = new FileDao(context, "/frame-image");
        unavailableStickerIds = new HashSet<>();
    }

    // This will help me get the file saved on the device locally.
    private String buildFileName(int id, FrameInfo.ContentType contentType) {
        // Any type other than DEFAULT gets the sticker name, so for id 12 DEFAULT gives
        // "12_frame_image.png" and STICKER gives "12_sticker_image.png", and both images of one id
        // can be stored side by side.
        if (contentType == FrameInfo.ContentType.DEFAULT)
            return id + "_frame_image.png";
        else
            return id + "_sticker_image.png";
    }

    /**
     * This method will get a specific frame image. If the file is not found locally then we will
     * download it from the server.
     */
    public void loadFrameImage(final FrameInfo frameInfo, final FrameInfo.ContentType contentType, final Resource.Listener<File> listener) {
        Resource<File> resource;

        // Requesting a background for a sticker that is not available? Send an error response.
        if (frameInfo.getContentType() == FrameInfo.ContentType.STICKER && contentType == FrameInfo.ContentType.DEFAULT && unavailableStickerIds.contains(frameInfo.getId())) {
            // The frame's own type must be STICKER while the requested type is DEFAULT; the code
            // "404" is produced locally, not by the server.
            resource = Resource.createError("404", "Background not available for this sticker.", null);
        } else {
            // The name follows the requested contentType, not the frame's own type, so a sticker
            // frame asked for its DEFAULT image uses the frame-image name.
            final String fileName = buildFileName(frameInfo.getId(), contentType);

            // First let's get the file in case it isn't null.
            File file = fileDao.getFile(fileName);

            // A null from getFile is taken to mean nothing is stored yet, which starts the
            // download path.
            if (file == null) {
                // File is null, so let's get the image from the server instead.
                FrameImageRequest request = new FrameImageRequest(frameInfo, contentType);
                // The method returns right after this call, so the listener is reached only from
                // this callback or from the retry callback inside it.
                client.processRequest(request, new Resource.Listener<byte[]>() {
                    @Override
                    public void onUpdate(Resource<byte[]> response) {
                        Resource<File> fileResource;
                        if (response.getStatus() == Resource.Status.SUCCESS) {
                            // A null return from saveFile is treated as a failed write and
                            // reported as an error, keeping the server's code.
                            File savedFile = fileDao.saveFile(response.getData(), fileName);

                            if (savedFile != null) {
                                // Add to cache.
                                cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.IMAGE, savedFile.getPath(), null);
                                // The cache entry is written before the listener is told, so a
                                // listener that reads the cache already sees the new path.
                                fileResource = Resource.createSuccess(savedFile, response.getCode());
                            } else {
                                fileResource = Resource.createError(response.getCode(), "Something went wrong with saving image to file.", null);
                            }
                        } else if (response.getStatus() == Resource.Status.ERROR) {
                            // Only stickers without a directory name skip the retry; frames, and
                            // stickers that have a directory name, go to the retry below.
                            if (frameInfo.getDirectoryName() == null && frameInfo.getContentType() == FrameInfo.ContentType.STICKER) {
                                // If this is a sticker without a directory name and error occurred, send an error response.
                                if (contentType == FrameInfo.ContentType.DEFAULT) {
                                    // Only a failed DEFAULT request marks the sticker, so a failed
                                    // request for the sticker image itself can still be tried
                                    // again by a later call.
                                    unavailableStickerIds.add(frameInfo.getId());
                                }

                                fileResource = Resource.createError(response.getCode(), "Something went wrong with downloading the image.", null);
                            } else {
                                Timber.e("Something went wrong with downloading the image. Attempting again.");

                                // Any other frame or sticker, try once more with the retry request.
                                client.processRequest(new FrameImageRequest(frameInfo, contentType, true),
                                        new Resource.Listener<byte[]>() {
                                            @Override
                                            public void onUpdate(Resource<byte[]> retryResponse) {
                                                Resource<File> listenerResource;
                                                // Same handling as the first attempt, but no further
                                                // retry follows, and a sticker's background is
                                                // marked unavailable whether or not it has a
                                                // directory name.
                                                if (retryResponse.getStatus() == Resource.Status.SUCCESS) {
                                                    File savedFile = fileDao.saveFile(retryResponse.getData(), fileName);

                                                    if (savedFile != null) {
                                                        // Add to cache.
                                                        cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.IMAGE, savedFile.getPath(), null);
                                                        listenerResource = Resource.createSuccess(savedFile, retryResponse.getCode());
                                                    } else {
                                                        listenerResource = Resource.createError(retryResponse.getCode(), "Something went wrong with saving image to file.", null);
                                                    }
                                                } else if (retryResponse.getStatus() == Resource.Status.ERROR) {
                                                    if (frameInfo.getContentType() == FrameInfo.ContentType.STICKER && contentType == FrameInfo.ContentType.DEFAULT) {
                                                        unavailableStickerIds.add(frameInfo.getId());
                                                    }
                                                    listenerResource = Resource.createError(retryResponse.getCode(), "Something went wrong with downloading the image.", null);
                                                } else {
                                                    // A status other than SUCCESS or ERROR produces no
                                                    // update here.
                                                    return;
                                                }
                                                listener.onUpdate(listenerResource);
                                            }
                                        });
                                // Returning skips the listener call below; the retry callback
                                // reports the outcome itself.
                                return;
                            }
                        } else {
                            // A status other than SUCCESS or ERROR on the first attempt is
                            // likewise not passed on.
                            return;
                        }
                        listener.onUpdate(fileResource);
                    }
                });

                // We reuse listener in the callback for both success and error.
                return;
            } else {
                // File is not null, so just add it to the cache now.
                cacheRepository.addOrUpdateCache(frameInfo.getId(), CacheContent.IMAGE, file.getPath(), null);
                // On a local hit the cache entry is refreshed and the code "200" is supplied here,
                // since no server response exists.
                resource = Resource.createSuccess(file, "200");
            }
        }
        // Reached only by the unavailable-background error and the local hit, both delivered
        // before the method returns.
        listener.onUpdate(resource);
    }
}
