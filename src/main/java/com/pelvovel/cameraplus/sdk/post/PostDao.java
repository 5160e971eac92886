/*
 * Reads and writes post rows keyed by path.
 */
package com.pelvovel.cameraplus.sdk.post;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface PostDao {

    /**
     * Inserting a path again overwrites its row, so post_id falls back to 0 for a fresh
     * PostRepository entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PostEntity post);

    @Query("SELECT * FROM post WHERE path = :path")
    PostEntity getPost(String path);

    /**
     * Changes nothing if no row has that path.
     */
    @Query("UPDATE post SET post_id = :postId WHERE path = :path")
    void setPostId(String path, long postId);
}
