package com.alvavex.svenbenny.whitelabelapplication;

/**
 * Runnable that reports insufficient storage space to a download callback.
 *
 * @see IssueManager.DownloadCallback
 */
final class CallbackRunnable implements Runnable {
    private final IssueManager.DownloadCallback callback;

    private CallbackRunnable(IssueManager.DownloadCallback callback) {
        this.callback = callback;
    }

    public static Runnable create(IssueManager.DownloadCallback callback) {
        return new CallbackRunnable(callback);
        }

    @Override
    public void run()
    {
        callback.showInsufficientSpaceError();
    }
}
