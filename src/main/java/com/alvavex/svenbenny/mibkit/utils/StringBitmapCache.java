/*
 * Shared in-memory cache of bitmaps keyed by String, used for thumbnails requested by url. It is
 * capped at one sixteenth of the VM's maximum heap in kilobytes and evicts least recently used
 * entries beyond that. For example, a 128 MB heap gives 131072 KB / 16 = 8192 KB.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class StringBitmapCache {
    private static final String TAG = StringBitmapCache.class.getSimpleName();

    private static StringBitmapCache instance = null;

    private LruCache<String, Bitmap> cache;

    /**
     * The shared instance is created on the first call and reused afterwards.
     */
    public static StringBitmapCache getInstance() {
        if (instance == null)
            instance = new StringBitmapCache();
        return instance;
    }

    public StringBitmapCache() {
        // Get the Max available memory
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/16th of the available memory for this memory cache.
        int cacheSize = maxMemory / 16;

        cache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(final String key , final Bitmap bitmap) {
                // Get the Size in KiloBytes
                return entrySize(key, bitmap);
            }

            // Integer division truncates, so a bitmap under 1024 bytes counts as 0 KB toward the
            // cap.
            protected int entrySize(final String key , final Bitmap bitmap) {
                // Get the Size in KiloBytes
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public Bitmap get(final String key) {
        return cache.get(key);
    }

    /**
     * An existing entry is never replaced: a second bitmap for the same key is dropped, and the
     * lookup marks the old entry as recently used.
     */
    public void put(final String key , final Bitmap bitmap) {
        if (this.get(key) == null) {
            cache.put(key , bitmap);
        }
    }

}
