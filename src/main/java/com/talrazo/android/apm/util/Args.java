/*
 * Static guards for the first lines of a method; each returns quietly when the value passes.
 */
package com.talrazo.android.apm.util;

/**
 * Argument checks. Each throws IllegalArgumentException naming the argument.
 */
public final class Args {

    private Args() { }

    public static void notNull(final Object value, final String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null.");
        }
    }

    public static void notEmpty(final String value, final String name) {
        // Null is checked first so isEmpty can't throw NullPointerException; a null string reports
        // "must not be null."
        notNull(value, name);
        if (value.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty.");
        }
    }

    public static void positive(final long value, final String name) {
        // Zero fails too: positive(0, "n") throws "n must be positive."
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive.");
        }
    }
}
