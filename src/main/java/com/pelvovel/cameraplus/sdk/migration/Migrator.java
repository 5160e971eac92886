package com.pelvovel.cameraplus.sdk.migration;

import android.content.Context;

/**
 * Moves data stored by an earlier SDK version into the current layout. The stored data (the
 * PREF_USER_INFO preferences, the Room databases at version 1, the files under cameraplus/) has
 * only the one layout this code writes, so there is nothing to move yet.
 */
public class Migrator {

    public static void migrateIfNeeded(Context context) {
    }
}
