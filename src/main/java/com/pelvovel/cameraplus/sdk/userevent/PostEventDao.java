/*
 * Room access to the post_event table, with lookups keyed on the process_step and post_id columns
 * and batch update and delete.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import androidx.annotation.NonNull;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface PostEventDao {

    @Insert
    void insert(@NonNull PostEventEntity postEventEntity);

    /**
     * Only rows at step 0 that already have a post id; rows with post_id 0 are left out.
     */
    @Query("SELECT * FROM post_event WHERE process_step = 0 AND post_id != 0")
    PostEventEntity[] getUnprocessedEvents();

    @Query("SELECT * FROM post_event WHERE process_step = 1")
    PostEventEntity[] getInProcessEvents();

    /**
     * Returns rows with no post id, whatever their process step.
     */
    @Query("SELECT * FROM post_event WHERE post_id = 0")
    PostEventEntity[] getEventsWithoutPostId();

    /**
     * Room matches each entity to its row by primary key.
     */
    @Update
    void update(List<PostEventEntity> eventEntities);

    @Delete
    void deleteEvents(List<PostEventEntity> eventEntities);
}
