/*
 * Rates network bandwidth by downloading a URL while the connection-class sampler measures
 * throughput. The constructor registers the listener with the shared ConnectionClassManager, which
 * passes it quality changes. test() starts a download on the thread pool, and onPostExecute stops
 * sampling and reads the current quality. While the quality stays UNKNOWN it starts further
 * downloads, up to ten retries.
 */
package com.pelvovel.goldcamera.http;

import android.os.AsyncTask;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import timber.log.Timber;

public class ConnectionSpeedTask {
    public static String TAG = "ConnectionSpeedTask";

    /**
     * Used when the constructor receives a null url.
     */
    private String url = "https://www.google.com";
    private ConnectionClassManager.ConnectionClassStateChangeListener listener;
    /**
     * Reset by test(), so each test() allows one download plus up to ten retries.
     */
    private int retryCount = 0;
    private ConnectionQuality quality = ConnectionQuality.UNKNOWN;

    public ConnectionSpeedTask(String url, ConnectionClassManager.ConnectionClassStateChangeListener listener) {
        if (url != null) {
            this.url = url;
        }

        this.listener = listener;

        ConnectionClassManager.getInstance().register(this.listener);
    }

    public void test() {
        retryCount = 0;
        new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private class DownloadTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            DeviceBandwidthSampler.getInstance().startSampling();
        }

        @Override
        protected Void doInBackground(String... url) {
            try {
                URL mUrl = new URL(url[0]);
                // Firebase Performance wraps the connection; disabling caches forces bytes to come
                // from the network so the sample reflects real throughput.
                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(mUrl.openConnection());
                connection.setUseCaches(false);
                connection.connect();
                try (InputStream inputStream = connection.getInputStream()) {
                    // Read the whole response so the sampler can measure bandwidth.
                    byte[] buffer = new byte[1024];
                    while (inputStream.read(buffer) != -1) ;
                } catch (Exception ex) {
                    // Errors are only logged; onPostExecute still runs and applies its retry
                    // check.
                    Timber.e(ex);
                }
            } catch (Exception errEx) {
                Timber.e(errEx);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            DeviceBandwidthSampler.getInstance().stopSampling();
            quality = ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
            if (quality == ConnectionQuality.UNKNOWN && retryCount < 10) {
                retryCount++;
                // Retries use execute(), the default serial executor, unlike the thread-pool start
                // in test().
                new DownloadTask().execute(url);
            }
        }
    }
}
