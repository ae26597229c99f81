package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

/**
 * Priority of a download request.
 */
public enum Priority {
    LOW,
    NORMAL,
    HIGH
}
