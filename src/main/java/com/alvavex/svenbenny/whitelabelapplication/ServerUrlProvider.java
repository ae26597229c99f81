/*
 * Chooses the server base URL from the debug_use_beta_server string resource. The values 0, 1, 2
 * and 5 each select a host; any other value keeps the initial default, which is the same host that
 * 5 selects.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;

import com.pagesuite.umcdroid.R;

public class ServerUrlProvider {
    private Context context;

    public ServerUrlProvider (Context appContext) {
        this.context = appContext;
    }

    public String getBaseUrl() {
        String baseUrl = "https://staging-publish.app-server.example/";
        // The resource is re-read in each branch. Every returned URL ends with a slash, so callers
        // append paths such as initial_page directly.
        if (context.getResources().getString(R.string.debug_use_beta_server).equals("0")) {
            baseUrl = "https://publish.app-server.example/";
        } else if (context.getResources().getString(R.string.debug_use_beta_server).equals("1")) {
            baseUrl = "https://beta-publish.app-server.example/";
        } else if (context.getResources().getString(R.string.debug_use_beta_server).equals("2")) {
            baseUrl = "https://alpha-publish.app-server.example/";
        } else if (context.getResources().getString(R.string.debug_use_beta_server).equals("5")) {
            baseUrl = "https://staging-publish.app-server.example/";
        }

        return baseUrl;
    }
}
