/*
 * Room access to the table session_event: it inserts one row, updates or deletes lists of rows
 * (Room matches them by primary key) and reads the rows whose process_step is 0 or 1.
 */
package com.pelvovel.cameraplus.sdk.userevent;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface SessionEventDao {

    @Insert
    void insert(SessionEventEntity event);

    @Update
    void update(List<SessionEventEntity> events);

    @Query("SELECT * FROM session_event WHERE process_step = 0")
    SessionEventEntity[] getUnprocessedEvents();

    @Query("SELECT * FROM session_event WHERE process_step = 1")
    SessionEventEntity[] getInProcessEvents();

    @Delete
    void deleteEvents(List<SessionEventEntity> events);

}
