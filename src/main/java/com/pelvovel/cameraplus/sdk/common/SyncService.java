package com.pelvovel.cameraplus.sdk.common;

import java.util.concurrent.Executor;

/**
 * Stores entities as they are added and uploads them with sync(). Every step runs on the given
 * executor. Only one sync runs at a time: sync() must end with finishSyncing(), and entities added
 * meanwhile start another sync right after. A sync starts at most once per minimum interval
 * (milliseconds, measured from the start of the previous one); entities added sooner wait for the
 * next add.
 */
public abstract class SyncService<T> {

    private final long minSyncIntervalMillis;
    private final Executor executor;
    private boolean syncing;
    private boolean syncPending;
    private long lastSyncStart;

    protected SyncService(long minSyncIntervalMillis, Executor executor) {
        this.minSyncIntervalMillis = minSyncIntervalMillis;
        this.executor = executor;
    }

    public void add(T entity) {
        executor.execute(() -> {
            onEntityAdd(entity);
            startSync();
        });
    }

    /**
     * Call on the executor when the sync run is over, whatever its outcome.
     */
    protected void finishSyncing() {
        syncing = false;
        if (syncPending) {
            startSync();
        }
    }

    protected Executor getExecutor() {
        return executor;
    }

    protected abstract void onEntityAdd(T entity);

    protected abstract void sync();

    private void startSync() {
        if (syncing) {
            syncPending = true;
            return;
        }
        long now = System.currentTimeMillis();
        if (lastSyncStart != 0 && now - lastSyncStart < minSyncIntervalMillis) {
            return;
        }
        syncPending = false;
        syncing = true;
        lastSyncStart = now;
        sync();
    }
}
