package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash-report service, which no registry serves: it reports nothing.
 * Only the members the app calls.
 */
public class Crashlytics extends Kit {
    public static void setInt(String key, int value) {
    }

    public static void logException(Throwable throwable) {
    }
}
