/*
 * Shows the initial login page as a full-screen, non-cancelable dialog that hosts a WebView. show
 * stores the Activity, builds the page URL from ServerUrlProvider's base plus initial_page with
 * brand_id and hardware_id query parameters, wires the WebView clients and loads the page. When a
 * page finishes and LoginPreferences reports an exit-login, the dialog closes. Under the right
 * flags and with no session token, every locally stored issue is then removed. Load errors bring
 * up a retry alert. One shared instance holds all this state, so each show call replaces the
 * previous Activity, dialog, WebView and URL.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.AppWebViewClient;
import com.pagesuite.umcdroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginDialogManager {
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private volatile static LoginDialogManager instance;
    private boolean isSingleIssueApp = false;

    private Activity activity;
    private Dialog dialog;
    private LoginPreferences deviceInfo;
    private ServerUrlProvider serverUrlProvider;

    private WebView webView;
    private String url;
    private AlertDialog alertDialog;

    public static LoginDialogManager getInstance() {
        if (instance == null) {
            synchronized (LoginDialogManager.class) {
                if (instance == null) {
                    instance = new LoginDialogManager();
                }
            }
        }
        return instance;
    }

    public void show(Activity activity) {
        this.activity = activity;

        dialog = new Dialog(this.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.login_dialog);
        // True when either store-specific single-issue flag is set; it blocks issue removal on
        // exit-login.
        isSingleIssueApp = this.activity.getResources().getBoolean(R.bool.is_single_issue_app_google) ||this.activity.getResources().getBoolean(R.bool.is_single_issue_app_amazon);

        deviceInfo = new LoginPreferences(this.activity);
        serverUrlProvider = new ServerUrlProvider(this.activity);
        // Query parameters for the page request. The resulting url is also what the retry button
        // reloads and what the full-screen handler opens externally.
        Map extraParams = new HashMap();
        extraParams.put("brand_id", this.activity.getResources().getString(R.string.brand_id));
        extraParams.put("hardware_id", deviceInfo.getDeviceId());
        url = MibUtils.appendQueryParams(serverUrlProvider.getBaseUrl() + "initial_page", extraParams);
        webView = (WebView) dialog.findViewById(R.id.login_dialog_webview);
        webView.setBackgroundColor(this.activity.getResources().getColor(R.color.brand_background_color));
        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.login_dialog_loading_progress);

        webView.setWebViewClient(new AppWebViewClient(this.activity, 0) {
            // pageState records the last event seen: 1 after onPageStarted, 2 after a link is
            // intercepted.
            private final int startedState = 1;
            private final int overrideState = 2;
            private int pageState;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageState = startedState;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                pageState = overrideState;
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                // The spinner is hidden only when a page start, not an intercepted link, was the
                // last event before finishing.
                if (pageState == startedState) {
                    progressBar.setVisibility(View.GONE);
                }

                // log out from app reader if true
                if(deviceInfo.isExitLogin()) {
                    // reset logout value
                    deviceInfo.setExitLogin(false);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // Issue removal requires a multi-issue app with the initial page enabled, a
                    // missing or empty session token and the revoke flag set. The revoke flag is
                    // cleared before any issue is removed, so this runs once per request.
                    if(!isSingleIssueApp && activity.getResources().getBoolean(R.bool.app_enable_initial_page)) {
                        // remove the local issues when there is no session token
                        if ((deviceInfo.getSessionToken() == null || deviceInfo.getSessionToken().length() <= 0) && deviceInfo.isRevokeIssues()) {
                            deviceInfo.setRevokeIssues(false);
                            // Loops over a new ArrayList built from loadIssues, so removeIssue
                            // runs against a separate list from the one being iterated.
                            List<ProductInfo> localIssues = new ArrayList<>(IssueManager.getInstance().loadIssues());
                            boolean bLocalIssuesAreNotEmpty = localIssues != null && localIssues.size() > 0;
                            if(bLocalIssuesAreNotEmpty) {
                                for (ProductInfo issue : localIssues) {
                                    IssueManager.getInstance().removeIssue(issue);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Blanks the failed page, then shows a modal alert whose button reloads the stored
                // initial page URL. Each error builds a new alert and replaces the field that the
                // dismiss methods close.
                webView.loadUrl("about:blank");
                alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle(LoginDialogManager.this.activity.getResources().getString(R.string.no_internet_dialog_error_title));
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setMessage(LoginDialogManager.this.activity.getResources().getString(R.string.no_internet_dialog_error_message));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LoginDialogManager.this.activity.getResources().getString(R.string.no_internet_dialog_error_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        webView.loadUrl(LoginDialogManager.this.url);
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
                super.onShowCustomView(view, callback);

                // launch native browser
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // url here is the manager's field, so entering full-screen video opens the initial
                // page URL in an external browser, not the custom view's content.
                activity.startActivity(browserIntent);
            }
        });

        WebSettings settings = webView.getSettings();

        //Allows zooming out of the web page on startup
        if (activity.getResources().getBoolean(R.bool.override_zoom_in_web_activity)) {
            // The page starts at 100% scale with a wide viewport fitted to the screen, so it opens
            // zoomed out.
            webView.setInitialScale(100);
            settings.setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
        }

        // JavaScript and DOM storage are on for the page; zoom works by gesture, with the
        // on-screen controls hidden.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);

        webView.loadUrl(url);
        dialog.show();
    }

    /**
     * Same steps as closeDialogs. It can be called before show has run, because both fields are
     * null-checked.
     */
    public void dismissDialogs() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    public void closeDialogs() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }
}
