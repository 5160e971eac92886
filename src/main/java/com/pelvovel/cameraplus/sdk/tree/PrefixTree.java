package com.pelvovel.cameraplus.sdk.tree;

import android.os.Build;

import timber.log.Timber;

/**
 * A {@link Timber.Tree} implementation that prefixes the log tags with a string.
 */
public class PrefixTree extends Timber.DebugTree {
    private String prefix;

    public PrefixTree(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Only used when no explicit tag is given. Truncation keeps the prefix and cuts the end of the
     * class name: "SDK_" plus a 21-char tag gives 25 chars, cut to 23.
     */
    @Override
    protected String createStackElementTag(StackTraceElement element) {
        String tag = super.createStackElementTag(element);
        String prefixedTag = prefix + tag;
        // Since TAG can only be a maximum of 23 chars below API 24
        if (prefixedTag.length() > 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            prefixedTag = prefixedTag.substring(0, 23);
        }
        return prefixedTag;
    }
}
