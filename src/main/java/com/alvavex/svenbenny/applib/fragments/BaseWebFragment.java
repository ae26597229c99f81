/*
 * Base for fragments that show web content. loadContent picks up the app config, enables
 * JavaScript and installs a WebViewClient from an overridable factory. The options menu is
 * inflated and kept for subclasses to use.
 */
package com.alvavex.svenbenny.applib.fragments;

import android.view.Menu;
import android.view.MenuInflater;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.pagesuite.umcdroid.R;

public class BaseWebFragment extends BaseFragment {

    protected WebView webView;
    protected AppConfig appConfig;
    protected Menu menu;
    protected final SessionStore sessionStore = new SessionStore();

    /**
     * Subclasses must assign webView before calling this; appConfig is null when no
     * FulfillmentService instance exists.
     */
    protected void loadContent() {
        FulfillmentService fulfillmentService = FulfillmentService.getInstance();
        appConfig = fulfillmentService != null ? fulfillmentService.getAppConfig() : null;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(createWebViewClient());
    }

    protected WebViewClient createWebViewClient() {
        return new BaseWebViewClient();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.web_menu, menu);
        this.menu = menu;
    }

    protected class BaseWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every URL itself instead of handing it to
            // another app.
            return false;
        }
    }

    /** The backend session that the web pages sign in and out of. */
    protected static class SessionStore {
        /**
         * Looks the instance up on each call instead of caching it, so callers always see whatever
         * instance is current.
         */
        public FulfillmentService getSession() {
            return FulfillmentService.getInstance();
        }
    }
}
