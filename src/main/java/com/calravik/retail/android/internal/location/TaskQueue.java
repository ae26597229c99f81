package com.calravik.retail.android.internal.location;

/**
 * Runs tasks one after another off the main thread.
 */
public interface TaskQueue {
    void enqueue(BackgroundTask task);

    /** Whether a task is queued or running. */
    boolean hasPendingWork();

    void addTask(BackgroundTask task);
}
