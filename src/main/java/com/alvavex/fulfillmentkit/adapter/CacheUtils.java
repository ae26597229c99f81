/*
 * Contains helpers for building comma-joined request values and for evicting cached OkHttp entries
 * whose URL matches a pattern.
 */
package com.alvavex.fulfillmentkit.adapter;

import android.util.Log;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Cache;

public class CacheUtils {

    /**
     * Each element is appended through its string form with no spaces, and a null element becomes
     * the text "null".
     */
    public static String join(Iterable<?> iterable) {
        if (!iterable.iterator().hasNext()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (Object object : iterable) {
            builder.append(object)
                    .append(',');
        }

        // The loop adds a trailing comma, which is removed here; for example, 3, 7, 9 builds
        // "3,7,9," and returns "3,7,9".
        return builder
                .deleteCharAt(builder.length() - 1)
                .toString();
    }

    public static void removeMatchingCacheUrls(Cache cache, String pattern) {
        try {
            Iterator<String> urls = cache.urls();
            while (urls.hasNext()) {
                String url = urls.next();
                // String.matches tests the whole URL against the regex, so a pattern for part of a
                // URL needs leading and trailing wildcards.
                if (url.matches(pattern)) {
                    // Removing through the cache's URL iterator evicts the matching entry from the
                    // cache itself.
                    urls.remove();
                }
            }
        } catch (IOException e) {
            // The error is logged with an empty tag and not rethrown, so callers cannot tell
            // whether any entries were removed.
            Log.e("", "Unable to remove data from cache", e);
        }
    }
}
