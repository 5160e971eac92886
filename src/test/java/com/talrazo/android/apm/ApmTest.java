/*
 * Runs the APM library end to end against an ApmCollector HTTP server on a free loopback port,
 * reading what it received from its uploads queue. Uploads run off the test thread, so each check
 * waits on the queue, or on logged skips, for up to ten seconds. ShadowSystemClock advances time,
 * which makes transaction timings exact and lets a test step past a server pause. Every collector
 * is stopped in finally so its server shuts down even when an assertion fails.
 */
package com.talrazo.android.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import apmcollector.ApmCollector;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApmTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The server URL ends in "/rum/". The asserted path "/rum/android/data" shows the uploader
     * appends "android/data" to it.
     */
    private static String url(ApmCollector collector) {
        return "http://localhost:" + collector.port() + "/rum/";
    }

    /**
     * Waits up to ten seconds for the next upload and parses its body as JSON. A missing upload
     * fails the test instead of returning null.
     */
    private static JSONObject nextUpload(ApmCollector collector) throws Exception {
        ApmCollector.Upload upload = collector.uploads.poll(10, TimeUnit.SECONDS);
        assertTrue("nothing arrived at the collector", upload != null);
        return new JSONObject(upload.body);
    }

    /** Queues one finished transaction on the handler and asks it to upload, as Apm does. */
    private static void uploadTransaction(MonitoringHandler handler, String name) {
        Transaction transaction = new Transaction(name);
        transaction.start();
        transaction.stop();
        // The transaction message is queued before the upload message, so it is already held when
        // the upload runs.
        handler.sendMessage(handler.obtainMessage(MonitoringHandler.MSG_TRANSACTION, transaction));
        handler.sendMessage(handler.obtainMessage(MonitoringHandler.MSG_UPLOAD));
    }

    /** Waits until the upload task has skipped n uploads for the server's suspension. */
    private static void awaitSuspendedSkips(int n) throws InterruptedException {
        // ShadowLog keeps every log of the test, so the count is cumulative. Callers pass the
        // running total of skips, not the number of new ones.
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowLog.getLogsForTag(MonitoringHandler.getTag()).stream()
                .filter(log -> log.msg.contains("suspended by server")).count() < n) {
            assertTrue("upload task did not run", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** The README example: what arrives at the collector is the timed transaction. */
    @Test
    public void exampleUploadsTimedTransactionToCollector() throws Exception {
        // Port 0 picks a free port. In mode ok the collector answers offset 0, so uploads are
        // never paused.
        ApmCollector collector = new ApmCollector(0, "ok", 0);
        try {
            Apm.startMonitoring(context, "demo-app-key", 60, url(collector));
            Transaction transaction = Apm.startTransaction("load feed");
            Component http = transaction.startComponent(Component.TYPE_HTTP);
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            transaction.stopComponent(http);
            ShadowSystemClock.advanceBy(Duration.ofMillis(250));
            Apm.stopTransaction(transaction);
            // Sends the upload now rather than waiting for the handler's own schedule.
            Apm.flush();

            ApmCollector.Upload upload = collector.uploads.poll(10, TimeUnit.SECONDS);
            assertTrue("nothing arrived at the collector", upload != null);
            assertEquals("/rum/android/data", upload.path);
            assertEquals("application/json; charset=UTF-8", upload.contentType);
            JSONObject body = new JSONObject(upload.body);
            assertEquals("demo-app-key", body.getJSONObject("config").getString("appKey"));
            assertEquals("Android", body.getJSONObject("environment").getString("platform"));
            JSONArray transactions = body.getJSONArray("transactions");
            assertEquals(1, transactions.length());
            JSONObject sent = transactions.getJSONObject(0);
            assertEquals("load feed", sent.getString("name"));
            // 750 is the 500 ms the component ran plus the 250 ms before the transaction stopped.
            assertEquals(750, sent.getLong("time"));
            JSONObject component = sent.getJSONArray("components").getJSONObject(0);
            assertEquals("HTTP", component.getString("type"));
            // The component covers only the first 500 ms.
            assertEquals(500, component.getLong("time"));
        } finally {
            collector.stop();
        }
    }

    /** A pause answer drops uploads until its offset has passed; a stop answer ends them for good. */
    @Test
    public void pauseAndStopAnswersSuspendUploads() throws Exception {
        // This collector answers every upload with a pause of 300000 ms.
        ApmCollector pausing = new ApmCollector(0, "pause", 300000);
        ApmCollector stopping = new ApmCollector(0, "stop", 0);
        try {
            // The handler is built directly, with no Apm facade in between.
            MonitoringHandler handler = new MonitoringHandler(context, "key", 60, url(pausing));
            uploadTransaction(handler, "first");
            // The first upload is accepted, and its answer starts the pause.
            assertEquals("first", nextUpload(pausing).getJSONArray("transactions").getJSONObject(0).getString("name"));
            uploadTransaction(handler, "paused");
            awaitSuspendedSkips(1);
            // Advances one millisecond past the pause offset.
            ShadowSystemClock.advanceBy(Duration.ofMillis(300001));
            uploadTransaction(handler, "resumed");
            JSONArray resumed = nextUpload(pausing).getJSONArray("transactions");
            // Only "resumed" arrives, so the transaction skipped during the pause was dropped, not
            // kept for later.
            assertEquals(1, resumed.length());
            assertEquals("resumed", resumed.getJSONObject(0).getString("name"));

            // The second handler answers to a collector that replies state true.
            handler = new MonitoringHandler(context, "key", 60, url(stopping));
            uploadTransaction(handler, "first");
            nextUpload(stopping);
            uploadTransaction(handler, "stopped");
            // A total of 2 means one new skip since the pause test.
            awaitSuspendedSkips(2);
            // Even a day later, the stop still holds.
            ShadowSystemClock.advanceBy(Duration.ofDays(1));
            uploadTransaction(handler, "a day later");
            awaitSuspendedSkips(3);
            // After the third skip has been logged, the collector has still received only the
            // first upload.
            assertNull(stopping.uploads.poll());
        } finally {
            pausing.stop();
            stopping.stop();
        }
    }

    /** A task that fails on the upload executor reaches the uncaught-exception handler. */
    @Test
    public void failingUploadIsNotSwallowed() throws Exception {
        // The previous handler is restored in finally so other tests keep their own handling.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        LinkedBlockingQueue<Throwable> uncaught = new LinkedBlockingQueue<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // no scheme: DataUploader.post throws a RuntimeException
            uploadTransaction(new MonitoringHandler(context, "key", 60, "collector/"), "lost");
            // The exception is thrown on the upload thread, so it is collected through the default
            // handler rather than caught here.
            Throwable e = uncaught.poll(10, TimeUnit.SECONDS);
            assertTrue("no uncaught exception", e != null);
            assertEquals("Error parsing URL_UPLOAD", e.getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /** Bad arguments are refused with IllegalArgumentException before anything starts or is sent. */
    @Test
    public void badArgumentsAreRefused() {
        // A null context is refused.
        assertThrows(IllegalArgumentException.class,
                () -> Apm.startMonitoring(null, "key", 60, "http://localhost:1/rum/"));
        assertThrows(IllegalArgumentException.class, () -> Apm.startTransaction(null));
        assertThrows(IllegalArgumentException.class, () -> Apm.startTransaction(""));
        assertThrows(IllegalArgumentException.class, () -> Apm.stopTransaction(null));
        // A valid transaction is needed to reach the argument checks on its component methods.
        Transaction transaction = Apm.startTransaction("t");
        assertThrows(IllegalArgumentException.class, () -> transaction.startComponent(""));
        assertThrows(IllegalArgumentException.class, () -> transaction.stopComponent(null));
    }
}
