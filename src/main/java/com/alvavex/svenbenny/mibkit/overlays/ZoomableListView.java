package com.alvavex.svenbenny.mibkit.overlays;

import android.content.Context;
import android.widget.ListView;

/**
 * A list that takes its own touches (zoom and scroll), so pagers leave taps on it alone.
 */
public class ZoomableListView extends ListView {

    public ZoomableListView(Context context) {
        super(context);
    }
}
