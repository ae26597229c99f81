package com.calravik.retail.android.internal.util;

import android.os.AsyncTask;

public final class AsyncTasks {

    private AsyncTasks() {
    }

    /** Runs the task on the thread pool, so tasks don't wait for each other. */
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
