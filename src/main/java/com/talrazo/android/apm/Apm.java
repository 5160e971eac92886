/*
 * Static entry point for timing named transactions and sending them for upload. startMonitoring
 * must run once to create the MonitoringHandler that owns the background thread and upload
 * schedule; until then startTransaction and stopTransaction still time work, but finished
 * transactions and flush requests are dropped. Stopped transactions and flush requests reach the
 * handler as messages instead of being processed on the caller's thread.
 */
package com.talrazo.android.apm;

import android.content.Context;

import com.talrazo.android.apm.util.Args;

import java.net.MalformedURLException;

public final class Apm {

    private static volatile MonitoringHandler handler;
    /**
     * Set after handler inside the synchronized start method; both are volatile, so a thread that
     * reads started as true also sees the assigned handler.
     */
    private static volatile boolean started;

    private Apm() { }

    public static void flush() {
        if (started) {
            handler.sendMessage(handler.obtainMessage(MonitoringHandler.MSG_UPLOAD));
        }
    }

    public static void startMonitoring(final Context context, final String appKey) {
        // Uses an upload interval of 60 seconds.
        startMonitoring(context, appKey, 60);
    }

    public static void startMonitoring(Context context, String appKey, long uploadInterval) {
        try {
            startMonitoring(context, appKey, uploadInterval, "https://col.site24x7rum.com/rum/");
        } catch (final MalformedURLException e) {
            throw new RuntimeException("Default server URL is malformed.", e);
        }
    }

    public static synchronized void startMonitoring(final Context context, final String appKey,
                                                    final long uploadInterval,
                                                    final String serverUrl)
            throws MalformedURLException {
        Args.notNull(context, "context");
        Args.notEmpty(appKey, "appKey");
        Args.positive(uploadInterval, "uploadIntervalSeconds");
        Args.notEmpty(serverUrl, "serverUrl");

        // A second call fails instead of replacing the handler, whose periodic upload would
        // otherwise keep running alongside a new one.
        if (started) {
            throw new IllegalStateException("Monitoring already started.");
        }

        // The application context is kept because the handler holds it in a static field for as
        // long as the process runs.
        final Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            throw new RuntimeException("Application Context retrieval returned null.");
        }

        handler = new MonitoringHandler(applicationContext, appKey, uploadInterval, serverUrl);
        started  = true;
    }

    public static Transaction startTransaction(final String name) {
        Args.notEmpty(name, "name");
        final Transaction transaction = new Transaction(name);
        transaction.start();
        return transaction;
    }

    public static void stopTransaction(final Transaction transaction) throws IllegalStateException {
        Args.notNull(transaction, "transaction");

        // The stop happens even when monitoring never started, so misuse such as a double stop
        // throws either way.
        transaction.stop();
        if (started) {
            handler.sendMessage(handler.obtainMessage(MonitoringHandler.MSG_TRANSACTION, transaction));
        }
    }
}
