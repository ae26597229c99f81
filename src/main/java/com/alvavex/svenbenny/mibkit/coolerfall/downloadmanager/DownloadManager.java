/*
 * Runs each added request as a task on a fixed thread pool, streaming the HTTP response from the
 * downloader into the request's destination file and reporting resume, progress, pause, completion
 * and errors through a dispatcher tied to the main looper. add assigns an id, tags the request
 * with it and keeps the task's Future in a concurrent map until the task ends, so isDownloading
 * and cancel read the same map from any thread. Cancelling interrupts the worker; transfer notices
 * the interrupt between chunks, and download then returns without any callback. I/O failures are
 * retried up to the request's retry count, with a pause callback and a sleep between attempts,
 * while a non-success HTTP status fails at once.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads requests on a thread pool through the downloader; callbacks arrive on the main thread.
 */
public final class DownloadManager {
    private final OkHttpDownloader downloader;
    private final Logger logger;
    private final ExecutorService executor;
    private final CallbackDispatcher dispatcher;
    /**
     * Incremented before use, so the first id handed out is 1 and ids do not repeat within one
     * manager.
     */
    private final AtomicInteger nextId = new AtomicInteger();
    /**
     * Holds a task's Future from submission until the task removes itself or is cancelled;
     * concurrent because worker threads remove entries while callers read them.
     */
    private final Map<Integer, Future<?>> downloads = new ConcurrentHashMap<Integer, Future<?>>();

    private DownloadManager(Builder builder) {
        downloader = builder.downloader;
        logger = builder.logger;
        // threadPoolSize caps how many downloads transfer at once; further tasks wait in the
        // executor's queue.
        executor = Executors.newFixedThreadPool(builder.threadPoolSize);
        dispatcher = new CallbackDispatcher(new Handler(Looper.getMainLooper()));
    }

    public int add(final DownloadRequest request) {
        final int id = nextId.incrementAndGet();
        // The id is set on the request before submission, so log lines and callbacks from the
        // worker already carry it.
        request.setDownloadId(id);
        downloads.put(id, executor.submit(new Runnable() {
            @Override
            public void run() {
                download(request);
                // Runs however download returns, including after a cancel, so finished work drops
                // out of the map.
                downloads.remove(id);
            }
        }));
        return id;
    }

    public boolean isDownloading(int downloadId) {
        Future<?> download = downloads.get(downloadId);
        // The isDone check makes a task that has already ended read as not downloading even while
        // its entry is still present.
        return download != null && !download.isDone();
    }

    public void cancel(int downloadId) {
        Future<?> download = downloads.remove(downloadId);
        if (download != null) {
            // true interrupts a running worker; a task that has not started yet is never run.
            download.cancel(true);
        }
    }

    private void download(DownloadRequest request) {
        // attempt starts at 0, so a retry time of 2 allows 3 tries: failures on attempts 0 and 1
        // lead to a pause and a sleep, and a failure on attempt 2 reports error code 1.
        for (int attempt = 0; ; attempt++) {
            try {
                transfer(request);
                dispatcher.dispatchComplete(request);
                return;
            } catch (DownloadException e) {
                logger.log("download " + request.getDownloadId() + " failed: " + e.getMessage());
                dispatcher.dispatchError(request, e.getCode(), e.getMessage());
                return;
            } catch (IOException e) {
                // An interrupt set by cancel, which has already removed the map entry, ends the
                // task silently instead of retrying or reporting an error.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                if (attempt >= request.getRetryTime()) {
                    logger.log("download " + request.getDownloadId() + " failed: " + e.getMessage());
                    dispatcher.dispatchError(request, 1, e.getMessage());
                    return;
                }
                dispatcher.dispatchPause(request);
                try {
                    Thread.sleep(request.getRetryInterval());
                } catch (InterruptedException ie) {
                    // Interrupted while waiting to retry, which again means the download was
                    // cancelled.
                    return;
                }
            }
        }
    }

    private void transfer(DownloadRequest request) throws IOException {
        Response response = downloader.start(request.getUrl());
        try {
            if (!response.isSuccessful()) {
                // Turns, for example, a 404 into an error callback carrying 404 rather than a
                // retry.
                throw new DownloadException(response.code(), response.message());
            }
            ResponseBody body = response.body();
            // OkHttp gives -1 when the server sends no length; that value is passed unchanged as
            // total to the resume and progress callbacks.
            long total = body.contentLength();
            dispatcher.dispatchResume(request, total);
            File destination = new File(request.getDestinationFilePath());
            File parent = destination.getParentFile();
            if (parent != null) {
                // Creates any missing folders so the FileOutputStream below can open the file; the
                // result is not checked, and a failure shows up as an IOException from the open.
                parent.mkdirs();
            }
            InputStream in = body.byteStream();
            // Opens without append, so each retry rewrites the file from its first byte.
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked once per chunk after a read, so a cancel takes effect within one
                    // buffer; throwing IOException routes it into download's interrupt check.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("download cancelled");
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports; after that,
                    // with a 500 ms interval, at most two progress callbacks per second are
                    // posted.
                    if (now - lastProgress >= request.getProgressInterval()) {
                        lastProgress = now;
                        dispatcher.dispatchProgress(request, done, total);
                    }
                }
                // Sends the final count after the last chunk, which the throttle above may have
                // skipped, so listeners see done reach the full size.
                dispatcher.dispatchProgress(request, done, total);
            } finally {
                out.close();
            }
        } finally {
            // Closing the response releases the body and its connection on success, on an HTTP
            // error and on cancel alike.
            response.close();
        }
    }

    public static final class Builder {
        private Context context;
        private OkHttpDownloader downloader;
        private int threadPoolSize = 3;
        /**
         * Messages are dropped unless a logger is set.
         */
        private Logger logger = new Logger() {
            @Override
            public void log(String message) {
            }
        };

        public Builder context(Context context) {
            // Keeps the application context rather than the one passed in, so an Activity given
            // here is not retained.
            this.context = context.getApplicationContext();
            return this;
        }

        public Builder downloader(OkHttpDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
