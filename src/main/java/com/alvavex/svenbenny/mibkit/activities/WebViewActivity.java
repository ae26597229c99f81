package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web link or a local HTML page of an issue in a full screen web view.
 */
public class WebViewActivity extends Activity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_ALLOW_EXTERNAL_BROWSER = "allowExternalBrowser";
    public static final String EXTRA_SHARE = "share";
    public static final String EXTRA_HTML = "html";
    public static final String EXTRA_ZOOM = "zoom";

    private WebView webView;

    /**
     * @param url                  the link to show
     * @param allowExternalBrowser whether links leaving the page may open in the browser
     * @param share                whether the page is shown for sharing
     */
    public static Bundle createExtras(String url, boolean allowExternalBrowser, boolean share) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_URL, url);
        extras.putBoolean(EXTRA_ALLOW_EXTERNAL_BROWSER, allowExternalBrowser);
        extras.putBoolean(EXTRA_SHARE, share);
        return extras;
    }

    /**
     * @param url                  the local HTML page to show
     * @param allowExternalBrowser whether links leaving the page may open in the browser
     * @param share                whether the page is shown for sharing
     * @param zoom                 whether the page may be zoomed
     */
    public static Bundle createHtmlExtras(String url, boolean allowExternalBrowser, boolean share, boolean zoom) {
        Bundle extras = createExtras(url, allowExternalBrowser, share);
        extras.putBoolean(EXTRA_HTML, true);
        extras.putBoolean(EXTRA_ZOOM, zoom);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(extras.getBoolean(EXTRA_ZOOM));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (extras.getBoolean(EXTRA_ALLOW_EXTERNAL_BROWSER)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        String url = extras.getString(EXTRA_URL);
        if (extras.getBoolean(EXTRA_HTML) && Uri.parse(url).getScheme() == null) {
            url = "file://" + url;
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
