package com.alvavex.svenbenny.mibkit.events;

/**
 * Reports the progress and result of compressing an issue folder into a MIB archive.
 */
public class CompressEvent {

    public int mNumOfEntries = 0;
    public int mProgress = 0;
    public long mProcessedBytes = 0;
    public boolean isStarted = false;
    public boolean isDone = false;
    public String mSourceDir = null;
    public String mMIBPath = null;
    public boolean result = false;

    public CompressEvent() { }
}
