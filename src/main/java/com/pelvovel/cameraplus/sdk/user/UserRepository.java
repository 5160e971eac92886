/*
 * Wraps user storage and the account calls to the API. Registration and token refresh send a
 * request through the client. On code "200" they write the response into storage and report the
 * re-read user to the listener. On any other code they report an error that carries the stored
 * user. The update methods rewrite one part of the stored user and keep the other values as read.
 */
package com.pelvovel.cameraplus.sdk.user;

import androidx.lifecycle.LiveData;

import com.pelvovel.cameraplus.sdk.api.CameraPlusClient;
import com.pelvovel.cameraplus.sdk.api.RefreshTokenRequest;
import com.pelvovel.cameraplus.sdk.api.RefreshTokenResponse;
import com.pelvovel.cameraplus.sdk.api.RegisterUserRequest;
import com.pelvovel.cameraplus.sdk.api.RegisterUserResponse;
import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.util.Date;

public class UserRepository {

    private CameraPlusClient client;
    private UserDao userDao;

    public UserRepository(CameraPlusClient client, UserDao userDao) {
        this.client = client;
        this.userDao = userDao;
    }

    public void deleteUser() {
        userDao.deleteSessionId();
    }

    public User getUser() {
        return userDao.getUser();
    }

    public LiveData<User> getUserLiveData() {
        return userDao.getUserLiveData();
    }

    /**
     * The new session id is saved with the given location and the last-use text read before the
     * call, so this method does not advance last use.
     */
    public void refreshToken(GeoLocation geoLocation, Resource.Listener<User> statusListener) {
        User user = userDao.getUser();
        client.processRequest(new RefreshTokenRequest(user.getSessionId(),
                geoLocation, user.getLastUsedAtString()), result -> {
            Resource<User> res;
            if (result.getCode().equals("200")) {
                RefreshTokenResponse data = result.getData();
                userDao.update(data.getSessionId(), geoLocation, user.getLastUsedAtString());
                res = Resource.createSuccess(userDao.getUser(), result.getCode());
            } else {
                res = Resource.createError(result.getCode(), result.getMessage(), userDao.getUser());
            }
            statusListener.onUpdate(res);
        });
    }

    public void registerUser(GeoLocation geoLocation, Resource.Listener<User> statusListener) {
        client.processRequest(new RegisterUserRequest(geoLocation), result -> {
            Resource<User> res;
            if (result.getCode().equals("200")) {
                RegisterUserResponse data = result.getData();
                User user = userDao.getUser();
                // Fills the stored user with the registration data and saves it; fields not in the
                // response keep their stored values.
                user.setGeoLocation(geoLocation);
                user.setAppId(data.getAppId());
                user.setDeviceId(data.getDeviceId());
                user.setFirstTime(data.isFirstTime());
                user.setId(data.getUserId());
                user.setSessionId(data.getSessionId());
                userDao.save(user);
                res = Resource.createSuccess(userDao.getUser(), result.getCode());
            } else {
                res = Resource.createError(result.getCode(), result.getMessage(), userDao.getUser());
            }
            statusListener.onUpdate(res);
        });
    }

    public void updateGeoLocation(GeoLocation geoLocation) {
        User user = userDao.getUser();
        userDao.update(user.getSessionId(), geoLocation, user.getLastUsedAtString());
    }

    public void updateLastUsedAt(Date checkinTime) {
        User user = userDao.getUser();
        // Stores the time as UTC text through the shared formatter and keeps the session id and
        // location.
        userDao.update(user.getSessionId(), user.getGeoLocation(), User.DATE_FORMATTER.format(checkinTime));
    }

    public void updateSessionCount(int sessionCount) {
        userDao.updateSessionCount(sessionCount);
    }

    public void updateUser(User user) {
        userDao.save(user);
    }

}
