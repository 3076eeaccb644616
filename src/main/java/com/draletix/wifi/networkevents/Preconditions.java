/*
 * Argument and state checks that throw on failure, IllegalArgumentException for a bad argument and
 * IllegalStateException for bad state, each carrying the caller's message.
 */
package com.draletix.wifi.networkevents;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Checks for arguments and state that throw on failure.
 */
public class Preconditions {

    public void checkArgumentNotNull(Object argument, String message) {
        if (argument == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public void checkIsNull(Object argument, String message) {
        if (argument != null) {
            throw new IllegalStateException(message);
        }
    }

    public void checkStateNotNull(Object state, String message) {
        if (state == null) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Zero fails as well as negatives.
     */
    public void checkPositive(int argument, String message) {
        if (argument <= 0) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Only checks that java.net.URL can parse the string; the second parameter is the exception
     * message.
     */
    public void checkUrl(String string, String s) {
        try {
            new URL(string);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(s);
        }
    }

}
