/*
 * Holds one position fix, with all three values stored as given and no range checks. The accuracy
 * is a float, while latitude and longitude are doubles.
 */
package com.calravik.retail.android.internal.model;

/**
 * A position with its accuracy in metres.
 */
public final class GeoPoint {
    private final double latitude;
    private final double longitude;
    private final float accuracy;

    public GeoPoint(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }
}
