/*
 * Turns finished transactions into a JSON payload, posts it over HTTP and reads the server's
 * reply. buildPayload assembles a root object with a protocol version, the app key, a cached
 * description of the device and app, and one entry per transaction with its components; post sends
 * the serialized text and returns the raw response bytes; isSuspended and getOffset then pull the
 * "state" and "offset" fields out of the parsed reply. The environment object is the only shared
 * state, built once and reused by every payload.
 */
package com.talrazo.android.apm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.talrazo.android.apm.util.Args;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DataUploader {

    /**
     * Cached for the process; volatile so the double-checked read in getEnvironment sees a fully
     * built object.
     */
    private static volatile JSONObject environment;
    private static final Object environmentLock = new Object();

    /**
     * Returns 0 when the field is missing or not a number, which the caller turns into no
     * suspension delay.
     */
    static long getOffset(final JSONObject jsonResponse) {
        Args.notNull(jsonResponse, "jsonResponse");

        try {
            return jsonResponse.getLong("offset");
        } catch (final JSONException e) {
            return 0;
        }
    }

    private static JSONObject getEnvironment(final Context context) throws JSONException {
        Args.notNull(context, "context");

        // Read once into a local so the common path touches the volatile field a single time.
        JSONObject environment = DataUploader.environment;

        if (environment == null) {
            synchronized (environmentLock) {
                // Read again under the lock because another thread may have built the object while
                // this one waited.
                environment = DataUploader.environment;

                if (environment == null) {
                    environment = new JSONObject();
                    environment.put("platform", "Android");
                    environment.put("platformVersion", Build.VERSION.RELEASE);

                    final int versionCode;
                    try {
                        versionCode = context.getPackageManager()
                                .getPackageInfo(context.getPackageName(), 0)
                                .versionCode;
                    } catch (final PackageManager.NameNotFoundException e) {
                        // Converted so callers of buildPayload handle a missing package like any
                        // other payload-building failure.
                        throw new JSONException("Error retrieving version code");
                    }
                    environment.put("version", String.valueOf(versionCode));

                    environment.put("deviceModel", Build.MODEL);

                    // Published only after every field is filled, so no thread can see a
                    // half-built object.
                    DataUploader.environment = environment;
                }
            }
        }

        return environment;
    }

    static JSONObject buildPayload(final Context context, final String appKey,
                                          final Iterable<Transaction> transactions)
            throws JSONException {
        Args.notNull(context, "context");
        Args.notNull(transactions, "transactions");

        final JSONObject root = new JSONObject();

        root.put("protocolVersion", 1L);
        root.put("config", configJson(appKey));
        root.put("environment", getEnvironment(context));

        // Each transaction becomes one element of the "transactions" array; with an empty iterable
        // the key is never added, so the payload has no transactions array at all.
        for (final Transaction transaction : transactions) {
            appendToArray(root, "transactions", transactionJson(transaction));
        }

        return root;
    }

    private static JSONObject componentJson(final Component component) throws JSONException {
        Args.notNull(component, "component");

        final JSONObject object = new JSONObject();
        object.put("type", component.getType());
        // Each entry reports a count of 1; time is the measured duration in milliseconds, or 0 if
        // the item was never stopped.
        object.put("count", 1);
        object.put("time", component.getElapsedTime());
        return object;
    }

    private static JSONObject transactionJson(final Transaction transaction) throws JSONException {
        final JSONObject object = new JSONObject();
        object.put("name", transaction.getName());
        object.put("count", 1);
        object.put("time", transaction.getElapsedTime());

        for (final Component component : transaction.getComponents()) {
            appendToArray(object, "components", componentJson(component));
        }

        return object;
    }

    private static JSONObject configJson(final String appKey) throws JSONException {
        final JSONObject object = new JSONObject();
        object.put("appKey", appKey);
        return object;
    }

    /**
     * Rejects NaN and infinite Double or Float values; every other type passes unchanged.
     */
    private static void checkFinite(final Object value) throws JSONException {
        if (value != null) {
            if (value instanceof Double) {
                final Double d = (Double) value;
                if (d.isInfinite() || d.isNaN()) {
                    throw new JSONException("JSON does not allow non-finite numbers.");
                }
            } else if (value instanceof Float) {
                final Float f = (Float) value;
                if (f.isInfinite() || f.isNaN()) {
                    throw new JSONException("JSON does not allow non-finite numbers.");
                }
            }
        }
    }

    private static void appendToArray(
            final JSONObject object,
            final String key,
            final Object value) throws JSONException {

        checkFinite(value);

        // opt gives null for an absent key, so the first append creates the array, later appends
        // extend it, and a non-array value already under the key is an error.
        Object existing = object.opt(key);
        JSONArray array;
        if (existing == null) {
            array = new JSONArray();
        } else if (existing instanceof JSONArray) {
            array = (JSONArray) existing;
        } else {
            throw new JSONException("JSONObject[" + key + "] is not a JSONArray.");
        }

        object.put(key, array.put(value));
    }

    static byte[] post(final String jsonData, final String serverUrl) throws IOException {
        Args.notNull(jsonData, "jsonData");
        Args.notNull(serverUrl, "serverUrl");

        final URL url;
        try {
            // The path is appended directly, so the base URL must end with a slash: a base ending
            // in "/rum/" gives ".../rum/android/data".
            url = new URL(serverUrl + "android/data");
        } catch (final MalformedURLException e) {
            throw new RuntimeException("Error parsing URL_UPLOAD", e);
        }

        // Uses the platform default charset, which on Android is UTF-8, matching the declared
        // Content-Type.
        byte[] jsonDataBytes = jsonData.getBytes();

        HttpURLConnection connection = null;
        BufferedOutputStream outputStream = null;
        BufferedInputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setConnectTimeout(10000);
            connection.setDoOutput(true);
            // Fixed-length mode needs the exact byte count up front and streams the body without
            // the connection buffering it.
            connection.setFixedLengthStreamingMode(jsonDataBytes.length);
            connection.setReadTimeout(10000);
            try {
                connection.setRequestMethod("POST");
            } catch (final ProtocolException e) {
                throw new RuntimeException("Error setting request method.", e);
            }
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            connection.connect();

            outputStream = new BufferedOutputStream(connection.getOutputStream());
            outputStream.write(jsonDataBytes);
            outputStream.flush();
            // Opening the input stream waits for the reply; an HTTP error status makes it throw
            // IOException, which propagates to the caller.
            inputStream = new BufferedInputStream(connection.getInputStream());

            final int readBufferSize = 100 * 1024;
            byte[] buffer = new byte[readBufferSize];
            int bytesRead;

            byteArrayOutputStream = new ByteArrayOutputStream();
            // Copies the body in reads of up to 100 KiB until end of stream, so a reply of any
            // length is collected whole.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            return byteArrayOutputStream.toByteArray();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (final IOException e) { }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (final IOException e) { }
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (final IOException e) { }
        }

    }

    /**
     * Reads "state" as a boolean, where true asks for uploads to stop; a missing or non-boolean
     * field counts as not suspended.
     */
    static boolean isSuspended(final JSONObject jsonResponse) {
        Args.notNull(jsonResponse, "jsonResponse");

        try {
            return jsonResponse.getBoolean("state");
        } catch (final JSONException e) {
            return false;
        }
    }

    private DataUploader() { }
}
