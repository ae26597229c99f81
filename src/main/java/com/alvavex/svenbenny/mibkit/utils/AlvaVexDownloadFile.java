/*
 * Screenless activity that downloads a file from a URL to a local path in the background and, on
 * success, opens it in the PDF viewer. Callers build the extras with createDownloadExtras.
 * onCreate reads both values back, runs the copy in an AsyncTask and finishes once it ends,
 * whether or not the download worked.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.alvavex.svenbenny.mibkit.activities.AlvaVexPdfViewerActivity;
import com.pagesuite.umcdroid.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Downloads a shared PDF to a local path, then opens it in the PDF viewer.
 */
public class AlvaVexDownloadFile extends Activity {
    private static final String TAG = "AlvaVexDownloadFile";
    private static final String EXTRA_LOCAL_PATH = "localPath";
    private static final String EXTRA_URL = "url";

    public static Bundle createDownloadExtras(String localPath, String url) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_LOCAL_PATH, localPath);
        extras.putString(EXTRA_URL, url);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String localPath = getIntent().getStringExtra(EXTRA_LOCAL_PATH);
        final String url = getIntent().getStringExtra(EXTRA_URL);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Commons IO creates any missing parent folders and overwrites an existing
                    // file; a malformed URL is also an IOException and lands in the catch.
                    FileUtils.copyURLToFile(new URL(url), new File(localPath));
                    return true;
                } catch (IOException e) {
                    Logger.error(TAG, "download of " + url + " failed", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean downloaded) {
                if (downloaded) {
                    Intent viewerIntent = new Intent(AlvaVexDownloadFile.this, AlvaVexPdfViewerActivity.class);
                    // A null title leaves the viewer's default title in place.
                    viewerIntent.putExtras(AlvaVexPdfViewerActivity.createViewerExtras(localPath, null));
                    startActivity(viewerIntent);
                }
                // Runs on the main thread after the copy in both cases, so this activity never
                // stays on screen.
                finish();
            }
        }.execute();
    }

    /**
     * Whether the library lists issues by their catalogue position instead of their release date.
     */
    public static boolean a(Context context) {
        // Read from resources on each call; nothing is cached.
        return context.getResources().getBoolean(R.bool.library_sort_by_position);
    }
}
