/*
 * Receives transactions and upload requests on a dedicated background thread and uploads queued
 * transactions from a one-thread scheduled executor. Finished transactions arrive as
 * MSG_TRANSACTION messages and wait in a concurrent queue; UploadTask runs right after
 * construction, then with a fixed delay of uploadInterval seconds, and once more for each
 * MSG_UPLOAD. Each run snapshots the queue, needs an active network, sends the snapshot through
 * DataUploader and uses the reply to set how long later uploads are skipped.
 */
package com.talrazo.android.apm;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.talrazo.android.apm.util.Android;
import com.talrazo.android.apm.util.Args;
import com.talrazo.android.apm.util.CrashingScheduledThreadPoolExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class MonitoringHandler extends Handler {

    static final int MSG_TRANSACTION = 1;
    static final int MSG_UPLOAD      = 2;

    private static final String TAG = MonitoringHandler.class.getSimpleName();

    static String getTag() {
        return TAG;
    }

    private final String appKey;
    private final CrashingScheduledThreadPoolExecutor executor;
    /**
     * Filled on the handler thread and drained on the executor thread, so it must be a concurrent
     * queue.
     */
    private final ConcurrentLinkedQueue<Transaction> pendingTransactions;
    private final String serverUrl;
    private final Context context;

    // Uploads are skipped until elapsedRealtime() reaches this value, as requested by the server.
    private volatile long suspendedUntil;

    MonitoringHandler(final Context context, final String appKey, final long uploadInterval,
                             final String serverUrl) {
        // The looper has to exist before the Handler constructor runs, so it comes from a static
        // helper.
        super(createLooper());

        Args.notNull(context, "context");
        Args.positive(uploadInterval, "uploadIntervalSeconds");

        this.pendingTransactions = new ConcurrentLinkedQueue<>();
        // One core thread, so scheduled and requested uploads never overlap and suspendedUntil has
        // a single writer.
        this.executor            = new CrashingScheduledThreadPoolExecutor(1);
        this.context             = context;

        this.appKey = appKey;
        this.serverUrl = serverUrl;

        // After shutdown, neither periodic nor delayed uploads keep running.
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // Fixed delay counts from the end of each run, so a slow upload postpones the next one
        // instead of stacking runs; with an interval of 60, runs start at 0 s and then 60 s after
        // each one finishes.
        executor.scheduleWithFixedDelay(new UploadTask(), 0, uploadInterval, TimeUnit.SECONDS);
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case MSG_TRANSACTION:
                pendingTransactions.add((Transaction) message.obj);
                break;
            case MSG_UPLOAD:
                executor.execute(new UploadTask());
                break;
            default:
                // Any other message code is a programming error and fails the handler thread.
                throw new RuntimeException("Unhandled message.");
        }
    }

    private static Looper createLooper() {
        final HandlerThread handlerThread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        return handlerThread.getLooper();
    }

    private final class UploadTask implements Runnable {

        @Override
        public void run() {
            Log.d(TAG, "Upload Task: Running.");

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            if (pendingTransactions.isEmpty()) {
                Log.d(TAG, "Upload Task: Skipped. No completed transactions.");
                return;
            }

            // The snapshot is taken before the network check; when offline nothing is removed, so
            // the transactions wait for a later run.
            final List<Transaction> queuedTransactions = new ArrayList<>(pendingTransactions);
            if (!Android.isConnected(context)) {
                Log.i(TAG, "Upload Task: Skipped. No active network.");
                return;
            }

            // Removes only the snapshot, so transactions queued during this run stay for the next
            // one; from here on the snapshot is dropped whether the upload succeeds, is suspended
            // or fails.
            pendingTransactions.removeAll(queuedTransactions);

            if (SystemClock.elapsedRealtime() < suspendedUntil) {
                Log.i(TAG, "Upload Task: Skipped. Upload suspended by server. Data discarded.");
                return;
            }

            try {
                final JSONObject rootObj = DataUploader.buildPayload(context, appKey, queuedTransactions);

                final byte[] response = DataUploader.post(rootObj.toString(), serverUrl);

                try {
                    JSONObject jsonObject = new JSONObject(new String(response));
                    final boolean suspended = DataUploader.isSuspended(jsonObject);
                    final long offset = DataUploader.getOffset(jsonObject);

                    if (suspended) {
                        // MAX_VALUE keeps uploads off for the rest of the process, because
                        // elapsedRealtime never reaches it.
                        suspendedUntil = Long.MAX_VALUE;
                    } else {
                        // The offset is taken as milliseconds: 30000 skips uploads for the next 30
                        // seconds, and 0 lets the next run upload.
                        suspendedUntil = SystemClock.elapsedRealtime() + offset;
                    }
                } catch (final JSONException e) {
                    Log.e(TAG, "Upload Task: Error parsing JSON response.", e);
                }
            } catch (final JSONException e) {
                Log.e(TAG, "Upload Task: Error constructing JSON data.", e);
            } catch (final IOException e) {
                Log.i(TAG, "Upload Task: Error uploading data.", e);
            }

            Log.d(TAG, "Upload Task: Run completed.");
        }
    }
}
