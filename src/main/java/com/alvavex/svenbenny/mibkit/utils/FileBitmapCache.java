/*
 * Shared in-memory cache of bitmaps keyed by File, capped at one sixteenth of the VM's maximum
 * heap measured in kilobytes. Least recently used entries are evicted once the summed entry sizes
 * pass that cap. For example, a 256 MB heap gives 262144 KB / 16 = 16384 KB.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.io.File;

public class FileBitmapCache {
    private static final String TAG = FileBitmapCache.class.getSimpleName();

    private static FileBitmapCache instance = null;

    private LruCache<File, Bitmap> cache;

    /**
     * The shared instance is created on the first call and reused afterwards.
     */
    public static FileBitmapCache getInstance() {
        if (instance == null)
            instance = new FileBitmapCache();
        return instance;
    }

    public FileBitmapCache() {
        // Get the Max available memory
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/16th of the available memory for this memory cache.
        int cacheSize = maxMemory / 16;

        cache = new LruCache<File, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(final File key , final Bitmap bitmap) {
                // Get the Size in KiloBytes
                return entrySize(key, bitmap);
            }

            // Integer division truncates, so a bitmap under 1024 bytes counts as 0 KB toward the
            // cap.
            protected int entrySize(final File key , final Bitmap bitmap) {
                // Get the Size in KiloBytes
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public Bitmap get(final File key) {
        return cache.get(key);
    }

    /**
     * An existing entry is never replaced: a second bitmap for the same file is dropped, and the
     * lookup marks the old entry as recently used.
     */
    public void put(final File key , final Bitmap bitmap) {
        if (this.get(key) == null) {
            cache.put(key , bitmap);
        }
    }

}
