/*
 * Static checks that throw NullPointerException, IllegalArgumentException or IllegalStateException
 * with a String.format message when a condition fails.
 */
package com.draletix.mobile.ui.flow;

final class Preconditions {

    private Preconditions() {
        // No instances.
    }

    /**
     * Returns the reference so it can be checked inline, as in x = checkNotNull(y, "missing %s",
     * name). The message is formatted only on failure.
     */
    static <T> T checkNotNull(T reference, String message, Object... args) {
        if (reference == null) {
            throw new NullPointerException(String.format(message, args));
        }
        return reference;
    }

    static void checkArgument(boolean test, String message, Object... args) {
        if (!test) {
            throw new IllegalArgumentException(String.format(message, args));
        }
    }

    static void checkState(boolean test, String message, Object... args) {
        if (!test) {
            throw new IllegalStateException(String.format(message, args));
        }
    }
}
