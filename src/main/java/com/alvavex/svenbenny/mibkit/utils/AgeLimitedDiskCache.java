/*
 * Wraps the Universal Image Loader LRU disk cache so that reads expire old entries. Each get
 * fetches the file from the parent, then deletes it if it is older than the configured age, but
 * only while a network is connected or connecting, so stale files survive offline.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;

public class AgeLimitedDiskCache extends com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache {

    private static final String TAG = AgeLimitedDiskCache.class.getSimpleName();

    private final long maxAgeMillis;
    private final Context context;

    public AgeLimitedDiskCache(Context context, File cacheDir, int maxCacheSize, long maxAgeMillis) throws IOException {
        this(context, cacheDir, com.nostra13.universalimageloader.core.DefaultConfigurationFactory.createFileNameGenerator(), maxCacheSize, maxAgeMillis);
    }

    public AgeLimitedDiskCache(Context context, File cacheDir,
            com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator fileNameGenerator, int maxCacheSize, long maxAgeMillis)
            throws IOException {
        super(cacheDir, fileNameGenerator, maxCacheSize);
        this.maxAgeMillis = maxAgeMillis;
        // Keeps the application context rather than the caller's, which is used only to reach the
        // connectivity service.
        this.context = context.getApplicationContext();
    }

    @Override
    public File get(String key) {
        File result = super.get(key);
        // Offline, the age check is skipped and old files are kept.
        if (result != null && result.exists() && isNetworkAvailable()) {
            long currentTime = System.currentTimeMillis();
            long modifiedTime = result.lastModified();
            // With maxAgeMillis 60000, a file last modified 90000 ms ago is deleted, while one
            // exactly 60000 ms old is not.
            if (currentTime - modifiedTime > maxAgeMillis) {
                boolean success = result.delete();
                if (!success) {
                    Logger.info(TAG, "Unable to delete old cache file: " + result.toString());
                }
            }
        }
        return result;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
