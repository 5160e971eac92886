/*
 * Adapts the SDK's RestRequest and upload calls to Volley. Each call builds an anonymous Volley
 * Request, sets caching and retries, and adds it to one shared RequestQueue, so the call returns
 * at once and the Resource listener is notified later. Successes arrive as raw bytes wrapped in
 * Resource.createSuccess with a status code string, and failures become Resource.createError with
 * a code taken from the Volley error. For process, the RestRequest moves to RUNNING when Volley
 * reads headers and to DONE just before success is reported, on either the worker or the main
 * thread depending on the request's flag.
 */
package com.pelvovel.cameraplus.sdk.api.volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.pelvovel.cameraplus.sdk.api.RestClient;
import com.pelvovel.cameraplus.sdk.api.RestRequest;
import com.pelvovel.cameraplus.sdk.common.Resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

import timber.log.Timber;

public class VolleyRestClient implements RestClient {

    /**
     * Created once per client; every request from process and uploadFile goes through this queue
     * and its dispatcher threads.
     */
    private RequestQueue requestQueue;

    public VolleyRestClient(Context context) {
        this.requestQueue = Volley.newRequestQueue(context);
    }

    @Override
    public void process(RestRequest request, Resource.Listener<byte[]> listener) {
        // Only GET stays GET; every other RestRequest method is sent as POST.
        int method = request.getMethod() == RestRequest.Method.GET ? Request.Method.GET : Request.Method.POST;
        // Maps failures to codes: no connection becomes "503", an HTTP error keeps its status and
        // body (a 404 reply gives "404" with the response bytes), and anything else without a
        // response gives "0".
        Request r = new Request<byte[]>(method, request.getUrl(), error -> {
            Resource resource;
            if (error instanceof NoConnectionError) {
                resource = Resource.createError("503", "No connection", null);
            } else {
                if (error != null && error.networkResponse != null) {
                    resource = Resource.createError(Integer.toString(error.networkResponse.statusCode), "General error", error.networkResponse.data);
                } else {
                    resource = Resource.createError("0", "General error. No status code available.", null);
                }
            }
            listener.onUpdate(resource);
        }) {

            // Holds the HTTP status set in parseNetworkResponse so deliverResponse, which Volley
            // runs afterwards, can report the real code rather than the initial "200".
            private String code = "200";

            // Volley runs this on the main thread after parsing; success is reported here only for
            // main-thread delivery, otherwise parseNetworkResponse has already reported it.
            @Override
            protected void deliverResponse(byte[] response) {
                if (request.isDeliverResponseOnMainThread()) {
                    request.setStatus(RestRequest.Status.DONE);
                    listener.onUpdate(Resource.createSuccess(response, code));
                }
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Sends the request's string body encoded with the platform default charset;
                // without one, Volley's default body is used.
                if (request.getBody() != null) {
                    return request.getBody().getBytes();
                }

                return super.getBody();
            }

            @Override
            public String getBodyContentType() {
                if (request.getContentType() != null) {
                    return request.getContentType();
                }

                return super.getBodyContentType();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley reads headers while it sends the request, which is why the status becomes
                // RUNNING here rather than when the request is queued.
                request.setStatus(RestRequest.Status.RUNNING);
                if (request.getHeaders() != null) {
                    return request.getHeaders();
                }

                return super.getHeaders();
            }

            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley network thread; when main-thread delivery is off, the listener
                // is called here directly, on that background thread.
                code = String.valueOf(response.statusCode);
                if (!request.isDeliverResponseOnMainThread()) {
                    request.setStatus(RestRequest.Status.DONE);
                    listener.onUpdate(Resource.createSuccess(response.data, code));
                }
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        r.setShouldCache(request.isEnableCaching());
        // Timeout and retry count come from the request; with a backoff multiplier of 1, Volley's
        // DefaultRetryPolicy doubles the timeout on each retry, e.g. 5000 ms, then 10000, then
        // 20000.
        r.setRetryPolicy(new DefaultRetryPolicy(request.getTimeout(), request.getRetries(), 1));

        requestQueue.add(r);
    }

    @Override
    public void uploadFile(String url, File file, Map<String, String> params, String contentType, Resource.Listener<byte[]> listener) {
        // A missing file is reported as "404" at once on the calling thread, and nothing is
        // queued.
        if (file.exists()) {
            // Uploads with PUT; unlike process, a timeout is treated like a lost connection, so
            // it, NoConnectionError and a null error all map to "503".
            Request r = new Request<byte[]>(Request.Method.PUT, url, error -> {
                Resource resource;
                if (error == null || error instanceof TimeoutError || error instanceof NoConnectionError) {
                    resource = Resource.createError("503", "No connection", null);
                } else {
                    if (error.networkResponse != null) {
                        resource = Resource.createError(Integer.toString(error.networkResponse.statusCode), "General error", error.networkResponse.data);
                    } else {
                        resource = Resource.createError("0", "General error. No status code available.", null);
                    }
                }
                listener.onUpdate(resource);
            }) {

                @Override
                protected void deliverResponse(byte[] response) {
                    // Reports "200" for every successful upload whatever status the server
                    // returned, since no code is captured from the response.
                    listener.onUpdate(Resource.createSuccess(response, "200"));
                }

                @Override
                public Map<String, String> getHeaders() {
                  // The params map is sent as the HTTP headers, not as form fields.
                  return params;
                }

                @Override
                public String getBodyContentType() {
                    return contentType;
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    // Reads the whole file into memory. On any open or read failure, the request
                    // fails and the error listener is notified.
                    RandomAccessFile f;
                    try {
                        f = new RandomAccessFile(file, "r");
                        try {
                            long fileLength = f.length();
                            // The cast keeps only the low 32 bits, so any length that changes
                            // under it cannot fit a Java array and is rejected; a 3 GB file would
                            // not round-trip.
                            int length = (int) fileLength;
                            if (length != fileLength)
                                throw new IOException("File size >= 2 GB");
                            byte[] b = new byte[length];
                            f.readFully(b);
                            return b;
                        } catch (IOException e) {
                            Timber.e(e);
                        } finally {
                            try {
                                f.close();
                            } catch (IOException e) {
                                Timber.e(e);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Reached only when opening or reading failed; Volley hands this
                    // AuthFailureError to the error listener without a network response, so the
                    // caller sees code "0".
                    throw new AuthFailureError("Could not read upload file.");
                }

                @Override
                protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                    // Unlike process, nothing is reported here; the listener is called only from
                    // deliverResponse.
                    return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
                }
            };
            requestQueue.add(r);
        } else {
            listener.onUpdate(Resource.createError("404", "File does not exist.", null));
        }
    }

}
