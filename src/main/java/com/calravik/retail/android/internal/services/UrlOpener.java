/*
 * A one-method interface for opening a Uri, which ViewIntents implements with a view intent.
 */
package com.calravik.retail.android.internal.services;

import android.net.Uri;

public interface UrlOpener {
    void openUri(Uri uri);
}
