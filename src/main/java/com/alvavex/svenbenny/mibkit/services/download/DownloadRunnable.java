/*
 * Base for one download job run by the executor. It stores the URL, user agent, target and cache
 * directories, and progress counters that other threads read. Equality and hash use only the four
 * strings, so two runnables of the same class with the same URL and directories are equal whatever
 * their progress, and DownloadFutureTask builds its own equality on this.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Object describing an item to download
 */
abstract class DownloadRunnable implements Runnable {
    protected final MIBDownloadService service;
    protected String url;
    protected String userAgent;
    protected String downloadDirectory;
    protected String cacheDirectory;
    /**
     * Volatile so that progress written on the worker thread is visible to readers on other
     * threads; both counters stay -1 until a size or progress is known.
     */
    protected volatile long progress;
    protected volatile long totalSize;
    protected long lastProgressUpdate;

    protected DownloadRunnable(MIBDownloadService service, String url, String userAgent,
                               String downloadDirectory, String cacheDirectory) {
        this.service = service;
        this.url = url;
        this.userAgent = userAgent;
        this.downloadDirectory = downloadDirectory;
        this.cacheDirectory = cacheDirectory;
        progress = -1;
        totalSize = -1;
        lastProgressUpdate = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes means runnables of two different subclasses are never equal, even with
        // identical strings.
        if (o == null || getClass() != o.getClass()) return false;

        DownloadRunnable that = (DownloadRunnable) o;

        // All four strings must be non-null, or equals and hashCode throw NullPointerException.
        if (!cacheDirectory.equals(that.cacheDirectory)) return false;
        if (!downloadDirectory.equals(that.downloadDirectory)) return false;
        if (!url.equals(that.url)) return false;
        if (!userAgent.equals(that.userAgent)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = url.hashCode();
        result = 31 * result + userAgent.hashCode();
        result = 31 * result + downloadDirectory.hashCode();
        result = 31 * result + cacheDirectory.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DownloadRunnable{" +
                "mUrl='" + url + '\'' +
                ", mUserAgent='" + userAgent + '\'' +
                ", mDownloadDirectory='" + downloadDirectory + '\'' +
                ", mCacheDirectory='" + cacheDirectory + '\'' +
                ", mProgress=" + progress +
                ", mTotalSize=" + totalSize +
                ", mLastProgressUpdate=" + lastProgressUpdate +
                '}';
    }

    public String getUrl() {
        return url;
    }

    protected boolean isRetryable(IOException e) {
        // Retryable means a socket-level or DNS failure: ConnectException counts because it
        // extends SocketException, while FileNotFoundException does not.
        return SocketException.class.isInstance(e) || UnknownHostException.class.isInstance(e);
    }
}
