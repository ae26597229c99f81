/*
 * Runs download tasks on a pausable thread pool and keeps its own queue of the tasks that are
 * running right now, so lookups can search running work first and then the pool's pending queue.
 * beforeExecute adds each task to that queue and afterExecute removes it. afterExecute then reads
 * the task's outcome: it logs an interrupt or a failure, and hands a cancelled task back to the
 * service with priority 4. Next it pauses downloads through the service if the network is down,
 * and finally it notifies the idle listener.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.PausableThreadPoolExecutor;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

class DownloadExecutor extends PausableThreadPoolExecutor {
    private final MIBDownloadService service;

    /** Tasks currently being executed. */
    private ConcurrentLinkedQueue<DownloadFutureTask> tasks = new ConcurrentLinkedQueue<>();
    /**
     * Optional callback run after each task finishes; while null, nothing is notified.
     */
    private IdleListener listener;

    public DownloadExecutor(MIBDownloadService service, int corePoolSize, int maximumPoolSize, long keepAliveTime,
                            TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        this.service = service;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (!DownloadFutureTask.class.isInstance(r)) {
            // Every runnable the pool runs must be a DownloadFutureTask, because the lookups and
            // the running-task queue depend on its wrapped DownloadRunnable.
            throw new IllegalArgumentException();
        }
        DownloadFutureTask task = (DownloadFutureTask)r;
        tasks.remove(task);
        try {
            // The FutureTask has finished by now, so get returns at once. A FutureTask catches its
            // runnable's exceptions itself, which is why the outcome is read here rather than from
            // t: get rethrows a failure wrapped in ExecutionException, or throws
            // CancellationException if the task was cancelled.
            task.get();
        } catch (InterruptedException e) {
            Logger.log("DownloadExecutor", "Execution was interrupted", e);
        } catch (ExecutionException e) {
            Logger.log("DownloadExecutor", "Execution failed", e);
        } catch (CancellationException e) {
            // A cancelled task is passed back to the service with priority 4 instead of being
            // logged.
            service.updateTaskPriority(task, 4);
        } finally {
            // Pause downloads if the network is no longer connected
            if (!service.isNetworkConnected()) {
                service.onConnectivityChanged(false);
                service.pauseDownloads();
            }
        }

        // Notify the idle listener unless queued tasks are waiting with none running
        if (listener != null && !isStalled()) {
            listener.onIdle();
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        if (!DownloadFutureTask.class.isInstance(r)) {
            throw new IllegalArgumentException();
        }
        tasks.add((DownloadFutureTask) r);
        super.beforeExecute(t, r);
    }

    /**
     * Finds a download task that is downloading or queued for the provided key.
     * @param key Key to find
     * @return A download future task, or null
     */
    public DownloadFutureTask findTaskByKey(String key) {
        // Running tasks are searched before queued ones, so a running match wins. Only metadata
        // runnables whose URL equals key are matched, and key must not be null.
        for (DownloadFutureTask task : tasks) {
            DownloadRunnable runnable = task.getRunnable();
            if (MetadataDownloadRunnable.class.isInstance(runnable) && key.equals(runnable.getUrl())) {
                return task;
            }
        }
        for (Runnable task : getQueue()) {
            // Assumes every queued runnable is a DownloadFutureTask; any other entry makes this
            // cast throw ClassCastException.
            DownloadFutureTask ftask = (DownloadFutureTask)task;
            DownloadRunnable runnable = ftask.getRunnable();
            if (MetadataDownloadRunnable.class.isInstance(runnable) && key.equals(runnable.getUrl())) {
                return ftask;
            }
        }
        return null;
    }

    /**
     * Finds the vertical request whose URL equals issueId and whose vertical equals vertical,
     * searching running tasks before queued ones. Returns null if none matches, and both arguments
     * must be non-null.
     */
    public DownloadFutureTask findTask(String issueId, String vertical) {
        for (DownloadFutureTask task : tasks) {
            if (!VerticalRequest.class.isInstance(task.getRunnable())) {
                continue;
            }
            VerticalRequest request = (VerticalRequest) task.getRunnable();
            if (issueId.equals(request.getUrl()) && vertical.equals(request.getVertical())) {
                return task;
            }
        }
        for (Runnable task : getQueue()) {
            DownloadFutureTask ftask = (DownloadFutureTask)task;
            if (!VerticalRequest.class.isInstance(ftask.getRunnable())) {
                continue;
            }
            VerticalRequest request = (VerticalRequest) ftask.getRunnable();
            if (issueId.equals(request.getUrl()) && vertical.equals(request.getVertical())) {
                return ftask;
            }
        }
        return null;
    }

    /**
     * Returns the live queue, not a copy, so callers see tasks appear and disappear as they start
     * and finish.
     */
    public Collection<DownloadFutureTask> getTasks() {
        return tasks;
    }

    /**
     * True only when work is waiting but nothing runs: two queued tasks and no running ones gives
     * true, while an empty queue gives false whatever is running.
     */
    public boolean isStalled() {
        return !getQueue().isEmpty() && tasks.isEmpty();
    }

    public void setIdleListener(IdleListener newListener) {
        listener = newListener;
    }

    public interface IdleListener {
        void onIdle();
    }
}
