/*
 * Fetches an issue's metadata by downloading chosen entries of a remote archive through the
 * service's ArchiveFileExtractor reader, staging them in the cache directory. When the directory
 * listing has a last entry, that one zip is fetched and unpacked, and the verticals named in its
 * issue.xml links are marked downloaded. Otherwise the current entry is fetched and read as a link
 * list, and the per-URL entries, loose entries and entries of each listed vertical are fetched one
 * by one. On success the cache directory is copied into the download directory, deleted, and
 * completion is reported. Each failure reports a code to the service instead.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import remote.zip.archive.ArchiveEntry;
import remote.zip.archive.ArchiveFileExtractor;
import remote.zip.archive.ArchiveFileExtractor.ProgressCallback;

import com.alvavex.svenbenny.mibkit.utils.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.io.FileUtils;

class MetadataDownloadRunnable extends DownloadRunnable {
    public MetadataDownloadRunnable(MIBDownloadService service, String url, String userAgent,
                                    String downloadDirectory, String cacheDirectory) {
        super(service, url, userAgent, downloadDirectory, cacheDirectory);
    }

    @Override
    public void run() {
        // Both lookups must succeed. Either one being null fails with code 3 before anything is
        // fetched.
        DownloadState issueDirectory = this.service.getIssueDirectory(this.url, this.userAgent);
        if (issueDirectory == null) {
            this.service.metadataDownloadFailed(this.url, 3);
            return;
        }

        ArchiveFileExtractor reader = this.service.getPinchDirectory(this.url, this.userAgent);
        if (reader == null) {
            this.service.metadataDownloadFailed(this.url, 3);
            return;
        }

        // Progress is reported at most every 500 ms
        ProgressCallback progressCallback = new ProgressCallback() {
            @Override
            public void onProgress(long size, long downloaded, long current) {
               // Each call's downloaded value is added to the running total, so it is treated as
               // the bytes since the previous call.
               progress += downloaded;
               long lastUpdate = System.currentTimeMillis();
               // Throttles reports: with lastProgressUpdate at 1000, a call at 1400 is skipped and
               // a call at 1501 reports.
               if (lastProgressUpdate + 500 < lastUpdate) {
                   lastProgressUpdate = lastUpdate;
                   service.metadataDownloadProgress(url, progress, totalSize);
               }
            }
        };

        try {
            if (issueDirectory.last != null) {
                this.progress = 0;
                long totalSize = issueDirectory.last.getSize();
                this.totalSize = totalSize;

                reader.downloadEntry(issueDirectory.last, this.cacheDirectory, progressCallback);
                // The entry is saved under its own name in the cache directory, then unzipped
                // there, and the zip is deleted.
                File file = new File(this.cacheDirectory + File.separator + issueDirectory.last.getName());
                ArchiveExtractor.extract(file, this.cacheDirectory);
                FileUtils.deleteQuietly(file);

                final List<String> verticalSet = MIBDownloadService.readTocLinks(new File(this.cacheDirectory, "issue.xml"));

                MIBDownloadService.markDownloaded(new File(this.cacheDirectory, "verticals").listFiles(
                        new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                // Only vertical directories whose names appear among issue.xml's
                                // links are marked.
                                return pathname.isDirectory() && verticalSet.contains(pathname.getName());
                            }
                        }));

                File file3 = new File(this.cacheDirectory);
                // The finished cache tree is copied into the download directory before the cache
                // copy is deleted.
                FileUtils.copyDirectory(file3, new File(this.downloadDirectory));
                FileUtils.deleteQuietly(file3);
                this.service.metadataDownloadCompleted(this.url);
                return;
            }

            // The current entry is fetched without progress reporting. It is then read as the link
            // list that picks which verticals to fetch.
            reader.downloadEntry(issueDirectory.current, this.cacheDirectory);

            // Extract all entries
            ArrayList<ArchiveEntry> entriesToExtract = new ArrayList<ArchiveEntry>();
            entriesToExtract.addAll(issueDirectory.entriesByUrl.values());
            entriesToExtract.addAll(issueDirectory.entries);

            List<String> verticals = MIBDownloadService.readTocLinks(
                    new File(this.cacheDirectory + File.separator + issueDirectory.current.getName()));
            for (String vertical : verticals) {
                Collection<ArchiveEntry> verticalEntries = issueDirectory.entriesByVertical.get(vertical);
                if (verticalEntries != null) {
                    entriesToExtract.addAll(verticalEntries);
                }
            }

            // One entry of unknown size (-1) makes the whole total -1. For example, sizes 10, -1
            // and 30 give -1 rather than 39.
            long totalSize = 0;
            for (ArchiveEntry entry : entriesToExtract) {
                long size = entry.getSize();
                if (size == -1) {
                    totalSize = -1;
                    break;
                }
                totalSize += size;
            }

            this.progress = 0;
            this.totalSize = totalSize;
            for (ArchiveEntry entry : entriesToExtract) {
                reader.downloadEntry(entry, this.cacheDirectory, progressCallback);
            }
            File file3 = new File(this.cacheDirectory);
            FileUtils.copyDirectory(file3, new File(this.downloadDirectory));
            FileUtils.deleteQuietly(file3);
            this.service.metadataDownloadCompleted(this.url);
        } catch (IOException e) {
            Logger.error("MetadataDownloadRunnable", "Error pinching file", e);
            // IO errors that isRetryable accepts report code 2, and all other IO errors report 3.
            this.service.metadataDownloadFailed(this.url, isRetryable(e) ? 2 : 3);
        } catch (InterruptedException e) {
            Logger.error("MetadataDownloadRunnable", "Download was canceled", e);
            // An interrupt while fetching or extracting reports code 4, and the cache directory is
            // left in place.
            this.service.metadataDownloadFailed(this.url, 4);
        } catch (ArchiveException e) {
            Logger.error("MetadataDownloadRunnable", "Unable to extract metadata.zip", e);
            this.service.metadataDownloadFailed(this.url, 5);
        }
    }
}
