/*
 * Downloads one issue as an AsyncTask and reports every outcome to MIBDownloadService rather than
 * through a return value. If partial download is off or unavailable, the whole archive is fetched
 * either by the platform DownloadManager, polled on the background thread, or by the coolerfall
 * downloader, whose callbacks hand the file to an ExtractTask. Otherwise the metadata part is
 * fetched first, and then every vertical listed in issue.xml is enqueued at once. Both waits use
 * one zero-permit semaphore that PartDownloadListener instances release while they add into the
 * shared bytesDone and errorCode. Cancellation goes through cancelWithCode, which stores the
 * failure code later reports use. toJson and the JSON constructor save and restore the URL,
 * directory, priority and progress.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadCallback;
import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadRequest;
import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.Priority;
import com.alvavex.svenbenny.mibkit.events.CancelDownloadMibEvent;
import com.alvavex.svenbenny.mibkit.utils.CounterMapStore;
import com.alvavex.svenbenny.mibkit.utils.DownloadManagerHolder;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.StringListStore;

import remote.zip.archive.ArchiveEntry;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class IssueDownloadTask extends AsyncTask<Void, Void, Void> {
    private final MIBDownloadService service;
    private final String issueUrl;
    private final String userAgent;
    private final String downloadDir;
    /**
     * These are byte counters for the whole issue, and -1 means unknown. A fresh task gets its
     * total in downloadIssue. A restored task keeps its stored values, which must still match the
     * archive.
     */
    private long bytesDone, totalBytes;
    /**
     * PartDownloadListener sets this when a part fails for good. downloadIssue checks it after
     * each semaphore wait.
     */
    private int errorCode;
    private DownloadFutureTask currentDownload;
    /**
     * Declared volatile so that a priority set from another thread is seen by the background
     * thread when it enqueues parts.
     */
    private volatile int priority;
    private HashMap<String, DownloadFutureTask> partDownloads;
    /**
     * The failure code reported when the task stops because it was cancelled. It defaults to 4,
     * and cancelWithCode overwrites it before cancelling.
     */
    private volatile int cancelCode;
    /**
     * The coolerfall job id, taken out of CounterMapStore when a matching cancel event arrives.
     */
    private int downloadId;
    /**
     * Set only by downloadWithManager. While it is set, finishTask keeps the bus registration so
     * cancel events still reach this task after doInBackground returns.
     */
    private com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadManager downloader;

    public IssueDownloadTask(MIBDownloadService service, String issueUrl, String userAgent,
                             String downloadDir, int priority) {
        this.service = service;
        this.issueUrl = issueUrl;
        this.userAgent = userAgent;
        this.downloadDir = downloadDir;
        // Both counters start at -1 so that downloadIssue treats this as a fresh task and computes
        // the total itself.
        this.bytesDone = -1;
        this.totalBytes = -1;
        this.errorCode = 0;
        this.priority = priority;
        this.partDownloads = new HashMap<String, DownloadFutureTask>();
        this.cancelCode = 4;
        // Registration lets onEventMainThread receive cancel events. finishTask, cancelTask or the
        // download callbacks undo it.
        EventBus.getDefault().register(this);
    }

    /**
     * Rebuilds a task from toJson output. The stored progress and total are kept so downloadIssue
     * can check them against the current archive.
     */
    public IssueDownloadTask(MIBDownloadService service, JSONObject task) throws JSONException {
        this.service = service;
        issueUrl = task.getString("issue_url");
        userAgent = task.getString("user_agent");
        downloadDir = task.getString("download_dir");
        JSONObject progress = task.getJSONObject("progress");
        bytesDone = progress.getLong("progress");
        totalBytes = progress.getLong("total");
        errorCode = 0;
        priority = task.getInt("priority");
        partDownloads = new HashMap<String, DownloadFutureTask>();
        cancelCode = 4;
    }

    /**
     * Stores the new priority and pushes it to the running metadata download. It also pushes it to
     * every vertical download that has neither finished nor been cancelled, skipping any already
     * at that priority.
     */
    public void setPriority(int priority) {
        this.priority = priority;
        if (currentDownload != null && currentDownload.getPriority() != priority) {
            currentDownload.setPriority(this.priority);
        }
        for (DownloadFutureTask download : partDownloads.values()) {
            if (!download.isDone() && !download.isCancelled() && download.getPriority() != priority) {
                download.setPriority(this.priority);
            }
        }
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Runs on the background thread. Every path returns null, and the outcome is reported only
     * through the service callbacks.
     */
    protected Void downloadIssue(Void... params) {
        final Semaphore semaphore = new Semaphore(0);
        if (isCancelled()) {
            service.issueDownloadFailed(issueUrl, cancelCode);
            return null;
        }

        // A total of -1 reports progress whose size is not yet known.
        service.issueDownloadProgress(issueUrl, 0, -1);

        // Whole-archive path. downloadWithSystemManager blocks until its download and extraction
        // end. downloadWithManager returns at once and finishes through callbacks.
        if (!service.isPartialDownloadEnabled() || !service.isPartialDownloadAvailable(issueUrl, userAgent)) {
            if (this.isCancelled()) {
                service.issueDownloadFailed(issueUrl, cancelCode);
                return null;
            } else {
                if (MibUtils.isKindleFire() && MibUtils.isLollipopOrLater()) {
                    downloadWithManager();
                } else {
                    downloadWithSystemManager();
                }
            }
            return null;
        }

        DownloadState downloadDirectory = service.getIssueDirectory(issueUrl, userAgent);
        if (downloadDirectory == null) {
            Logger.error("IssueDownloadTask", "Directory is null");
            service.issueDownloadFailed(issueUrl, 3);
            return null;
        }

        // Sums what the partial download will fetch: the current entry, then either the single
        // last entry or all per-URL and loose entries, plus every vertical's entries. For example,
        // current 10, last 90 and verticals of 200 and 300 give 600.
        long bytesTotal = 0;
        bytesTotal += downloadDirectory.current.getSize();
        if (downloadDirectory.last != null) {
            bytesTotal += downloadDirectory.last.getSize();
        } else {
            for (ArchiveEntry entry : downloadDirectory.entriesByUrl.values()) {
                bytesTotal += entry.getSize();
            }
            for (ArchiveEntry entry : downloadDirectory.entries) {
                bytesTotal += entry.getSize();
            }
        }
        for (ArrayList<ArchiveEntry> entryList : downloadDirectory.entriesByVertical.values()) {
            for (ArchiveEntry entry : entryList) {
                bytesTotal += entry.getSize();
            }
        }
        // A restored task carries a stored total. If the archive now sums to something else, the
        // saved progress no longer matches and the task fails with code 5.
        if (totalBytes != -1) {
            if (totalBytes != bytesTotal) {
                service.issueDownloadFailed(issueUrl, 5);
                return null;
            }
        } else {
            bytesDone = 0;
            totalBytes = bytesTotal;
        }

        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Only the bytes still to fetch must fit on external storage. For example, a total of 600
        // with 450 done needs 150 free.
        if (!MIBDownloadService.hasFreeSpace(sdcard, totalBytes - bytesDone)) {
            service.issueDownloadFailed(issueUrl, 11);
            return null;
        }

        if (isCancelled()) {
            service.issueDownloadFailed(issueUrl, cancelCode);
            return null;
        } else {
            service.issueDownloadProgress(issueUrl, bytesDone, totalBytes);
        }

        // Metadata is fetched only when downloadDir does not yet hold a downloaded issue. The
        // semaphore starts at zero, so acquire blocks until the listener releases a permit from
        // onStart or from a final failure in onPriorityChanged.
        if (!MIBDownloadService.isIssueDownloaded(downloadDir)) {
            currentDownload = service.enqueueMetadata(issueUrl, userAgent, downloadDir,
                    new PartDownloadListener(semaphore, 0),
                    priority);
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                Logger.warn("IssueDownloadTask", "Issue download interrupted", e);
                // The pending metadata download is stopped before the failure is reported.
                currentDownload.cancel(true);
                service.issueDownloadFailed(issueUrl, cancelCode);
                return null;
            }

            if (errorCode != 0) {
                service.issueDownloadFailed(issueUrl, errorCode);
                return null;
            }
            // Cleared so that setPriority no longer touches the finished metadata download.
            currentDownload = null;
        }

        if (isCancelled()) {
            service.issueDownloadFailed(issueUrl, cancelCode);
            return null;
        }

        // issue.xml arrives with the metadata, and its vertical links decide which parts are
        // enqueued.
        String issueXmlPath = downloadDir + (downloadDir.endsWith(File.separator) ? "" : File.separator) + "issue.xml";
        List<String> verticals = MIBDownloadService.readVerticalLinks(
                new File(issueXmlPath), true);
        // Each vertical gets its own listener that shares the one semaphore. The last argument
        // counts down, so with 3 verticals they receive 3, 2 and 1.
        for (int i = 0; i < verticals.size(); i++) {
            String vertical = verticals.get(i);
            DownloadFutureTask download = service.enqueueVertical(issueUrl, userAgent, downloadDir, vertical,
                    new PartDownloadListener(semaphore, vertical), priority, verticals.size() - i);
            this.partDownloads.put(vertical, download);
        }

        // One permit is released per finished or failed vertical
        try {
            semaphore.acquire(verticals.size());
        } catch (InterruptedException e) {
            Logger.error("IssueDownloadTask", "Issue download interrupted", e);
            // Every vertical download is cancelled, whatever state it is in, before the failure is
            // reported.
            for (DownloadFutureTask download : this.partDownloads.values()) {
                download.cancel(true);
            }
            service.issueDownloadFailed(issueUrl, cancelCode);
            return null;
        }

        // errorCode holds whichever failure a part recorded last. Any single failed part fails the
        // whole issue, even if the others finished.
        if (errorCode != 0) {
            service.issueDownloadFailed(issueUrl, errorCode);
        } else {
            service.issueDownloadCompleted(issueUrl);
        }
        return null;
    }

    /**
     * Downloads the whole archive through the platform DownloadManager, polling on this thread,
     * and then extracts it into downloadDir. The download id is kept in SharedPreferences under
     * issueUrl, so a later task for the same URL reattaches to that download instead of enqueueing
     * another.
     */
    protected void downloadWithSystemManager () {
        SharedPreferences sharedPreferences = service.getSharedPreferences("IssueDownloadTask.downloadIds",
                Context.MODE_PRIVATE);
        long downloadedId = sharedPreferences.getLong(issueUrl, -1);
        DownloadManager downloadManager = (DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadedId == -1) {
            // URLs that carry a session token are recorded in StringListStore. The entry is
            // removed again after a successful extraction.
            if (issueUrl.indexOf("session_token") != -1) {
                StringListStore.getInstance().addItem(issueUrl);
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(issueUrl))
                   .addRequestHeader("User-agent", userAgent)
                   .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                   .setVisibleInDownloadsUi(false)
                   .setDestinationInExternalFilesDir(service, Environment.DIRECTORY_DOWNLOADS, getTempFileName());
           downloadedId = downloadManager.enqueue(request);
           sharedPreferences.edit().putLong(issueUrl, downloadedId).apply();
        }

        boolean reloadUb = true;
        boolean failed = false;
        // Starts as pending, so if the query returns no row the loop keeps polling and reports the
        // last known counters.
        int status = DownloadManager.STATUS_PENDING;
        int reason = 0;
        String filePath = null;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadedId);
        // Poll the system download manager until the download ends
        while (reloadUb) {
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                bytesDone = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                // Before API 24 the local file name column is read directly. From API 24 on, the
                // path is taken from the local URI, and it stays null if that URI is null.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                } else {
                    String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (uriString != null) {
                        filePath = new File(Uri.parse(uriString).getPath()).getAbsolutePath();
                    } else {
                        filePath = null;
                    }
                }
            }
            cursor.close();
            // Pending, running and paused keep the loop going and report progress. Success ends
            // it, failed falls through to end it with the failure flag set, and any other status
            // just ends it.
            switch (status) {
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_PAUSED: {
                    service.issueDownloadProgress(issueUrl, bytesDone, totalBytes);
                    break;
                }
                case DownloadManager.STATUS_SUCCESSFUL: {
                    reloadUb = false;
                    break;
                }
                case DownloadManager.STATUS_FAILED: {
                    failed = true;
                    // Fall through
                }
                default: {
                    reloadUb = false;
                    break;
                }
            }
            // Polls every 500 ms. An interrupt cancels the task with code 4, so the isCancelled
            // check below reports it.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Logger.error("IssueDownloadTask", "Issue download interrupted: ", e);
                cancelWithCode(false, 4);
            }
            if (isCancelled()) {
                // Only cancel code 6 discards the system download and its stored id. Other cancels
                // leave both in place, so a later task can reattach.
                if (cancelCode == 6) {
                    sharedPreferences.edit().remove(issueUrl).apply();
                    downloadManager.remove(downloadedId);
                }
                service.issueDownloadFailed(issueUrl, cancelCode);
                return;
            }
        }
        // The stored id is dropped once the download has ended, whatever the outcome.
        sharedPreferences.edit().remove(issueUrl).apply();
        if (failed) {
            downloadManager.remove(downloadedId);
            int error;
            // Maps DownloadManager error reasons to the service's failure codes. Reasons not
            // listed here become 1.
            switch (reason) {
                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: {
                    error = 8;
                    break;
                }
                case DownloadManager.ERROR_HTTP_DATA_ERROR: {
                    error = 9;
                    break;
                }
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS: {
                    error = 10;
                    break;
                }
                case DownloadManager.ERROR_INSUFFICIENT_SPACE: {
                    error = 11;
                    break;
                }
                case DownloadManager.ERROR_DEVICE_NOT_FOUND: {
                    error = 12;
                    break;
                }
                case DownloadManager.ERROR_CANNOT_RESUME: {
                    error = 13;
                    break;
                }
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS: {
                    error = 14;
                    break;
                }
                default: {
                    error = 1;
                }
            }
            service.issueDownloadFailed(issueUrl, error);
        } else if (filePath == null) {
            downloadManager.remove(downloadedId);
            service.issueDownloadFailed(issueUrl, 1);
        } else {
            try {
                File file = new File(filePath);
                if (!file.exists()) {
                    downloadManager.remove(downloadedId);
                    service.issueDownloadFailed(issueUrl, 1);
                    return;
                }
                service.issueExtractionStarted(issueUrl);
                ArchiveExtractor.extract(file, downloadDir);
                // Every directory under verticals is marked downloaded once extraction finishes.
                MIBDownloadService.markDownloaded(
                        new File(downloadDir, "verticals").listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return pathname.isDirectory();
                            }
                        }));
            } catch (InterruptedException e) {
                Logger.error("IssueDownloadTask", "Issue extraction canceled", e);
                downloadManager.remove(downloadedId);
                FileUtils.deleteQuietly(new File(downloadDir));
                service.issueDownloadFailed(issueUrl, cancelCode);
                return;
            } catch (ArchiveException | IOException e) {
                Logger.error("IssueDownloadTask", "Issue extraction failed", e);
                downloadManager.remove(downloadedId);
                FileUtils.deleteQuietly(new File(downloadDir));
                service.issueDownloadFailed(issueUrl, 5);
                return;
            }
            // Removing the system download after success also discards the archive file, because
            // the extracted copy now stands in its place.
            downloadManager.remove(downloadedId);
            service.issueDownloadCompleted(issueUrl);
            // Removes the first entry equal to issueUrl, which was added when a session-token
            // download was enqueued.
            if (StringListStore.getInstance().getItems().size() > 0) {
                for (int index = 0; index < StringListStore.getInstance().getItems().size(); index++) {
                    String url = (String) StringListStore.getInstance().getItems().get(index);
                    if (url.equals(issueUrl)) {
                        StringListStore.getInstance().getItems().remove(index);
                        break;
                    }
                }
            }
        }
    }

    protected String getTempFileName () {
        // Built from the URL's hashCode, so the same URL always maps to the same temp file name in
        // both download paths.
        return ".download_" + issueUrl.hashCode() + ".mib";
    }

    @Override
    protected Void doInBackground(Void... params) {
        return downloadIssue(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        finishTask(result);
    }

    /**
     * Tells the service this task has ended. The bus registration is kept when downloadWithManager
     * started a download, because that download is still running; its callbacks unregister later.
     */
    protected void finishTask (Void result) {
        super.onPostExecute(result);
        service.issueTaskFinished(issueUrl);
        if (downloader == null) {
            unregisterFromBus();
        }
    }

    private void unregisterFromBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onCancelled(Void result) {
        cancelTask(result);
    }

    /**
     * Runs in place of finishTask after a cancel. It always unregisters, because no further cancel
     * events are needed.
     */
    protected void cancelTask (Void result) {
        service.issueTaskFinished(issueUrl);
        unregisterFromBus();
    }

    /**
     * Records the code before cancelling so that every later isCancelled check reports it. For
     * example, cancelWithCode(true, 6) makes downloadIssue fail with 6.
     */
    public final boolean cancelWithCode(boolean mayInterruptIfRunning, int errorCode) {
        cancelCode = errorCode;
        return cancel(mayInterruptIfRunning);
    }

    /**
     * Writes exactly the keys the JSON constructor reads back. It returns null if building the
     * object throws.
     */
    public JSONObject toJson() {
        JSONObject task = null;
        try {
            task = new JSONObject()
                    .put("issue_url", issueUrl)
                    .put("user_agent", userAgent)
                    .put("download_dir", downloadDir)
                    .put("progress", new JSONObject()
                            .put("progress", bytesDone)
                            .put("total", totalBytes))
                    .put("priority", priority);
        } catch (JSONException e) {
            Logger.warn("IssueDownloadTask", "Unable to save state", e);
        }
        return task;
    }

    public String getIssueUrl() { return issueUrl; }


    /**
     * Hands the whole archive to the coolerfall downloader and returns at once, leaving the rest
     * to CoolerDownloadListener. The job id is stored in CounterMapStore under the URL, with its
     * query string stripped when it contains a session token, so a cancel event can find it by
     * that key.
     */
    protected void downloadWithManager () {
        downloader = DownloadManagerHolder.getInstance(userAgent, service.getApplicationContext()).getDownloadManager();
        WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Passes 2 as the allowed network types when Wi-Fi is enabled and 1 otherwise.
        int networkType = wifiManager.isWifiEnabled() ? 2 : 1;
        DownloadRequest request = new DownloadRequest.Builder()
                .url(issueUrl)
                .retryTime(5)
                .retryInterval(3, TimeUnit.SECONDS)
                .progressInterval(1, TimeUnit.SECONDS)
                .priority(Priority.HIGH)
                .allowedNetworkTypes(networkType)
                .destinationFilePath(service.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getTempFileName())
                .downloadCallback(new CoolerDownloadListener())
                .build();
        int mDownloadId = downloader.add(request);
        if (issueUrl.indexOf("session_token") != -1) {
            // For example, a/b.mib?session_token=t becomes a/b.mib. This needs a '?' somewhere
            // before the token, because indexOf would otherwise return -1.
            String splittedString = issueUrl.substring(0, issueUrl.indexOf("?"));
            CounterMapStore.getInstance().putCount(splittedString, mDownloadId);
        } else {
            CounterMapStore.getInstance().putCount(issueUrl, mDownloadId);
        }
    }

    /**
     * Acts only on devices where downloadIssue picks downloadWithManager, only for cancel type 1,
     * and only when the event key matches this task's key, built as in downloadWithManager. It
     * takes the job id out of CounterMapStore, cancels that job if it is still running, reports
     * failure 6, cancels the task with 6 and unregisters.
     */
    public void onEventMainThread(CancelDownloadMibEvent affected) {
        String issueKey = issueUrl.indexOf("session_token") != -1
                ? issueUrl.substring(0, issueUrl.indexOf("?")) : issueUrl;
        if ((MibUtils.isKindleFire() && MibUtils.isLollipopOrLater()) && affected.getCancelTask() == 1
                && issueKey.equals(affected.getIssueUrlKey())) {
            for (Iterator<Map.Entry<String, Integer>> it = CounterMapStore.getInstance().getCounts().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Integer> entry = it.next();
                if (entry.getKey().equals(affected.getIssueUrlKey())) {
                    downloadId = entry.getValue();
                    it.remove();
                    break;
                }
            }
            // If no map entry matched, downloadId keeps its previous value, which is 0 for a new
            // task.
            if (downloader != null && downloader.isDownloading(downloadId)) {
                downloader.cancel(downloadId);
            }
            service.issueDownloadFailed(issueUrl, 6);
            cancelWithCode(true, 6);
            unregisterFromBus();
        }
    }

    /**
     * Bridges the coolerfall callbacks to the service. Progress is forwarded as reported, and
     * success hands the file to a new ExtractTask. Failure cancels the job, reports the
     * downloader's own error code and unregisters from the bus.
     */
    private class CoolerDownloadListener extends DownloadCallback {
        @Override
        public void onRetry(int id) {
            Logger.info("IssueDownloadTask","retry downloadId: " + id);
        }

        @Override
        public void onStart(int id, long total) {
        }

        @SuppressLint("onProgress")
        @Override
        public void onProgress(int id, long progress, long total) {
            service.issueDownloadProgress(issueUrl, progress, total);
        }

        @Override
        public void onSuccess(int downloadId, String filePath) {
            ExtractRequest request = new ExtractRequest(downloadId, filePath);
            new ExtractTask().execute(request);
        }

        @Override
        public void onFailure(int id, int errorCode, String errorMessage) {
            downloader.cancel(id);
            service.issueDownloadFailed(issueUrl, errorCode);
            unregisterFromBus();
        }
    }

    /**
     * Carries the job id and the finished file path from onSuccess into ExtractTask. ExtractResult
     * carries the same pair back to finishExtract.
     */
    private class ExtractRequest {
        int downloadId;
        String filePath;

        ExtractRequest(int downloadId, String filePath) {
            this.downloadId = downloadId;
            this.filePath = filePath;
        }
    }

    private class ExtractResult {
        int downloadId;
        String filePath;

        ExtractResult(int downloadId, String filePath) {
            this.downloadId = downloadId;
            this.filePath = filePath;
        }
    }

    private class ExtractTask extends AsyncTask<ExtractRequest, Void, ExtractResult> {
        /**
         * Repeats the extraction step of downloadWithSystemManager, but cancels the coolerfall job
         * where that method removes the system download. It returns null after reporting any
         * failure itself.
         */
        protected ExtractResult extractArchive(ExtractRequest... params) {
            int downloadId = params[0].downloadId;
            String filePath = params[0].filePath;
            try {
                File file = new File(filePath);
                if (!file.exists()) {
                    downloader.cancel(downloadId);
                    service.issueDownloadFailed(issueUrl, 1);
                    return null;
                }
                service.issueExtractionStarted(issueUrl);
                ArchiveExtractor.extract(file, downloadDir);
                MIBDownloadService.markDownloaded(
                        new File(downloadDir, "verticals").listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return pathname.isDirectory();
                            }
                        }));
            } catch (InterruptedException e) {
                Logger.error("IssueDownloadTask", "Issue extraction canceled", e);
                downloader.cancel(downloadId);
                FileUtils.deleteQuietly(new File(downloadDir));
                service.issueDownloadFailed(issueUrl, cancelCode);
                return null;
            } catch (ArchiveException | IOException e) {
                Logger.error("IssueDownloadTask", "Issue extraction failed", e);
                downloader.cancel(downloadId);
                FileUtils.deleteQuietly(new File(downloadDir));
                service.issueDownloadFailed(issueUrl, 5);
                return null;
            }
            return new ExtractResult(downloadId, filePath);
        }

        @Override
        protected ExtractResult doInBackground(ExtractRequest... params) {
            return extractArchive(params);
        }

        @Override
        protected void onPostExecute(ExtractResult result) {
            finishExtract(result);
        }

        /**
         * This is the final step of the downloadWithManager path, so it unregisters from the bus
         * whether or not extraction worked.
         */
        protected void finishExtract (ExtractResult result) {
           super.onPostExecute(result);
           unregisterFromBus();
           // Failures were already reported while extracting
           if (result == null) {
               return;
           }
           // After a successful extraction the job is cancelled in the downloader, completion is
           // reported and the archive file is deleted.
           downloader.cancel(result.downloadId);
           service.issueDownloadCompleted(issueUrl);
           FileUtils.deleteQuietly(new File(result.filePath));
           CounterMapStore.getInstance().setCounter(1);
           // Removes this issue's id from CounterMapStore, using the same key downloadWithManager
           // stored it under.
           if (issueUrl.indexOf("session_token") != -1) {
               String splittedString = issueUrl.substring(0, issueUrl.indexOf("?"));
               for (Iterator<Map.Entry<String, Integer>> it = CounterMapStore.getInstance().getCounts().entrySet().iterator(); it.hasNext(); ) {
                   Map.Entry<String, Integer> entry = it.next();
                   if (entry.getKey().equals(splittedString)) {
                       it.remove();
                       break;
                   }
               }
           } else {
               for (Iterator<Map.Entry<String, Integer>> it = CounterMapStore.getInstance().getCounts().entrySet().iterator(); it.hasNext(); ) {
                   Map.Entry<String, Integer> entry = it.next();
                   if (entry.getKey().equals(issueUrl)) {
                       it.remove();
                       break;
                   }
               }
            }
        }
    }

    /**
     * Tracks one part's share of the shared bytesDone. lastBytes is what this part has already
     * added, and lastTotal is its last reported size, -1 until progress arrives. A part keeps the
     * same listener when it is re-enqueued, so its retryCount carries over.
     */
    class PartDownloadListener implements MIBDownloadService.DownloadListener {
        long lastBytes, lastTotal;
        private final Semaphore semaphore;
        // 0: base issue download, 1: vertical download
        private final int mode;
        private final String partName;
        private int retryCount;

        public PartDownloadListener(Semaphore semaphore, int mode) {
            this.lastBytes = 0;
            this.lastTotal = -1;
            this.semaphore = semaphore;
            this.mode = mode;
            this.partName = null;
        }

        public PartDownloadListener(Semaphore semaphore, String partName) {
            this.lastBytes = 0;
            this.lastTotal = -1;
            this.semaphore = semaphore;
            this.mode = 1;
            this.partName = partName;
        }

        @Override
        public void onStart(String url) {
            if (!IssueDownloadTask.this.isCancelled()) {
                if (lastTotal != -1) {
                    if (lastBytes != lastTotal) {
                        bytesDone += lastTotal - lastBytes;
                        service.issueDownloadProgress(issueUrl, bytesDone, totalBytes);
                    }
                }
                semaphore.release();
            }
        }

        @Override
        public void onPriorityChanged(String url, int errorCode) {
            // Removes this part's counted bytes from bytesDone. Code 2 is retried up to 5 times by
            // enqueueing the same part again with this listener. Any other code, or a sixth code
            // 2, records the code and releases a permit so downloadIssue stops waiting.
            bytesDone -= lastBytes;
            if (errorCode == 2 && retryCount < 5) {
                retryCount++;
                if (this.mode == 0) {
                    currentDownload = service.enqueueMetadata(issueUrl,
                            userAgent, downloadDir, this, priority);
                } else if (this.mode == 1) {
                    partDownloads.put(this.partName,
                            service.enqueueVertical(issueUrl, userAgent, downloadDir,
                                    this.partName, this, priority));
                }
            } else {
                IssueDownloadTask.this.errorCode = errorCode;
                semaphore.release();
            }
        }

        @Override
        public void onProgress(String url, long bytesSoFar, long bytesTotal) {
            // Adds only the increase since the last report, so reports of 30 then 70 add 30 and
            // then 40. A smaller value means the part restarted, so its earlier bytes are removed
            // first: 70 then 20 removes 70 and adds 20.
            if (bytesSoFar != lastBytes) {
                if (!IssueDownloadTask.this.isCancelled()) {
                    if (bytesSoFar < lastBytes) {
                        bytesDone -= lastBytes;
                        lastBytes = 0;
                    }
                    bytesDone += bytesSoFar - lastBytes;
                    service.issueDownloadProgress(issueUrl, bytesDone, totalBytes);
                    lastBytes = bytesSoFar;
                    lastTotal = bytesTotal;
                }
            }
        }
    }
}
