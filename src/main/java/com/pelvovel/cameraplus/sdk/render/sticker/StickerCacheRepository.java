/*
 * Stores and loads per-frame sticker renders as PNG files and their placement info as JSON files,
 * each kind in its own FileDao folder and named after the frame's key. Lookups and PNG saves
 * register the file path with the shared CacheRepository under the frame-info id, tagged RENDER
 * for images and PROPERTY for info. Render info is looked up in a small in-memory LRU before the
 * JSON file is parsed with Gson.
 */
package com.pelvovel.cameraplus.sdk.render.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.pelvovel.cameraplus.sdk.cache.CacheContent;
import com.pelvovel.cameraplus.sdk.cache.CacheRepository;
import com.pelvovel.cameraplus.sdk.common.FileDao;
import com.pelvovel.cameraplus.sdk.frame.Frame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import timber.log.Timber;

public class StickerCacheRepository {
    private CacheRepository cacheRepository;
    private FileDao renderDao;
    private FileDao infoDao;
    private Gson gson;
    /**
     * Keyed by frame key and capped at 32 entries, each counted as one because sizeOf is not
     * overridden.
     */
    private LruCache<String, StickerRenderInfo> infoCache;

    public StickerCacheRepository(Context context, CacheRepository cacheRepository) {
        this.cacheRepository = cacheRepository;
        this.renderDao = new FileDao(context, "/sticker-render");
        this.infoDao = new FileDao(context, "/sticker-info");
        this.gson = new Gson();
        this.infoCache = new LruCache<>(32);
    }

    /**
     * Both file names come from the frame key, so a render and its info pair up, e.g. key abc
     * gives abc.png and abc.json.
     */
    private String renderFileName(Frame frame) {
        return String.format("%s.png", frame.getKey());
    }

    private String infoFileName(Frame frame) {
        return String.format("%s.json", frame.getKey());
    }

    /**
     * Returns the PNG path, or null when the DAO yields no file; only a found file is registered
     * with the cache repository.
     */
    public String getStickerCachePath(Frame frame) {
        File file = renderDao.getFile(renderFileName(frame));
        if (file != null) cacheRepository.addOrUpdateCache(frame.getFrameInfo().getId(), CacheContent.RENDER, file.getPath(), null);
        return file != null ? file.getPath() : null;
    }

    public StickerRenderInfo getStickerRenderInfo(Frame frame) {
        StickerRenderInfo info = infoCache.get(frame.getKey());
        // On an LRU miss the JSON file is read; if it is absent or reading throws, null is
        // returned.
        if (info == null) {
            File file = infoDao.getFile(infoFileName(frame));
            if (file != null) {
                cacheRepository.addOrUpdateCache(frame.getFrameInfo().getId(), CacheContent.PROPERTY, file.getPath(), null);
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    info = gson.fromJson(reader, StickerRenderInfo.class);
                } catch (IOException e) {
                    Timber.e(e);
                }
            }
        }
        return info;
    }

    /**
     * Writes the bitmap as PNG at quality 100, replacing any earlier file, then registers it; an
     * IOException is logged and turns the result into null.
     */
    public String saveStickerRender(Bitmap bitmap, Frame frame) {
        File file = new File(renderDao.getFolderPath(), renderFileName(frame));
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            cacheRepository.addOrUpdateCache(frame.getFrameInfo().getId(), CacheContent.RENDER, file.getPath(), null);
        } catch (IOException e) {
            Timber.e(e);
            file = null;
        }
        return file != null ? file.getPath() : null;
    }

    /**
     * Overwrites this frame's JSON; failures are only logged, so the caller gets no signal that
     * the save did not happen.
     */
    public void saveStickerRenderInfo(Frame frame, StickerRenderInfo info) {
        File file = new File(infoDao.getFolderPath(), infoFileName(frame));
        try (FileWriter out = new FileWriter(file); JsonWriter writer = new JsonWriter(out)) {
            gson.toJson(info, StickerRenderInfo.class, writer);
        } catch (IOException e) {
            Timber.e(e);
        }
    }
}
