package com.alvavex.svenbenny.whitelabelapplication;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

/**
 * Android's own Filter, as on a device: it filters on its worker thread and publishes the results on the
 * thread that made the filter (Robolectric's ShadowFilter runs both in whichever thread calls filter()).
 */
@Implements(Filter.class)
public class DeviceFilter {
}
