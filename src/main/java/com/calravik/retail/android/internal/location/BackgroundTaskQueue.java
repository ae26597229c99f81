/*
 * Runs queued BackgroundTask objects one at a time on a single, lazily started HandlerThread.
 * Producers append tasks to a shared LinkedList under lock, then send an empty message to the
 * worker's Handler. The handler drains the list, opening a database from DatabaseHelper before the
 * drain and closing it afterwards. The handler exists only once the looper is prepared, so the
 * worker posts its own first message to pick up anything queued before then.
 */
package com.calravik.retail.android.internal.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calravik.retail.android.internal.database.DatabaseHelper;
import com.calravik.retail.android.internal.util.Log2;

import java.util.LinkedList;

public class BackgroundTaskQueue implements TaskQueue {

    /**
     * Created by the first enqueue call; addTask does not create it.
     */
    private HandlerThread thread;
    /**
     * Assigned on the worker thread in onLooperPrepared and null until then, in which case
     * notifyWorker sends nothing.
     */
    private Handler handler;

    private final LinkedList<BackgroundTask> queue = new LinkedList<BackgroundTask>();
    /**
     * Set while the worker is draining the queue and cleared once the database closes, so
     * hasPendingWork covers a task that was already removed but is still running.
     */
    private boolean busy = false;
    private final Object lock = new Object();

    private final Context context;
    private final DatabaseHelper databaseProvider;

    public BackgroundTaskQueue(DatabaseHelper databaseProvider, Context context) {
        super();
        this.context = context;
        this.databaseProvider = databaseProvider;
    }

    private void startThread() {
        if (this.thread == null) {
            this.thread = new WorkerThread();
            this.thread.start();
        }
    }

    private void notifyWorker() {
        if (this.handler != null) {
            this.handler.sendEmptyMessage(0);
        }
    }

    @Override
    public final void enqueue(BackgroundTask task) {
        // startThread runs under the lock so that concurrent callers create only one worker.
        synchronized (this.lock) {
            startThread();
            this.queue.add(task);
        }

        notifyWorker();
    }

    @Override
    public final boolean hasPendingWork() {
        return this.busy || !this.queue.isEmpty();
    }

    @Override
    public final void addTask(BackgroundTask task) {
        synchronized (this.lock) {
            this.queue.add(task);
        }

        notifyWorker();
    }

    private class WorkerThread extends HandlerThread {

        public WorkerThread() {
            super("plot");
        }

        @SuppressLint("HandlerLeak")
        @Override
        protected void onLooperPrepared() {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Skip opening the database when nothing is queued
                    synchronized (lock) {
                        if (queue.isEmpty()) {
                            return;
                        }
                    }

                    SQLiteDatabase database = null;
                    BackgroundTask nextTask;

                    try {
                        database = databaseProvider.openDatabase();

                        try {
                            // Loops until the queue is empty, so one message drains everything,
                            // including tasks added while earlier ones ran; later duplicate
                            // messages then return at the empty check above.
                            while (true) {
                                synchronized (lock) {
                                    if (queue.isEmpty()) {
                                        break;
                                    }

                                    // The task is removed under the lock, but execute runs outside
                                    // it so producers are not blocked by a long task.
                                    busy = true; nextTask = queue.removeFirst();
                                }

                                nextTask.execute();
                            }
                        } finally {
                            if (database != null) {
                                try {
                                    database.close();
                                    busy = false;
                                } catch (Exception e) {
                                    Log2.log(context, "Plot/BasicDatabaseInitializationService", "Failed to close DB connection", e);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // Catching Throwable keeps the looper alive after a failed open or task,
                        // leaving the remaining tasks for the next message.
                        Log2.log(context, "Plot/BasicDatabaseInitializationService", "Unhandled exception in onPostExecute", t);
                    }
                }
            };

            // Picks up tasks queued before the handler existed, since their notifyWorker calls
            // found it null.
            handler.sendEmptyMessage(0);
        }
    }

}
