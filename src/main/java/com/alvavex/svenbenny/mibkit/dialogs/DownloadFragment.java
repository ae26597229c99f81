/*
 * Placeholder page for a vertical that is still downloading, showing its title and a horizontal
 * progress bar built in code. Progress arrives through the download listener methods, which store
 * the latest counts in fields. The bar is updated from those fields on the view's thread, so
 * counts received before the view exists appear once it is created. The arguments bundle carries
 * the download details and is updated when the priority changes.
 */
package com.alvavex.svenbenny.mibkit.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.events.VerticalDownloadedEvent;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

import de.greenrobot.event.EventBus;

/**
 * Placeholder page of a vertical that is still downloading: shows its title and the download's progress,
 * and posts a {@link VerticalDownloadedEvent} once the vertical is complete, so the pager swaps it for the
 * vertical.
 */
public class DownloadFragment extends Fragment implements MIBDownloadService.DownloadListener {
    private ProgressBar progressBar;
    /**
     * Latest counts from onProgress; total stays 0 until a known size is reported, which keeps the
     * bar indeterminate.
     */
    private long completed = 0;
    private long total = 0;

    public static DownloadFragment newInstance(String title, String directory, boolean locked, int position,
                                               String sourceUrl, String downloadId, String downloadKey, int priority,
                                               int max) {
        DownloadFragment fragment = new DownloadFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("directory", directory);
        args.putBoolean("locked", locked);
        args.putInt("pos", position);
        args.putString("sourceUrl", sourceUrl);
        args.putString("downloadId", downloadId);
        args.putString("downloadKey", downloadKey);
        args.putInt("priority", priority);
        args.putInt("max", max);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        TextView title = new TextView(getActivity());
        title.setText(getArguments().getString("title"));
        view.addView(title);
        progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(total == 0);
        view.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Applies progress that arrived before this view was created, for example after the page
        // was recreated.
        showProgress();
        return view;
    }

    private void showProgress() {
        if (progressBar != null && total > 0) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            // Multiplying before dividing keeps the percentage right in integer math: 512 of 2048
            // bytes gives 51200 / 2048 = 25.
            progressBar.setProgress((int) (completed * 100 / total));
        }
    }

    @Override
    public void onStart(String id) {
    }

    @Override
    public void onPriorityChanged(String id, int priority) {
        // Writing into the arguments keeps the new priority if the fragment is later recreated
        // from them.
        getArguments().putInt("priority", priority);
    }

    @Override
    public void onProgress(String id, long completed, long total) {
        this.completed = completed;
        this.total = total;
        if (progressBar != null) {
            // post moves the bar update onto the thread that owns the view.
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    showProgress();
                }
            });
        }
        // A total of 0, meaning the size is not yet known, never counts as complete.
        if (total > 0 && completed >= total) {
            EventBus.getDefault().post(new VerticalDownloadedEvent());
        }
    }
}
