package com.draletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draletix.AsyncTaskHandler.TaskPriority;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The task queue's gates, which every server call of the app goes through: nothing runs while the
 * app is inactive (offline), API tasks wait while API calls are off (after a 401) and run once
 * they are on again (a new login); a failed task runs again while it is persistent.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncTaskHandlerTest {

    /** Counts its runs; fails the first given number of them. */
    static class Task extends AsyncTaskHandler.AsyncTask2<Boolean> {
        final AtomicInteger runs = new AtomicInteger();
        final int failures;

        Task(String tag, boolean requiresApi, int failures) {
            super(tag, true, requiresApi, true);
            this.failures = failures;
        }

        @Override
        public Boolean call() {
            return runs.incrementAndGet() > failures;
        }
    }

    @Test
    public void tasksWaitForTheirGatesAndFailedPersistentOnesRunAgain() throws Exception {
        AsyncTaskHandler tasks = AsyncTaskHandler.getInstance();
        Task api = new Task("api", true, 0);
        Task local = new Task("local", false, 0);
        tasks.setApiCallsAllowed(false);
        assertTrue(tasks.enqueueTask(api, TaskPriority.Priority));
        assertTrue(tasks.enqueueTask(local, TaskPriority.Priority));
        assertFalse(tasks.enqueueTask(new Task("api", true, 0), TaskPriority.Priority));
        Thread.sleep(300);
        assertEquals(0, api.runs.get() + local.runs.get());

        tasks.setActive(true);
        await(() -> local.runs.get() == 1);
        Thread.sleep(300);
        assertEquals(0, api.runs.get());
        tasks.setApiCallsAllowed(true);
        await(() -> !tasks.hasPendingTasks());
        assertEquals(1, api.runs.get());

        Task flaky = new Task("flaky", true, 2);
        Task oneOff = new Task("oneOff", true, 1);
        oneOff.setPersistent(false);
        tasks.enqueueTask(flaky, TaskPriority.Priority);
        tasks.enqueueTask(oneOff, TaskPriority.Priority);
        await(() -> !tasks.hasPendingTasks());
        assertEquals(3, flaky.runs.get());
        assertEquals(1, oneOff.runs.get());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}
