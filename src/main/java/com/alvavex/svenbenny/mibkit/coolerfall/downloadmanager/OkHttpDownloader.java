/*
 * Wraps an OkHttpClient so the download manager can issue a plain GET for a URL and get the
 * response back.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Hands the HTTP requests of the download manager to OkHttp.
 */
public final class OkHttpDownloader {
    private final OkHttpClient client;

    private OkHttpDownloader(OkHttpClient client) {
        this.client = client;
    }

    public static OkHttpDownloader create(OkHttpClient client) {
        return new OkHttpDownloader(client);
    }

    Response start(String url) throws IOException {
        // execute blocks the calling pool thread until the response headers arrive; the caller
        // owns the response and must close it.
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }
}
