package com.calravik.retail.android.internal.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a notification's landing page, or its in-app action, as a link with the app that views it.
 */
public final class ViewIntents implements UrlOpener, DeepLinkHandler {
    private final Context context;

    public ViewIntents(Context context) {
        this.context = context;
    }

    @Override
    public void openUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void handle(String action) {
        openUri(Uri.parse(action));
    }
}
