/*
 * Stores venue rows and looks up one row by its id.
 */
package com.pelvovel.cameraplus.sdk.venue;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface VenueDao {

    /**
     * With REPLACE, inserting an id that already exists overwrites the whole row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(VenueEntity venue);

    @Query("SELECT * FROM venue WHERE id = :id")
    VenueEntity getVenue(String id);
}
