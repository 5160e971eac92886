package com.talrazo.android.apm.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * A ScheduledThreadPoolExecutor that does not swallow a task's failure: the exception the task
 * threw is rethrown on the pool thread, so the thread's uncaught-exception handler sees it (on
 * Android the process crashes).
 */
public class CrashingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    public CrashingScheduledThreadPoolExecutor(final int corePoolSize) {
        super(corePoolSize);
    }

    @Override
    protected void afterExecute(final Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);
        // Scheduled tasks are wrapped in futures that keep the exception: take it out of a
        // future that ended. A periodic task's future is only done when a run failed.
        if (throwable == null && runnable instanceof Future<?> && ((Future<?>) runnable).isDone()) {
            try {
                ((Future<?>) runnable).get();
            } catch (final ExecutionException e) {
                throwable = e.getCause();
            } catch (final CancellationException e) {
                // Cancelled, not failed.
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        if (throwable != null) {
            throw new RuntimeException(throwable);
        }
    }
}
