/*
 * A Room row of the cache table; CacheDao finds a row by frame_id, content_type and path together.
 */
package com.pelvovel.cameraplus.sdk.cache;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One cached file: the frame it belongs to (0 for shared files such as fonts), its kind, its path
 * and when it was made and last used (epoch milliseconds).
 */
@Entity(tableName = "cache")
public class CacheEntity {

    /**
     * Left at 0 on a new entity, Room assigns the next id on insert. An entity whose id is already
     * set overwrites that row under CacheDao's REPLACE insert.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;

    @ColumnInfo(name = "frame_id")
    private int frameId;

    /**
     * Holds a CacheContent value, for example 2 for IMAGE.
     */
    @ColumnInfo(name = "content_type")
    private int contentType;

    /**
     * With no ColumnInfo, the column is named path, the name CacheDao's lookup query uses.
     */
    private String path;

    @ColumnInfo(name = "create_timestamp")
    private long createTimestamp;

    @ColumnInfo(name = "last_use_timestamp")
    private long lastUseTimestamp;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getFrameId() {
        return frameId;
    }

    public void setFrameId(int frameId) {
        this.frameId = frameId;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public long getLastUseTimestamp() {
        return lastUseTimestamp;
    }

    public void setLastUseTimestamp(long lastUseTimestamp) {
        this.lastUseTimestamp = lastUseTimestamp;
    }
}
