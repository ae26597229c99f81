package com.alvavex.svenbenny.mibkit.interfaces;

// Callbacks registered with MIBKit to follow and control vertical downloads
public interface DownloadCallback {

    /**
     * Called when a download is starting.
     *
     * @param issueUrl The issue that is being downloaded
     * @param verticalId The vertical that is being downloaded
     */
    void onDownloadStarted (String issueUrl, String verticalId);

    /**
     * Called whenever download progress succeeds/fails.
     *
     * @param issueUrl The issue that is being downloaded
     * @param verticalId The vertical that is being downloaded
     * @param gridId The subdivision that is being downloaded
     * @param blocksCompleted The number of blocks completed
     * @param retryCount The number of times the subdivision has already been attempted
     * @param success Whether the download succeeded or not
     */
    void onDownloadProgress(String issueUrl, String verticalId, String gridId, int blocksCompleted, int retryCount, boolean success);

    /**
     * Asked to determine whether a download should go ahead.
     *
     * @param issueUrl The issue that is being downloaded
     * @param verticalId The vertical that is being downloaded
     * @return whether the download should go ahead
     */
    boolean shouldDownload(String issueUrl, String verticalId);
}
