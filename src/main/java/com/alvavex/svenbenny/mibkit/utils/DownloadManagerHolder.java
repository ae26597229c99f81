/*
 * Lazily builds one process-wide download manager and hands it out through getInstance. Its HTTP
 * client adds a caller-given user agent to every request, its thread pool is sized to one thread,
 * and it logs through the app logger. The first getInstance call fixes both the user agent and the
 * context; later calls return the same holder and ignore their arguments.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadManager;
import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.OkHttpDownloader;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManagerHolder {
    private DownloadManager downloadManager;

    // static instance
    private static DownloadManagerHolder instance = null;

    // singleton: constructor is closed
    private DownloadManagerHolder(final String userAgent, Context context) {

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Each outgoing request is rebuilt with an added User-agent header before
                        // the chain continues, so every download made by this manager carries the
                        // same agent string.
                        Request newRequest = chain.request().newBuilder()
                                .addHeader("User-agent", userAgent)
                                .build();
                        return chain.proceed(newRequest);
                    }
                })
                .build();

        // initialize the download manager only once
        downloadManager = new DownloadManager.Builder().context(context)
                .downloader(OkHttpDownloader.create(client)).threadPoolSize(1)
                .logger(new com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.Logger() {
                    @Override
                    public void log(String s) {
                        // Library log lines go to the app logger under the fixed tag TAG.
                        Logger.info("TAG", s);
                    }
                }).build();
    }

    public static DownloadManagerHolder getInstance(String userAgent, Context context) {
        if (instance == null) {
            instance = new DownloadManagerHolder(userAgent, context);
        }

        return instance;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
}
