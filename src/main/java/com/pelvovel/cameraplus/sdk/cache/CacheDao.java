package com.pelvovel.cameraplus.sdk.cache;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CacheDao {

    @Query("SELECT * FROM cache WHERE frame_id = :frameId AND content_type = :contentType AND path = :path LIMIT 1")
    CacheEntity getEntity(int frameId, int contentType, String path);

    @Query("SELECT * FROM cache")
    List<CacheEntity> getEntities();

    /**
     * Also writes back an entity read from the table, since its id replaces the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(CacheEntity entity);

    @Delete
    void deleteEntities(List<CacheEntity> entities);
}
