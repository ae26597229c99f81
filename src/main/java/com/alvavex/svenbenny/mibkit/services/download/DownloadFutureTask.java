/*
 * Wraps a DownloadRunnable as a FutureTask and gives it a 64-bit sequence that orders tasks: the
 * high 32 bits hold the priority and the low 32 bits hold the rest of the ordering value.
 * compareTo ranks a larger sequence as smaller, so an ascending sort puts higher priorities and
 * later values first. Equality and hash depend only on the wrapped runnable.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.util.concurrent.FutureTask;

class DownloadFutureTask extends FutureTask<Void> implements Comparable {
    private DownloadRunnable runnable;
    private long sequence;

    @Override
    public int compareTo(Object other) {
        return compareByPriority((DownloadFutureTask)other);
    }

    public DownloadFutureTask(DownloadRunnable runnable, long sequence) {
        super(runnable, null);
        this.runnable = runnable;
        this.sequence = sequence;
    }

    DownloadRunnable getRunnable() {
        return runnable;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public void setPriority(int priority) {
        // Replaces only the high 32 bits. For example, priority 2 with sequence 7 gives (2 << 32)
        // | 7 = 8589934599, and getPriority then returns 2 while the low bits stay 7.
        this.sequence = (((long)priority << 32) & 0xFFFFFFFF00000000L) | (this.sequence & 0xFFFFFFFFL);
    }

    public long getSequence() {
        return sequence;
    }

    public int getPriority() {
        // The shift followed by the int cast returns the stored priority unchanged, including
        // negative values.
        return (int)((sequence >> 32) & 0xFFFFFFFFL);
    }

    public int compareByPriority(DownloadFutureTask other) {
        // Reversed order: the smaller sequence returns 1, so it sorts after the larger one.
        if (sequence < other.sequence) {
            return 1;
        }
        if (sequence > other.sequence) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadFutureTask that = (DownloadFutureTask) o;

        return runnable.equals(that.runnable);

    }

    @Override
    public int hashCode() {
        return runnable.hashCode();
    }

    @Override
    public String toString() {
        return "DownloadFutureTask{" +
                "mRunnable=" + runnable +
                ", mPriority=" + sequence +
                '}';
    }
}
