/*
 * Keeps the current User in memory, mirrors it to a private SharedPreferences file and publishes
 * it through LiveData. The constructor loads each stored field once. After that, each write method
 * changes the cached User object, writes the matching keys and posts the object to observers. The
 * LiveData holds that same instance, so observers see changes made in place, and postValue lets
 * the write methods run off the main thread.
 */
package com.pelvovel.cameraplus.sdk.user.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.GeoLocation;
import com.pelvovel.cameraplus.sdk.user.User;
import com.pelvovel.cameraplus.sdk.user.UserDao;

import java.text.ParseException;

public class SharedPreferencesUserDao implements UserDao {

    private SharedPreferences preferences;
    private User user;
    private MutableLiveData<User>userLiveData;

    public SharedPreferencesUserDao(@NonNull Context context) {
        // Absent keys fall back to null, 0 or false, so on a first run the User has no session id
        // and zero ids.
        preferences=context.getSharedPreferences("PREF_USER_INFO",Context.MODE_PRIVATE);
        user=new User();
        user.setSessionId(preferences.getString("sid",null));
        user.setId(preferences.getInt("userId",0));
        user.setDeviceId(preferences.getInt("deviceId",0));
        user.setAppId(preferences.getInt("app_id",0));
        user.setSessionCount(preferences.getInt("sessionCount",0));
        user.setAcceptPermissionTerms(preferences.getBoolean("acceptTerms",false));
        try {
            user.setLastUsedAt(preferences.getString("lastusedAt",null));
        } catch (ParseException e) { }
        userLiveData=new MutableLiveData<>();
        // setValue must run on the main thread, so the constructor has to be called there.
        userLiveData.setValue(user);
    }

    @Override
    public void deleteSessionId() {
        SharedPreferences.Editor edit=preferences.edit();
        edit.putString("sid",null);
        edit.apply();
        user.setSessionId(null);
        userLiveData.postValue(user);
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public LiveData<User> getUserLiveData() {
        return userLiveData;
    }

    @Override
    public void save(@Nullable User user) {
        if(user!=null){
            // The session count is reloaded from storage instead of taken from the argument, and
            // defaults to 1 here rather than 0; save never writes that key itself.
            user.setSessionCount(preferences.getInt("sessionCount",1));
            SharedPreferences.Editor edit=preferences.edit();
            edit.putString("sid",user.getSessionId());
            edit.putInt("userId",user.getId());
            edit.putInt("deviceId",user.getDeviceId());
            edit.putInt("app_id",user.getAppId());
            edit.putString("lastusedAt",user.getLastUsedAtString());
            edit.putBoolean("acceptTerms",user.hasAcceptPermissionTerms());
            // commit writes synchronously, unlike the apply calls in the other methods; the geo
            // location is not stored.
            edit.commit();
        }
        // With null, storage is left untouched, but the cached user and the posted value both
        // become null.
        this.user=user;
        userLiveData.postValue(this.user);
    }

    @Override
    public void update(@NonNull String sid, @NonNull GeoLocation geoLocation, @Nullable String lastUsedAt) {
        user.setSessionId(sid);
        user.setGeoLocation(geoLocation);

        SharedPreferences.Editor edit=preferences.edit();
        edit.putString("sid", sid);
        // lastUsedAt is cached and stored only when it parses; the geo location is kept in memory
        // only.
        if(lastUsedAt!=null){
            try {
                user.setLastUsedAt(lastUsedAt);
                edit.putString("lastusedAt", lastUsedAt);
            } catch (ParseException e) {
            }
        }
        edit.apply();
        userLiveData.postValue(user);
    }

    @Override
    public void updateSessionCount(int count) {
        user.setSessionCount(count);
        preferences.edit().putInt("sessionCount", count).apply();
        userLiveData.postValue(user);
    }
}
