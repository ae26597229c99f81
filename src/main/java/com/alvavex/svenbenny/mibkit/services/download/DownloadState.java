package com.alvavex.svenbenny.mibkit.services.download;

import remote.zip.archive.ArchiveEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runtime information about a download queue.
 */
public class DownloadState {
    /**
     * Active content entries, indexed by URL
     */
    public HashMap<String, ArchiveEntry> entriesByUrl;
    /**
     * Entries for each active vertical for each content Url
     */
    public HashMap<String, ArrayList<ArchiveEntry>> entriesByVertical;
    /**
     * All active content entries.
     */
    public ArrayList<ArchiveEntry> entries;
    /**
     * Reference to the current entry.
     */
    public ArchiveEntry current;
    /**
     * Last known entry.
     */
    public ArchiveEntry last;

    public DownloadState() {
        entriesByUrl = new HashMap<>();
        entriesByVertical = new HashMap<>();
        entries = new ArrayList<>();
    }
}
