/*
 * Keeps a database table of cached files per frame and deletes the files and rows that have gone
 * stale. Every public method queues its work on one background thread, so reads, inserts and
 * deletes never overlap, and each callback runs on that thread. addOrUpdateCache records a use of
 * a cached path. clearCache wipes everything. removeAllOldCaches takes a freshly fetched Checkin
 * and drops entries by age or because their frame changed after they were created.
 */
package com.pelvovel.cameraplus.sdk.cache;

import android.content.Context;

import com.pelvovel.cameraplus.sdk.checkin.Checkin;
import com.pelvovel.cameraplus.sdk.checkin.FrameInfo;
import com.pelvovel.cameraplus.sdk.checkin.PointOfInterest;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Repository for retrieving caches from the database
 */

public class CacheRepository {

    private CacheDao cacheDao;
    /**
     * Single-thread executor: the tasks run in the order they were submitted, so a clear queued
     * after an add always sees that add's row.
     */
    private Executor executor;

    public CacheRepository(Context context) {
        CacheDatabase db = CacheDatabase.getDatabase(context);
        this.cacheDao = db.cacheDao();
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Looks up the entry by frame id, content type value and path. A missing entry is inserted
     * with both timestamps set to now. An existing one is rewritten only when its last use is at
     * least 12 hours (43,200,000 ms) old. For example, a use 10 hours after the last one writes
     * nothing, but the callback still receives the existing entity.
     */
    public void addOrUpdateCache(int frameId, CacheContent contentType, String path, Callback callback) {
        executor.execute(() -> {
            long now = System.currentTimeMillis();
            CacheEntity cache = cacheDao.getEntity(frameId, contentType.getValue(), path);
            if (cache == null) {
                cache = new CacheEntity();
                cache.setFrameId(frameId);
                cache.setContentType(contentType.getValue());
                cache.setPath(path);
                cache.setCreateTimestamp(now);
                cache.setLastUseTimestamp(now);
                cacheDao.insert(cache);
            } else if (now - cache.getLastUseTimestamp() >= 12 * 60 * 60 * 1000) {
                // If the last use was at least 12 hours ago, update the cache with the current time
                cache.setLastUseTimestamp(now);
                cacheDao.insert(cache);
            }
            // The callback gets a one-element list holding the inserted or existing entity.
            if (callback != null) {
                List<CacheEntity> entities = new ArrayList<>(1);
                entities.add(cache);
                callback.onComplete(entities);
            }
        });
    }

    /**
     * Deletes each cached file, then every row, whether or not the file deletion succeeded, and
     * hands all removed entities to the callback.
     */
    public void clearCache(Callback callback) {
        executor.execute(() -> {
            List<CacheEntity> entities = cacheDao.getEntities();
            for (CacheEntity entity : entities) {
                File file = new File(entity.getPath());
                Timber.d("Deleting file %s", entity.getPath());
                file.delete();
            }
            cacheDao.deleteEntities(entities);
            if (callback != null) {
                callback.onComplete(entities);
            }
        });
    }

    public void removeAllOldCaches(Checkin checkin, Callback callback) {
        executor.execute(() -> {
            // 7*24*60*60*1000 = 604,800,000, which still fits in an int, so the product does not
            // overflow before being widened to long.
            final long WEEK_IN_MILLIS = 7 * 24 * 60 * 60 * 1000;
            // Cutoff timestamp: an entry whose last use is at or before this moment is more than a
            // week stale.
            long defaultLife = new Date().getTime() - WEEK_IN_MILLIS;

            // Maps frame id to its last-modified value, scanning global frames first and then each
            // POI's frames. The first occurrence of an id wins, so a duplicate id later on is
            // ignored.
            Map<Integer, Long> lastModifiedMap = new HashMap<>();
            for (FrameInfo frameInfo : checkin.getGlobalFrameInfoList()) {
                if (!lastModifiedMap.containsKey(frameInfo.getId())) {
                    lastModifiedMap.put(frameInfo.getId(), frameInfo.getLastModified());
                }
            }
            for (PointOfInterest poi : checkin.getPois()) {
                for (FrameInfo frameInfo : poi.getFrameInfoList()) {
                    if (!lastModifiedMap.containsKey(frameInfo.getId())) {
                        lastModifiedMap.put(frameInfo.getId(), frameInfo.getLastModified());
                    }
                }
            }

            List<CacheEntity> caches = cacheDao.getEntities();
            List<CacheEntity> removeList = new ArrayList<>();
            for (CacheEntity cache : caches) {
                // First rule: age. An entry that is expired by age is removed without consulting
                // the frame map.
                if (cache.getLastUseTimestamp() <= defaultLife) {
                    removeList.add(cache);
                    File file = new File(cache.getPath());
                    Timber.d("Deleting file %s due to default cache life", cache.getPath());
                    if (file.delete()) {
                        Timber.d("Delete success");
                    } else {
                        Timber.d("Delete failed");
                    }
                } else if (lastModifiedMap.containsKey(cache.getFrameId())) {
                    long lastModified = lastModifiedMap.get(cache.getFrameId());
                    if (cache.getCreateTimestamp() < lastModified) {
                        removeList.add(cache);
                        File file = new File(cache.getPath());
                        Timber.d("Deleting file %s due to last modified date", cache.getPath());
                        if (file.delete()) {
                            Timber.d("Delete success");
                        } else {
                            Timber.d("Delete failed");
                        }
                    }
                }
            }
            // Rows are deleted even when the file deletion failed, so the table no longer tracks
            // those files.
            cacheDao.deleteEntities(removeList);
            if (callback != null) {
                callback.onComplete(removeList);
            }
        });
    }

    public interface Callback {
        void onComplete(List<CacheEntity> entities);
    }
}
