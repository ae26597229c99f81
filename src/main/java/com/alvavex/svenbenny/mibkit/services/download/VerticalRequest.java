/*
 * Downloads the archive entries of one vertical into the cache directory, then moves them into the
 * download directory and reports the outcome to the service. It first needs the issue's directory
 * state and an archive extractor from the service, and if either is missing it reports 3 through
 * notifyVerticalPriorityChanged. When the copy succeeds, the target is marked as downloaded and
 * notifyVerticalFinished is called. An IOException reports 2 or 3, depending on isRetryable, and
 * an interruption reports 4.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import remote.zip.archive.ArchiveEntry;
import remote.zip.archive.ArchiveFileExtractor;
import remote.zip.archive.ArchiveFileExtractor.ProgressCallback;

import com.alvavex.svenbenny.mibkit.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Fetches the entries of one vertical from the remote issue archive.
 */
class VerticalRequest extends DownloadRunnable {
    private final String vertical;

    public VerticalRequest(MIBDownloadService service, String url, String userAgent,
                           String downloadDirectory, String cacheDirectory, String vertical) {
        super(service, url, userAgent, downloadDirectory, cacheDirectory);
        this.vertical = vertical;
    }

    public String getVertical() {
        return vertical;
    }

    @Override
    public void run() {
        DownloadState issueDirectory = this.service.getIssueDirectory(this.url, this.userAgent);
        if (issueDirectory == null) {
            this.service.notifyVerticalPriorityChanged(this.url, this.vertical, 3);
            return;
        }

        ArchiveFileExtractor reader = this.service.getPinchDirectory(this.url, this.userAgent);
        if (reader == null) {
            this.service.notifyVerticalPriorityChanged(this.url, this.vertical, 3);
            return;
        }

        // Progress is reported at most every 500 ms
        ProgressCallback progressCallback = new ProgressCallback() {
            @Override
            public void onProgress(long size, long downloaded, long current) {
                // progress and totalSize are inherited fields, not the local totalSize below, so
                // this sums the downloaded values across all entries.
                progress += downloaded;
                long lastUpdate = System.currentTimeMillis();
                // The check is strictly greater than 500 ms. Example: if the last report was at
                // 1000, a callback at 1400 is skipped, while one at 1501 reports and moves the
                // mark to 1501.
                if (lastProgressUpdate + 500 < lastUpdate) {
                    lastProgressUpdate = lastUpdate;
                    service.notifyVerticalProgress(url, vertical, progress, totalSize);
                }
            }
        };

        try {
            // A vertical with no entries keeps a total of 0 and fetches nothing, yet it is still
            // marked as downloaded and reported as finished.
            List<ArchiveEntry> entries = issueDirectory.entriesByVertical.get(this.vertical);
            long totalSize = 0;
            if (entries != null) {
                for (ArchiveEntry entry : entries) {
                    totalSize += entry.getSize();
                }
            }
            this.progress = 0;
            this.totalSize = totalSize;
            if (entries != null) {
                for (ArchiveEntry entry : entries) {
                    reader.downloadEntry(entry, this.cacheDirectory, progressCallback);
                }
            }

            File cached = new File(this.cacheDirectory, "verticals" + File.separator + this.vertical);
            File target = new File(this.downloadDirectory, "verticals" + File.separator + this.vertical);
            if (cached.exists()) {
                // Copying and then deleting moves the cached tree into place, and without cached
                // files only the marking follows.
                FileUtils.copyDirectory(cached, target);
                FileUtils.deleteQuietly(cached);
            }
            MIBDownloadService.markDownloaded(target);
            this.service.notifyVerticalFinished(this.url, this.vertical);
        } catch (IOException e) {
            Logger.error("VerticalRequest", "Error pinching vertical " + this.vertical, e);
            this.service.notifyVerticalPriorityChanged(this.url, this.vertical, isRetryable(e) ? 2 : 3);
        } catch (InterruptedException e) {
            Logger.error("VerticalRequest", "Download was canceled", e);
            this.service.notifyVerticalPriorityChanged(this.url, this.vertical, 4);
        }
    }

}
