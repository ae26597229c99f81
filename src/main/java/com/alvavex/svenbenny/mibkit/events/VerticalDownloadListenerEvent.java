/*
 * Bundles a request to add or remove a download listener for one vertical of an issue. The issue
 * is identified by its URL and the vertical by its link. All four values are set once in the
 * constructor and then only read back through getters.
 */
package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VerticalDownloadListenerEvent {

    /**
     * With SOURCE retention the marker is dropped at compile time, so nothing at runtime limits
     * the action to ACTION_ADD or ACTION_REMOVE.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action{}
    public static final int ACTION_ADD = 0;
    public static final int ACTION_REMOVE = 1;

    private
    @Action int mAction;
    private String mIssueUrl;
    private String mVerticalLink;
    private MIBDownloadService.DownloadListener mListener;

    public VerticalDownloadListenerEvent(@Action int action,
                                         MIBDownloadService.DownloadListener listener,
                                         String issueUrl,
                                         String verticalLink) {
        mAction = action;
        mListener = listener;
        mIssueUrl = issueUrl;
        mVerticalLink = verticalLink;
    }

    public int getAction() {
        return mAction;
    }

    public MIBDownloadService.DownloadListener getListener() {
        return mListener;
    }

    public String getIssueUrl() {
        return mIssueUrl;
    }

    public String getVerticalLink() {
        return mVerticalLink;
    }
}
