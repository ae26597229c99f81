/*
 * Checks that BackgroundTaskQueue reports pending work from enqueue until its task has finished,
 * including while the task is running.
 */
package com.calravik.retail.android.internal;

import static org.junit.Assert.assertEquals;

import com.calravik.retail.android.internal.location.BackgroundTaskQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskQueueTest {

    @Test
    public void workIsPendingWhileATaskIsQueuedOrRunning() throws InterruptedException {
        Sdk sdk = new Sdk();
        final BackgroundTaskQueue queue = new BackgroundTaskQueue(sdk.db, sdk.context);
        final boolean[] pendingWhileRunning = new boolean[1];
        assertEquals(false, queue.hasPendingWork());
        // The task records hasPendingWork from inside itself; the one-element array lets the
        // lambda write the result.
        queue.enqueue(() -> pendingWhileRunning[0] = queue.hasPendingWork());
        // Waits at most about five seconds (500 × 10 ms) for the queue to drain.
        for (int i = 0; i < 500 && queue.hasPendingWork(); i++) {
            Thread.sleep(10);
        }
        assertEquals(true, pendingWhileRunning[0]);
        assertEquals(false, queue.hasPendingWork());
    }
}
