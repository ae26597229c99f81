// Stand-in for PanoramaGL's PLManager (com.panoramagl), a panorama renderer that no registry serves.
// It renders nothing: its content view is the inflated layout, and it keeps the panorama and the sensor state.
package com.panoramagl;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public class PLManager {

    private final Activity activity;
    private View contentView;
    private PLCubicPanorama panorama;
    private boolean sensorialRotationRunning;

    public PLManager(Activity activity) {
        this.activity = activity;
    }

    public void setContentView(int layoutResId) {
        contentView = activity.getLayoutInflater().inflate(layoutResId, null);
    }

    public View getContentView() {
        return contentView;
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void setPanorama(PLCubicPanorama panorama) {
        this.panorama = panorama;
    }

    public boolean startSensorialRotation() {
        sensorialRotationRunning = true;
        return true;
    }

    public boolean stopSensorialRotation() {
        sensorialRotationRunning = false;
        return true;
    }

    public boolean isSensorialRotationRunning() {
        return sensorialRotationRunning;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return panorama != null;
    }
}
