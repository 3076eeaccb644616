package com.wwm;

import java.nio.ByteBuffer;

/**
 * Stand-in for the toy's native "wwm" engine (libwwm-jni, which is neither in the source nor
 * rebuilt here). It keeps only the members the toy-side callers use: nothing starts the engine, so
 * it never runs, audio fed to it is dropped, and the stop/release calls made on power-down and
 * double-tap (Dy, Dz) have nothing to do.
 */
public class WWMWrapper {
    private static final WWMWrapper instance = new WWMWrapper();

    public static WWMWrapper getInstance() {
        return instance;
    }

    public boolean isRunning() {
        return false;
    }

    public void feedAudio(ByteBuffer audio) {
    }

    public void Dy() {
    }

    public void Dz() {
    }
}
