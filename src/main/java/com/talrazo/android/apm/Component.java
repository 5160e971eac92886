/*
 * Times one typed step inside a transaction, from start to stop in uptime milliseconds. start and
 * stop must each run exactly once and in that order, otherwise they throw IllegalStateException.
 */
package com.talrazo.android.apm;

import android.os.SystemClock;

public final class Component {

    public static final String TYPE_FILESYSTEM = "Filesystem";
    public static final String TYPE_HTTP       = "HTTP";
    public static final String TYPE_SOCKET     = "Socket";
    public static final String TYPE_SQLITE     = "SQLite";
    public static final String TYPE_UI         = "UI";

    private final String type;

    private Long startTime;
    private volatile Long stopTime;

    Component(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * stopTime holds the duration once stopped, so this is 0 until stop runs.
     */
    long getElapsedTime() {
        return stopTime != null ? stopTime : 0;
    }

    synchronized void start() {
        if (startTime != null) {
            throw new IllegalStateException("Component already started.");
        }
        startTime = SystemClock.uptimeMillis();
    }

    synchronized void stop() {
        if (startTime == null) {
            throw new IllegalStateException("Component not started.");
        }
        if (stopTime != null) {
            throw new IllegalStateException("Component already stopped.");
        }
        // Stores the duration, not an end timestamp: started at 2000 and stopped at 2075 gives 75.
        stopTime = SystemClock.uptimeMillis() - startTime;
    }
}
