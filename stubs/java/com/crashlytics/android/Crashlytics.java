package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash-reporting SDK's Crashlytics kit (served by no registry; a reporting
 * service is not rebuilt). Once started through a.a.a.a.d.a(Context, kit) and not disabled, it
 * writes the reports to the device log, with the user id and the keys set, and sends nothing.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";
    static Crashlytics started;

    private final boolean disabled;
    private final CrashlyticsListener listener;
    private String userIdentifier;
    private final java.util.Map<String, String> keys = new java.util.TreeMap<>();

    Crashlytics(boolean disabled, CrashlyticsListener listener) {
        this.disabled = disabled;
        this.listener = listener;
    }

    /** Makes this kit the one the static calls report to. */
    public static void start(Crashlytics kit) {
        started = kit;
    }

    public static void logException(Throwable throwable) {
        Crashlytics kit = started;
        if (kit != null && !kit.disabled) {
            Log.e(TAG, "user " + kit.userIdentifier + " " + kit.keys, throwable);
        }
    }

    public static void setUserIdentifier(String identifier) {
        if (started != null) {
            started.userIdentifier = identifier;
        }
    }

    public static void setString(String key, String value) {
        if (started != null) {
            started.keys.put(key, value);
        }
    }

    public static class Builder {
        private boolean disabled;
        private CrashlyticsListener listener;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Builder listener(CrashlyticsListener listener) {
            this.listener = listener;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(disabled, listener);
        }
    }
}
