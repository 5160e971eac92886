/*
 * Times a named unit of work and the components started within it, in uptime milliseconds. The
 * transaction must be started, which Apm.startTransaction does, before components can be started
 * or stopped through it, and once it is stopped neither is allowed. Synchronized methods keep
 * start, stop and component changes from interleaving.
 */
package com.talrazo.android.apm;

import android.os.SystemClock;

import com.talrazo.android.apm.util.Args;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class Transaction {

    private final String name;
    private final ConcurrentLinkedQueue<Component> components;

    private Long startTime;
    private volatile Long stopTime;

    Transaction(final String name) {
        this.components = new ConcurrentLinkedQueue<>();
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized Component startComponent(final String type)
            throws IllegalStateException {
        Args.notEmpty(type, "type");

        if (startTime == null) {
            throw new IllegalStateException("Transaction not started.");
        }
        if (stopTime != null) {
            throw new IllegalStateException("Transaction already stopped.");
        }

        final Component component = new Component(type);
        components.add(component);
        component.start();
        return component;
    }

    public synchronized void stopComponent(final Component component)
            throws IllegalStateException, IllegalArgumentException {
        Args.notNull(component, "component");

        if (startTime == null) {
            throw new IllegalStateException("Transaction not started.");
        }
        if (stopTime != null) {
            throw new IllegalStateException("Transaction already stopped.");
        }
        // contains compares with equals, which Component does not override, so only the very
        // object returned by startComponent on this transaction matches.
        if (!components.contains(component)) {

            throw new IllegalArgumentException("Component doesn't belong to this transaction.");
        }

        // A component still running when the transaction stops can no longer be stopped here and
        // is reported with a time of 0.
        component.stop();
    }

    Iterable<Component> getComponents() {
        return components;
    }

    long getElapsedTime() {
        return stopTime != null ? stopTime : 0;
    }

    synchronized void start() {
        if (startTime != null) {
            throw new IllegalStateException("Transaction already started.");
        }
        startTime = SystemClock.uptimeMillis();
    }

    synchronized void stop() {
        if (startTime == null) {
            throw new IllegalStateException("Transaction not started.");
        }
        if (stopTime != null) {
            throw new IllegalStateException("Transaction already stopped.");
        }
        // Stores the duration, not an end timestamp: started at 1000 and stopped at 1450 gives
        // 450.
        stopTime = SystemClock.uptimeMillis() - startTime;
    }
}
