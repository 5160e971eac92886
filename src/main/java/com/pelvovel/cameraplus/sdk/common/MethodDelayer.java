/*
 * Runs runnables after a delay on one shared background thread, so queued tasks run one at a time;
 * the returned future can cancel a pending task.
 */
package com.pelvovel.cameraplus.sdk.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MethodDelayer {
	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	public static ScheduledFuture<?> run(Runnable runnable, long delay, TimeUnit timeUnit) {
		return executor.schedule(runnable, delay, timeUnit);
	}
}
