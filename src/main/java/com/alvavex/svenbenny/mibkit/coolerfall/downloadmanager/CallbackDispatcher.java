/*
 * Turns download events (start, progress, success, failure, retry) into runnables posted to a
 * handler, so each request's callback runs on that handler's thread, in posting order, instead of
 * the caller's thread.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Posts download callbacks to the given handler's thread.
 */
final class CallbackDispatcher {

    /**
     * An executor whose only action is handler.post, so every dispatch method queues its work
     * instead of running it inline.
     */
    private final Executor executor;

    public CallbackDispatcher(final Handler handler) {
        this.executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    void dispatchResume(final DownloadRequest request, final long progress) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The callback and id are read when the runnable runs, not at dispatch, so a
                // callback replaced on the request in between gets the event.
                request.getDownloadCallback().onStart(request.getDownloadId(), progress);
            }
        });
    }

    void dispatchComplete(final DownloadRequest request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                request.getDownloadCallback().onSuccess(request.getDownloadId(), request.getDestinationFilePath());
            }
        });
    }

    void dispatchProgress(final DownloadRequest request, final long progress, final long total) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Progress and total are fixed at dispatch, so queued updates arrive in order,
                // each keeping its own values.
                request.getDownloadCallback().onProgress(request.getDownloadId(), progress, total);
            }
        });
    }

    void dispatchPause(final DownloadRequest request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                request.getDownloadCallback().onRetry(request.getDownloadId());
            }
        });
    }

    void dispatchError(final DownloadRequest request, final int errorCode, final String errorMessage) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                request.getDownloadCallback().onFailure(request.getDownloadId(), errorCode, errorMessage);
            }
        });
    }
}
