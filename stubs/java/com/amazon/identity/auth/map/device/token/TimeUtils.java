package com.amazon.identity.auth.map.device.token;

/**
 * Stand-in for the sign-in SDK's time helper.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Turns a span in milliseconds from now into a point in time.
     */
    public static long toAbsoluteTime(long fromNowMillis) {
        return System.currentTimeMillis() + fromNowMillis;
    }
}
