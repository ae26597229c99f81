package com.calravik.retail.android.internal.model;

/**
 * Compares the number of times a segment was seen with a rule's occurrences; stored by ordinal.
 */
public enum SegmentationOperator {
    LESS_THAN, EQUAL, GREATER_THAN;

    public static final SegmentationOperator[] VALUES = values();

    public boolean matches(int count, int occurrences) {
        switch (this) {
            case LESS_THAN:
                return count < occurrences;
            case EQUAL:
                return count == occurrences;
            default:
                return count > occurrences;
        }
    }
}
