package com.calravik.retail.android.internal.util;

import android.location.Location;

public final class GeoUtils {

    private GeoUtils() {
    }

    /** Distance in metres between two points given in degrees. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }
}
