/*
 * Gives a client bound to MIBDownloadService a small call surface, passing each call on to the
 * service given to the constructor. The only state it holds is that service reference. Issue
 * downloads and their listeners go through the IssueListener methods; vertical downloads go
 * through the DownloadListener methods.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.os.Binder;

public class DownloadServiceBinder extends Binder {
    private final MIBDownloadService service;

    public DownloadServiceBinder(MIBDownloadService service) {
        this.service = service;
    }

    /**
     * Starts the download right away through startIssueDownload, while enqueueWithNotification
     * also hands params and priority to enqueueVertical.
     */
    public void enqueue(String url, String key, String vertical, MIBDownloadService.IssueListener listener) {
        service.startIssueDownload(url, key, vertical, listener);
    }

    public void enqueueWithNotification(String url, String key, String vertical, String params, MIBDownloadService.DownloadListener listener, int priority) {
        service.enqueueVertical(url, key, vertical, params, listener, priority);
    }

    public void cancel(String url) {
        service.cancelDownload(url);
    }

    public void addListener(String url, String key, MIBDownloadService.DownloadListener listener) {
        service.addVerticalListener(url, key, listener);
    }

    public void addCallback(String url, MIBDownloadService.IssueListener callback) {
        service.addIssueListener(url, callback);
    }

    /**
     * Without a url, the listener is registered globally instead of for a single download.
     */
    public void addCallback(MIBDownloadService.IssueListener listener) {
        service.addGlobalListener(listener);
    }

    public void removeCallback(MIBDownloadService.IssueListener listener) {
        service.removeGlobalListener(listener);
    }

    public boolean hasCallback(MIBDownloadService.IssueListener listener) {
        // Membership is found by removing the listener, and the returned flag tells whether it was
        // registered.
        boolean registered = service.removeGlobalListener(listener);
        // Re-adding only when removal succeeded leaves a registered listener registered and an
        // unknown one still absent.
        if (registered) {
            service.addGlobalListener(listener);
        }
        return registered;
    }

    public void removeListener(String url, String vertical, MIBDownloadService.DownloadListener listener) {
        service.removeVerticalListener(url, vertical, listener);
    }

    public boolean isRunning(Class<? extends DownloadTask> taskClass) {
        // Hands the class to setNotifierClass and returns that call's boolean unchanged.
        return service.setNotifierClass(taskClass);
    }

    public DownloadTask getCurrentTask() {
        return service.getNotifier();
    }

    public boolean hasTask(String url) {
        return service.isIssueDownloading(url);
    }

    public void setPartialDownloadAllowed(boolean allowed) {
        service.setAllowed(allowed);
    }
}
