/*
 * Base listener whose hooks all default to no-ops, so subclasses override only the events they
 * need; EMPTY is a shared instance that ignores every event.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

public abstract class DownloadCallback {

    static final DownloadCallback EMPTY = new DownloadCallback() {
    };

    public void onStart(int downloadId, long totalBytes) {
    }

    public void onRetry(int downloadId) {
    }

    public void onProgress(int downloadId, long progress, long total) {
    }

    public void onSuccess(int downloadId, String filePath) {
    }

    public void onFailure(int downloadId, int code, String message) {
    }
}
