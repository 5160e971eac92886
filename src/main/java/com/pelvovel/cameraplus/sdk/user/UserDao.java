package com.pelvovel.cameraplus.sdk.user;

import androidx.lifecycle.LiveData;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;

/**
 * Storage for the single stored user: read it directly or as LiveData, save it, or change its
 * session, location and last-use text.
 */
public interface UserDao {

    void deleteSessionId();

    User getUser();

    LiveData<User> getUserLiveData();

    void save(User user);

    void update(String sessionId, GeoLocation geoLocation, String lastUsedAt);

    void updateSessionCount(int sessionCount);
}
