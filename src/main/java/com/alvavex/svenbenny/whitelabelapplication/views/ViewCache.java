/*
 * Finds child views by id and remembers them in a SparseArray kept in the parent's tag, so that
 * tag can't serve other uses; an id not found is searched again on each call.
 */
package com.alvavex.svenbenny.whitelabelapplication.views;

import android.util.SparseArray;
import android.view.View;

public class ViewCache {
    public static <T extends View> T findCachedView(final View parent, final int id) {
        SparseArray<View> cachedViews = (SparseArray<View>) parent.getTag();
        if (cachedViews == null) {
            cachedViews = new SparseArray<>();
            parent.setTag(cachedViews);
        }
        View target = cachedViews.get(id);
        if (target == null) {
            target = parent.findViewById(id);
            cachedViews.put(id, target);
        }
        return (T) target;
    }
}
