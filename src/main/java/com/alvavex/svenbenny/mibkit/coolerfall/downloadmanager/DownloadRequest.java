/*
 * Holds the settings of one download, fixed at build time through the nested Builder, plus an id
 * that DownloadManager.add sets afterwards. The manager reads the url and destination for the
 * transfer, the retry count and interval for its retry loop, and the progress interval to throttle
 * progress callbacks. Builder methods that take a TimeUnit convert to milliseconds once, so the
 * interval getters return milliseconds.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import java.util.concurrent.TimeUnit;

/**
 * One file to download: url, destination, retries, progress interval and callback.
 */
public final class DownloadRequest {
    /**
     * Not final: it stays 0 until DownloadManager.add assigns the id, and its setter is
     * package-private.
     */
    private int downloadId;
    private final String url;
    private final int retryTime;
    private final long retryInterval;
    private final long progressInterval;
    private final Priority priority;
    private final int allowedNetworkTypes;
    private final String destinationFilePath;
    private final DownloadCallback downloadCallback;

    private DownloadRequest(Builder builder) {
        url = builder.url;
        retryTime = builder.retryTime;
        retryInterval = builder.retryInterval;
        progressInterval = builder.progressInterval;
        priority = builder.priority;
        allowedNetworkTypes = builder.allowedNetworkTypes;
        destinationFilePath = builder.destinationFilePath;
        downloadCallback = builder.downloadCallback;
    }

    void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    int getDownloadId() {
        return downloadId;
    }

    String getUrl() {
        return url;
    }

    int getRetryTime() {
        return retryTime;
    }

    long getRetryInterval() {
        return retryInterval;
    }

    long getProgressInterval() {
        return progressInterval;
    }

    String getDestinationFilePath() {
        return destinationFilePath;
    }

    DownloadCallback getDownloadCallback() {
        return downloadCallback;
    }

    public static final class Builder {
        private String url;
        /**
         * One retry by default, which means up to two attempts in the manager's loop.
         */
        private int retryTime = 1;
        /**
         * 3000 ms between attempts by default.
         */
        private long retryInterval = TimeUnit.SECONDS.toMillis(3);
        /**
         * By default, progress callbacks come at most every 100 ms.
         */
        private long progressInterval = 100;
        private Priority priority = Priority.NORMAL;
        private int allowedNetworkTypes = 3;
        private String destinationFilePath;
        /**
         * Defaults to the EMPTY callback, so a request built without a callback still has a
         * callback object.
         */
        private DownloadCallback downloadCallback = DownloadCallback.EMPTY;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder retryTime(int retryTime) {
            this.retryTime = retryTime;
            return this;
        }

        public Builder retryInterval(long interval, TimeUnit unit) {
            // For example, retryInterval(2, TimeUnit.SECONDS) stores 2000.
            this.retryInterval = unit.toMillis(interval);
            return this;
        }

        public Builder progressInterval(long interval, TimeUnit unit) {
            this.progressInterval = unit.toMillis(interval);
            return this;
        }

        public Builder priority(Priority priority) {
            this.priority = priority;
            return this;
        }

        /** 1: mobile, 2: wifi. */
        public Builder allowedNetworkTypes(int types) {
            this.allowedNetworkTypes = types;
            return this;
        }

        public Builder destinationFilePath(String path) {
            this.destinationFilePath = path;
            return this;
        }

        public Builder downloadCallback(DownloadCallback callback) {
            this.downloadCallback = callback;
            return this;
        }

        /**
         * No field is checked here; url and destination have no default and must be set for a
         * download to work.
         */
        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
