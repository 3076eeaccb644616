/*
 * Holds no state; getCurrent always returns null and release does nothing.
 */
package com.draletix.mobile.app;

public class ToyHandle {

    public static ToyHandle getCurrent() {
        return null;
    }

    public ToyHandle() {
    }

    public void release() {
    }

}
