/*
 * Tracks the app's connection state from the outcome of individual network calls and publishes
 * changes as LiveData. Each call gets a Request from createRequest, which times the call from
 * construction or from start. The request is ended once by one of its finish methods, and that
 * finish reports back to the owning NetworkStatus. The owner logs the duration and moves the
 * shared state to Connected, Error or NoConnection.
 */
package com.pelvovel.cameraplus.sdk.api;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import timber.log.Timber;

public class NetworkStatus {
    private ConnectionState connectionState;
    /**
     * Receives values only on a state change, so it holds nothing until the first change away from
     * Connected.
     */
    private MutableLiveData<ConnectionState> connectionStateLiveData;

    public enum ConnectionState {
        Connected,
        NoConnection,
        Error
    }

    public NetworkStatus() {
        connectionState = ConnectionState.Connected;
        connectionStateLiveData = new MutableLiveData<>();
    }

    /**
     * The report methods are synchronized on this NetworkStatus, so calls finishing on different
     * threads update connectionState one at a time.
     */
    private synchronized void reportGeneralError(Request networkRequest) {
        Timber.v("General error in %d milliseconds for %s", networkRequest.getMilliseconds(), networkRequest.getUrl());
        setState(ConnectionState.Error);
    }

    private synchronized void reportNoConnection(Request networkRequest) {
        Timber.v("No connection in %d milliseconds for %s", networkRequest.getMilliseconds(), networkRequest.getUrl());
        setState(ConnectionState.NoConnection);
    }

    private synchronized void reportSuccess(Request networkRequest) {
        Timber.v("Finished in %d milliseconds for %s", networkRequest.getMilliseconds(), networkRequest.getUrl());
        setState(ConnectionState.Connected);
    }


    public Request createRequest(String url) {
        return new Request(this, url);
    }

    public LiveData<ConnectionState> getConnectionState() {
        return connectionStateLiveData;
    }

    public class Request {
        private NetworkStatus networkStatus;
        private String url;
        private boolean finished;
        private long startTime;
        private long finishTime;

        Request(NetworkStatus status, String url) {
            this.networkStatus = status;
            this.url = url;
            this.finished = false;
            this.startTime = System.currentTimeMillis();
        }

        private void complete() {
            this.finished = true;
            this.finishTime = System.currentTimeMillis();
        }

        /**
         * The finished flag makes the three finish methods one-shot and mutually exclusive. After
         * the first one runs, later calls do nothing, so a request cannot report success and then
         * an error.
         */
        public synchronized void finish() {
            if (!finished) {
                complete();
                networkStatus.reportSuccess(this);
            }
        }

        public synchronized void finishWithGeneralError() {
            if (!finished) {
                complete();
                networkStatus.reportGeneralError(this);
            }
        }

        public synchronized void finishWithNoConnection() {
            if (!finished) {
                complete();
                networkStatus.reportNoConnection(this);
            }
        }

        /**
         * Before finishing, this measures elapsed time up to now; afterwards it uses the stored
         * finish time. For example, a request started at 1000 and finished at 1250 reports 250.
         */
        public synchronized long getMilliseconds() {
            long end = (finishTime > 0) ? finishTime : System.currentTimeMillis();
            return end - startTime;
        }

        public String getUrl() {
            return url;
        }

        public synchronized boolean isFinished() {
            return finished;
        }

        /**
         * Resets the start time, so the time between creation and start is left out of the
         * measurement.
         */
        public synchronized void start() {
            this.startTime = System.currentTimeMillis();
        }
    }

    /**
     * Posts only on an actual change: going from Connected to Error posts Error, and a second
     * Error posts nothing. postValue delivers on the main thread, so rapid changes may collapse
     * into a single delivery of the latest value.
     */
    private void setState(ConnectionState state) {
        if (connectionState != state) {
            connectionState = state;
            connectionStateLiveData.postValue(connectionState);
        }
    }
}
