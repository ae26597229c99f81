/*
 * Holds one segmentation test: the segment's count within intervalSeconds is compared with
 * occurrences by the operator. For example, LESS_THAN with occurrences 3 passes counts 0 to 2.
 */
package com.calravik.retail.android.internal.model;

/**
 * A segmentation rule: how many times the segment may have been seen within the interval.
 */
public final class NotificationRule {
    private final String segmentationId;
    private final int occurrences;
    private final SegmentationOperator operator;
    private final int intervalSeconds;

    public NotificationRule(String segmentationId, int occurrences, SegmentationOperator operator, int intervalSeconds) {
        this.segmentationId = segmentationId;
        this.occurrences = occurrences;
        this.operator = operator;
        this.intervalSeconds = intervalSeconds;
    }

    public String getSegmentationId() {
        return segmentationId;
    }

    public int getOccurrences() {
        return occurrences;
    }

    public SegmentationOperator getOperator() {
        return operator;
    }

    public int getIntervalSeconds() {
        return intervalSeconds;
    }
}
