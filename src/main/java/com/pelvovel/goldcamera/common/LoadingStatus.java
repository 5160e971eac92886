/*
 * Tracks one loading call at a time and publishes its state as LiveData. startLoadingTimer
 * replaces the current timer and posts Loading. The timer schedules a timeout through
 * MethodDelayer that posts SlowConnection if the call has not yet finished, and finishLoadingTimer
 * stops it, which posts Done. Callbacks from a replaced timer are ignored because they are
 * compared by identity with the current one. finishLoadingTimer must follow a startLoadingTimer,
 * since timer is null until then, and the constructor's setValue needs the main thread.
 */
package com.pelvovel.goldcamera.common;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelvovel.cameraplus.sdk.common.MethodDelayer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class LoadingStatus {
    public enum State {
        Done, // initial state
        Loading,
        SlowConnection;
    }

    private MutableLiveData<State> loadingState;
    private LoadingTimer timer;

    public LoadingStatus() {
        loadingState = new MutableLiveData<>();
        loadingState.setValue(State.Done);
    }

    /**
     * Logs every finished timer but changes the state only for the current one; for example, if A
     * starts, then B starts, then A stops, the state stays Loading.
     */
    private synchronized void onLoadingFinished(LoadingTimer loadingTimer) {
        Timber.v("Loading finished in %d milliseconds for %s", loadingTimer.elapsedMillis(), loadingTimer.getCallName());

        if (loadingTimer == timer) {
            loadingState.postValue(State.Done);
        }
    }

    private synchronized void onSlowConnection(LoadingTimer loadingTimer) {
        // Rechecks finished under the lock because stop may run between onTimeout's unlocked check
        // and this call.
        if (loadingTimer == timer && !loadingTimer.finished.get()) {
            loadingState.postValue(State.SlowConnection);
        }
    }

    public synchronized void finishLoadingTimer() {
        timer.stop();
    }

    public LiveData<State> getLoadingState() {
        return loadingState;
    }

    public synchronized void startLoadingTimer(String callName) {
        startLoadingTimer(callName, 5 * 1000); // 5 seconds
    }

    /**
     * The previous timer is not stopped, but its later callbacks no longer match timer. A
     * timeoutMillis of zero or less means SlowConnection is never posted.
     */
    public synchronized void startLoadingTimer(String callName, int timeoutMillis) {
        Timber.v("Loading call created for %s", callName);

        // timer will be started in the constructor
        timer = new LoadingTimer(this, callName, timeoutMillis);

        loadingState.postValue(State.Loading);
    }

    private static class LoadingTimer {
        private LoadingStatus owner;
        private long startTime;
        private long endTime;
        private AtomicBoolean finished;
        private String callName;

        LoadingTimer(LoadingStatus owner, String callName, int timeoutMillis) {
            this.owner = owner;
            this.callName = callName;

            // start the timer right away
            finished = new AtomicBoolean(false);
            startTime = System.currentTimeMillis();

            if (timeoutMillis > 0) {
                // schedule the slow-connection check
                MethodDelayer.run(() -> onTimeout(), timeoutMillis, TimeUnit.MILLISECONDS);
            }
        }

        private void onTimeout() {
            // notify the parent if we haven't finished yet
            if (!finished.get())
                owner.onSlowConnection(this);
        }

        /**
         * getAndSet makes stop idempotent, so a second call neither updates endTime nor reports
         * again.
         */
        public void stop() {
            // notify the parent of completion, if not already reported
            if (!finished.getAndSet(true)) {
                endTime = System.currentTimeMillis();
                owner.onLoadingFinished(this);
            }
        }

        public long elapsedMillis() {
            // An endTime of zero means the timer is still running; for example, with a start at
            // 1000 and a current time of 1800, the result is 800.
            long currentEndTime = endTime > 0L ? endTime : System.currentTimeMillis();
            return currentEndTime - startTime;
        }

        public String getCallName() {
            return callName;
        }
    }
}
