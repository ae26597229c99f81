/*
 * Holds the state of one MIB archive decompression as public mutable fields: entry count,
 * progress, start and done flags, source and target paths, and the result.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Reports the progress and result of decompressing a MIB archive.
 */
public class DecompressEvent {

    public int mNumOfEntries = 0;
    public int mProgress = 0;
    public boolean isStarted = false;
    public boolean isDone = false;
    public String mDecompressPath = null;
    public String mMIBPath = null;
    public boolean result = false;

    public DecompressEvent() { }

    @Override
    public String toString() {
        // Only mMIBPath is wrapped in quotes in this output; mDecompressPath is printed bare.
        return "DecompressEvent{" +
                "mNumOfEntries=" + mNumOfEntries +
                ", mProgress=" + mProgress +
                ", isStarted=" + isStarted +
                ", isDone=" + isDone +
                ", mDecompressPath=" + mDecompressPath +
                ", mMIBPath='" + mMIBPath + '\'' +
                ", result=" + result +
                '}';
    }

}
