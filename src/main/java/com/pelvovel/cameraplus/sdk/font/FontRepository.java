/*
 * Supplies font files by name, stored as <name>.ttf in a /font FileDao folder. loadFont returns a
 * stored file at once. Otherwise it downloads the bytes with a FrameFontRequest and saves them;
 * after a download error it retries once with a second request whose extra boolean argument is
 * true. Each file returned on success is registered with the CacheRepository as FONT content. The
 * listener receives either the file or an error resource when the download or the save fails.
 */
package com.pelvovel.cameraplus.sdk.font;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.FrameFontRequest;
import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;

import timber.log.Timber;

public class FontRepository {

    private CameraPlusClient cameraPlusClient;
    private CacheRepository cacheRepository;
    private FileDao fileDao;

    public FontRepository(CameraPlusClient cameraPlusClient,
                          Context context,
                          CacheRepository cacheRepository) {
        this.cameraPlusClient = cameraPlusClient;
        this.cacheRepository = cacheRepository;
        this.fileDao = new FileDao(context, "/font");
    }

    /**
     * Appends the extension without checking or altering the name; for example, "Roboto" becomes
     * "Roboto.ttf".
     */
    private String toTtfFileName(String fontName) {
        return fontName + ".ttf";
    }

    public void loadFont(final String fontName, final Resource.Listener<File> listener) {
        final String ttfFileName = toTtfFileName(fontName);
        // A null result means there is no stored copy, which leads to the download branch.
        File fontFile = fileDao.getFile(ttfFileName);
        if (fontFile != null) {
            // add back to the cached file list
            cacheRepository.addOrUpdateCache(0, CacheContent.FONT, fontFile.getPath(), null);
            // A stored hit reports the code "200" because no request was made.
            listener.onUpdate(Resource.createSuccess(fontFile, "200"));
        } else {
            cameraPlusClient.processRequest(new FrameFontRequest(fontName), new Resource.Listener<byte[]>() {

                @Override
                public void onUpdate(Resource<byte[]> resource) {
                    // Responses whose status is neither SUCCESS nor ERROR are ignored, so the
                    // listener gets nothing for them.
                    if (resource.getStatus() == Resource.Status.SUCCESS) {
                        File file = fileDao.saveFile(resource.getData(), ttfFileName);
                        Resource<File> fileResource;
                        if (file != null) {
                            cacheRepository.addOrUpdateCache(0, CacheContent.FONT, file.getPath(), null);
                            fileResource = Resource.createSuccess(file, resource.getCode());
                        } else {
                            // The download's response code is kept even though the failure
                            // happened while saving.
                            fileResource = Resource.<File>createError(resource.getCode(), "Something went wrong with saving font to file.", null);
                        }
                        listener.onUpdate(fileResource);
                    } else if (resource.getStatus() == Resource.Status.ERROR) {
                        // The retry happens only once: its listener reports an error directly
                        // instead of retrying again.
                        Timber.e("Something went wrong with downloading the font. Attempting again.");
                        cameraPlusClient.processRequest(new FrameFontRequest(fontName, true), new Resource.Listener<byte[]>() {
                            @Override
                            public void onUpdate(Resource<byte[]> resource) {
                                Resource<File> fileResource;
                                if (resource.getStatus() == Resource.Status.SUCCESS) {
                                    // The retry saves under the same ttf name, so a later loadFont
                                    // call finds this file on disk.
                                    File file = fileDao.saveFile(resource.getData(), ttfFileName);
                                    if (file != null) {
                                        cacheRepository.addOrUpdateCache(0, CacheContent.FONT, file.getPath(), null);
                                        fileResource = Resource.createSuccess(file, resource.getCode());
                                    } else {
                                        fileResource = Resource.<File>createError(resource.getCode(), "Something went wrong with saving font to file.", null);
                                    }
                                } else {
                                    // The error carries the retry's code, and the first attempt's
                                    // code is dropped.
                                    fileResource = Resource.<File>createError(resource.getCode(), "Something went wrong with downloading the font.", null);
                                }
                                listener.onUpdate(fileResource);
                            }
                        });
                    }
                }
            });
        }
    }
}
