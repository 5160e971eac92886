/*
 * Gives the process a single Room database with four tables: queued post events, queued session
 * events, and the post and venue rows they point at. Callers reach each table through its DAO
 * getter on the instance that getDatabase builds on first use.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.pelvovel.cameraplus.sdk.post.PostDao;
import com.pelvovel.cameraplus.sdk.post.PostEntity;
import com.pelvovel.cameraplus.sdk.venue.VenueDao;
import com.pelvovel.cameraplus.sdk.venue.VenueEntity;

/**
 * The upload queues of post and session events, with the posts and venues they refer to, in the
 * database file "cameraplus-events.db". One instance per process.
 */
@Database(entities = {PostEventEntity.class, SessionEventEntity.class, PostEntity.class, VenueEntity.class},
        version = 1, exportSchema = false)
public abstract class PostEventDatabase extends RoomDatabase {

    // Volatile, so a thread that sees it non-null outside the lock also sees the fully built
    // database.
    private static volatile PostEventDatabase instance;

    public abstract PostEventDao postEventDao();

    public abstract SessionEventDao sessionEventDao();

    public abstract PostDao postDao();

    public abstract VenueDao venueDao();

    public static PostEventDatabase getDatabase(Context context) {
        // Double-checked locking. The unlocked check keeps later calls from taking the lock, and
        // the locked check stops two first callers from each building a database.
        if (instance == null) {
            synchronized (PostEventDatabase.class) {
                if (instance == null) {
                    // The application context is passed so that the long-lived instance does not
                    // keep the caller's activity or service reachable.
                    instance = Room.databaseBuilder(context.getApplicationContext(), PostEventDatabase.class,
                            "cameraplus-events.db").build();
                }
            }
        }
        return instance;
    }
}
