package com.alvavex.svenbenny.mibkit.events;

/**
 * Asks the running issue download of the given issue url key to cancel its download task.
 */
public class CancelDownloadMibEvent {
    private int mCancelTask;
    private String mIssueUrlKey;

    public CancelDownloadMibEvent(int cancelTask, String issueUrlKey) {
        mCancelTask = cancelTask;
        mIssueUrlKey = issueUrlKey;
    }

    public int getCancelTask() {
        return mCancelTask;
    }

    public String getIssueUrlKey() {
        return mIssueUrlKey;
    }
}
