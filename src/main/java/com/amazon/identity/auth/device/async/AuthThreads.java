package com.amazon.identity.auth.device.async;

import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A static container for thread management dynamics that are shared across the
 * Authorization Library
 */
public final class AuthThreads
{
    /**
     * A single Executor for the entire Authorization library to be used
     */
    public static final Executor executor = Executors.newCachedThreadPool(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r)
        {
            // Pre-increment names the first thread AmazonAuthorzationLibrary#1. threadCount is
            // declared later but is only read when a thread is created, after class
            // initialization.
            return new Thread(r, "AmazonAuthorzationLibrary#" +  ++threadCount);
        }
    });

    /**
     * This value is used to provide unique thread names to users of the
     * AuthThreads.executor object
     */
    private static int threadCount = 0;

    // never instantiate an AuthThreads object
    private AuthThreads()
    {

    }

    /**
     * Returns whether or not this is the main (UI) thread (e.g. executing on
     * the UI thread)
     * 
     * @return true if this is the main thread, false if this is on a non-UI
     *         thread
     */
    public static boolean isMainThread()
    {
        // Returns false when no main looper exists, not only when called off the main thread.
        return Looper.getMainLooper() != null && Looper.getMainLooper() == Looper.myLooper();
    }
}
