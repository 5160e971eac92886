package com.pelvovel.goldcamera.activity;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

/**
 * Does the host's part that Robolectric leaves out: on a device the Firebase and Facebook init providers run before
 * the Application's onCreate. Robolectric uses this class in place of CameraPlusApplication for every test.
 */
public class TestCameraPlusApplication extends CameraPlusApplication {
    @Override
    public void onCreate() {
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        super.onCreate();
    }
}
