/*
 * ThreadPoolExecutor whose workers can be held before each task. While paused, beforeExecute
 * blocks a worker on a condition until resume signals it. Tasks already running are not affected,
 * and new tasks still queue.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PausableThreadPoolExecutor extends ThreadPoolExecutor {
    private boolean paused;
    private ReentrantLock pauseLock = new ReentrantLock();
    private Condition unpaused = pauseLock.newCondition();

    public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected void beforeExecute (Thread t, Runnable r) {
        super.beforeExecute(t, r);
        pauseLock.lock();
        // The loop checks the flag again after each wake-up, so a spurious wake-up or a quick
        // pause after resume keeps the worker waiting.
        try {
            while (paused) unpaused.await();
        } catch (InterruptedException ie) {
            // Restores the interrupt status for the worker thread. The task then runs even though
            // the pool may still be paused.
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }

    public boolean isNotPaused() {
        return !paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        pauseLock.lock();
        try {
            paused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
        pauseLock.lock();
        try {
            paused = false;
            // signalAll wakes every worker blocked in beforeExecute, not just one.
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }
}
