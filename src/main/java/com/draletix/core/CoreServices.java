package com.draletix.core;

/**
 * Marks the core as started: the app creates the instance once at start-up, after the core is
 * initialized. It holds no state and offers nothing else.
 */
public class CoreServices {

    private static CoreServices instance = null;

    private CoreServices() {
    }

    public static synchronized CoreServices getInstance() {
        if (instance == null) {
            instance = new CoreServices();
        }
        return instance;
    }
}
