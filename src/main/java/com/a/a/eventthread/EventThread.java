/*
 * Runs posted tasks one at a time on a single worker thread that exists only while tasks are
 * pending. postToEventThread counts each task under the class lock and creates a single-thread
 * executor on first use; the executor's factory records the thread it makes, and isEventThread
 * compares against that thread. After each task, its wrapper decrements the count and, at zero,
 * shuts the executor down and clears both fields, so the next post starts a new thread.
 */
package com.a.a.eventthread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EventThread extends Thread {

    private static EventThread thread;

    private static ExecutorService executor;

    private static final ThreadFactory threadFactory = new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            thread = new EventThread(r);
            thread.setName("EventThread");
            return thread;
        }
    };

    private static int pendingCount = 0;

    private EventThread(Runnable r) {
        super(r);
    }

    public static boolean isEventThread() {
        return currentThread() == thread;
    }

    public static void runOrPost(Runnable runnable) {
        if (isEventThread()) {
            // This runs inline on the event thread, so a task that posts more work does not queue
            // behind itself.
            runnable.run();
        } else {
            postToEventThread(runnable);
        }
    }

    public static void postToEventThread(final Runnable runnable) {

        final ExecutorService service;

        synchronized (EventThread.class) {
            pendingCount++;
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(threadFactory);
            }
            service = executor;
        }

        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    synchronized (EventThread.class) {
                        pendingCount--;
                        if (pendingCount == 0) {
                            executor.shutdown();
                            executor = null;
                            thread = null;
                        }
                    }
                }
            }
        });
    }
}
