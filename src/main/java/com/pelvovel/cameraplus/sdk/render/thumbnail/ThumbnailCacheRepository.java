/*
 * Caches thumbnail PNGs on disk, one per frame id and screen orientation, and registers each found
 * or saved path with the shared CacheRepository as a RENDER entry for that frame id.
 */
package com.pelvovel.cameraplus.sdk.render.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.common.ScreenOrientation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

public class ThumbnailCacheRepository {
    private CacheRepository cacheRepository;
    private FileDao thumbnailDao;

    public ThumbnailCacheRepository(Context context, CacheRepository cacheRepository) {
        this.cacheRepository = cacheRepository;
        this.thumbnailDao = new FileDao(context, "/thumbnail-render");
    }

    /**
     * Joins the id and the orientation's string form, e.g. id 7 gives a name starting 7_ and
     * ending _thumb.png.
     */
    private String thumbnailFileName(int id, ScreenOrientation screenOrientation) {
        return String.format("%s_%s_thumb.png", id, screenOrientation);
    }

    /**
     * Returns null without touching the cache repository when the DAO yields no file.
     */
    public String getThumbnailCachePath(int frameId, ScreenOrientation screenOrientation) {
        File file = thumbnailDao.getFile(thumbnailFileName(frameId, screenOrientation));
        if (file != null) cacheRepository.addOrUpdateCache(frameId, CacheContent.RENDER, file.getPath(), null);
        return file != null ? file.getPath() : null;
    }

    /**
     * Overwrites any earlier thumbnail at PNG quality 100; an IOException is logged and null is
     * returned instead of the path.
     */
    public String saveThumbnailRender(Bitmap bitmap, int frameId, ScreenOrientation screenOrientation) {
        File file = new File(thumbnailDao.getFolderPath(), thumbnailFileName(frameId, screenOrientation));
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            cacheRepository.addOrUpdateCache(frameId, CacheContent.RENDER, file.getPath(), null);
        } catch (IOException e) {
            Timber.e(e);
            file = null;
        }
        return file != null ? file.getPath() : null;
    }
}
