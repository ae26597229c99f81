/*
 * Bundles the inputs for downloading one vertical link of an issue. The constructor stores all six
 * values once and the getters return them unchanged; with no setters, an instance keeps what it
 * was built with.
 */
package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

public class DownloadVerticalEvent {
    private String mIssueUrl;
    private String mUserAgent;
    private String mDownloadDirectory;
    private String mVerticalLink;
    /**
     * The callback is only carried here; this class never invokes it.
     */
    private MIBDownloadService.DownloadListener mListener;
    private int mPriority;

    /**
     * No argument is checked, so null values pass straight through to the getters.
     */
    public DownloadVerticalEvent(String issueUrl, String userAgent, String downLoadDirectory,
                                 String verticalLink, MIBDownloadService.DownloadListener listener,
                                 int priority) {
        mIssueUrl = issueUrl;
        mUserAgent = userAgent;
        mDownloadDirectory = downLoadDirectory;
        mVerticalLink = verticalLink;
        mListener = listener;
        mPriority = priority;
    }

    public String getIssueUrl() {
        return mIssueUrl;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public String getDownloadDirectory() {
        return mDownloadDirectory;
    }

    public String getVerticalLink() {
        return mVerticalLink;
    }

    public MIBDownloadService.DownloadListener getListener() {
        return mListener;
    }

    /**
     * Returned as given; no range is enforced here.
     */
    public int getPriority() {
        return mPriority;
    }
}
