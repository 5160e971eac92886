package com.pelvovel.cameraplus.sdk.tree;

import androidx.annotation.NonNull;

import com.pelvovel.cameraplus.sdk.log.SdkLogger;

import timber.log.Timber;

/**
 * A {@link Timber.Tree} implementation that passes the logs to an {@link SdkLogger}.
 */
public class FileLoggingTree extends Timber.DebugTree {

    private SdkLogger logger;

    public FileLoggingTree(SdkLogger logger) {
        this.logger = logger;
    }

    /**
     * Every priority is forwarded unfiltered. Timber has already appended any throwable's stack
     * trace to message, so t is not passed on.
     */
    @Override
    protected void log(int priority, String tag, @NonNull String message, Throwable t) {
        logger.log(priority, tag, message);
    }
}
