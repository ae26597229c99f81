/*
 * Toggles fullscreen by adding status-bar hiding and low-profile flags to the anchor view's base
 * flags and setting the window's fullscreen flag. It also tracks whether the system UI is
 * currently shown.
 */
package com.alvavex.svenbenny.applib.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/** Shows and hides the system UI (status and navigation bars) of an activity. */
public class SystemUiHider {

    private final Activity activity;
    private final View anchorView;
    private final int flags;
    private boolean visible = true;

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        // Each call makes a new hider, and setup must be called on it for isVisible to follow
        // changes made by the system, such as the user revealing the bars.
        return new SystemUiHider(activity, anchorView, flags);
    }

    private SystemUiHider(Activity activity, View anchorView, int flags) {
        this.activity = activity;
        this.anchorView = anchorView;
        this.flags = flags;
    }

    public void setup() {
        anchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int vis) {
                // Only the fullscreen bit decides visibility; any other flags in vis are ignored.
                visible = (vis & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
            }
        });
    }

    public boolean isVisible() {
        return visible;
    }

    public void hide() {
        // Example: with base flags of SYSTEM_UI_FLAG_LAYOUT_STABLE, the view gets that flag plus
        // fullscreen and low profile, and show later sets just SYSTEM_UI_FLAG_LAYOUT_STABLE again.
        anchorView.setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Set at once instead of waiting for the visibility listener to report the change.
        visible = false;
    }

    public void show() {
        anchorView.setSystemUiVisibility(flags);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        visible = true;
    }
}
