/*
 * Gives one shared Room database holding the cache table, built on the first getDatabase call.
 */
package com.pelvovel.cameraplus.sdk.cache;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The file cache table, in the database file "cameraplus-cache.db". One instance per process.
 */
@Database(entities = {CacheEntity.class}, version = 1, exportSchema = false)
public abstract class CacheDatabase extends RoomDatabase {

    private static volatile CacheDatabase instance;

    public abstract CacheDao cacheDao();

    public static CacheDatabase getDatabase(Context context) {
        // The outer check skips the lock once the database is built; the inner check stops two
        // threads that both saw null from building two instances.
        if (instance == null) {
            synchronized (CacheDatabase.class) {
                if (instance == null) {
                    // The application context is used so the shared instance keeps no Activity
                    // alive.
                    instance = Room.databaseBuilder(context.getApplicationContext(), CacheDatabase.class,
                            "cameraplus-cache.db").build();
                }
            }
        }
        return instance;
    }
}
