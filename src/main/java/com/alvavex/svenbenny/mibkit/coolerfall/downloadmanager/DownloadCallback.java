package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

public abstract class DownloadCallback {

    static final DownloadCallback EMPTY = new DownloadCallback() {
    };

    public void onResume(int downloadId, long progress) {
    }

    public void onComplete(int downloadId) {
    }

    public void onProgress(int downloadId, long progress, long total) {
    }

    public void onFailure(int downloadId, String message) {
    }

    public void onError(int downloadId, int code, String message) {
    }
}
