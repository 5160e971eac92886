/*
 * Saves and looks up rendered frame PNGs through FileDao under "/render". Each frame uses two name
 * forms: a full image "<key>.png" and a per-orientation "<key>_<orientation>.png", with "_lsp"
 * added for landscape photos. Each cache hit and each successful save is recorded in
 * CacheRepository with the frame info's id and CacheContent.RENDER. The public methods return the
 * file path, or null when no file exists or the save fails.
 */
package com.pelvovel.cameraplus.sdk.render;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;
import com.pelvovel.cameraplus.sdk.frame.Frame;

import java.io.File;

public class FrameCacheRepository {
    private FileDao fileDao;
    private CacheRepository cacheRepository;

    public FrameCacheRepository(Context context, CacheRepository cacheRepository) {
        this.cacheRepository = cacheRepository;
        this.fileDao = new FileDao(context, "/render");
    }

    private String buildFullImageFileName(Frame frame) {
        return String.format(
                "%s.png",
                frame.getKey());
    }

    /**
     * When the save fails, nothing is registered and null is returned.
     */
    private String saveBitmapAndCache(Frame frame, Bitmap bitmap, String fileName) {
        File destinationFile = fileDao.saveFile(bitmap, Bitmap.CompressFormat.PNG, 100, fileName);
        if (destinationFile != null) {
            cacheRepository.addOrUpdateCache(frame.getFrameInfo().getId(), CacheContent.RENDER, destinationFile.getPath(), null);
            return destinationFile.getPath();
        }
        return null;
    }

    /**
     * The orientation goes into the name through its string form, so each orientation and
     * landscape-photo flag gets its own file.
     */
    private String buildRenderedFileName(Frame frame, ScreenOrientation orientation, boolean isLandscapePhoto) {
        if (isLandscapePhoto) {
            return String.format("%s_%s_lsp.png", frame.getKey(), orientation);
        }
        return String.format("%s_%s.png", frame.getKey(), orientation);
    }

    /**
     * A hit is re-registered with the cache each time it is read, not only when it is saved.
     */
    private String getCachedFilePath(Frame frame, String fileName) {
        File file = fileDao.getFile(fileName);
        if (file != null) {
            cacheRepository.addOrUpdateCache(frame.getFrameInfo().getId(), CacheContent.RENDER, file.getPath(), null);
            return file.getPath();
        }
        return null;
    }

    public String getFullImageCachePath(Frame frame) {
        return getCachedFilePath(frame, buildFullImageFileName(frame));
    }

    /**
     * Same as the three-argument overload with isLandscapePhoto set to false.
     */
    public String getRenderedImageCachePath(Frame frame, ScreenOrientation orientation) {
        return getCachedFilePath(frame, buildRenderedFileName(frame, orientation, false));
    }

    public String getRenderedImageCachePath(Frame frame, ScreenOrientation orientation, boolean isLandscapePhoto) {
        return getCachedFilePath(frame, buildRenderedFileName(frame, orientation, isLandscapePhoto));
    }

    public String saveFullImage(Bitmap bitmap, Frame frame) {
        return saveBitmapAndCache(frame, bitmap, buildFullImageFileName(frame));
    }

    public String saveRenderedImage(Bitmap bitmap, Frame frame, ScreenOrientation orientation, boolean isLandscapePhoto) {
        return saveBitmapAndCache(frame, bitmap, buildRenderedFileName(frame, orientation, isLandscapePhoto));
    }
}
