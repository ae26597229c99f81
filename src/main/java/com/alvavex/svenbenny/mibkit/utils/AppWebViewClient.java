/*
 * Intercepts every navigation in a WebView and routes it by URL scheme. Custom schemes become
 * event objects posted on the default EventBus, while openwindow and mailto start outside
 * activities. A login-callback URL stores a session token in LoginPreferences, and any other URL
 * loads in the same view. In search mode each such URL is also saved to the "search_file"
 * preferences. After each page finishes, a JavaScript function in the page is called.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;

import de.greenrobot.event.EventBus;

public class AppWebViewClient extends WebViewClient {

    private final Context context;

    /**
     * Only the value 1 turns on recording of loaded URLs; any other value leaves navigation
     * unrecorded.
     */
    private int searchMode = 0;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private LoginPreferences session;

    public AppWebViewClient(Context ctx, int searchStatus) {
        this.context = ctx;
        prefs = this.context.getSharedPreferences("search_file", 0);
        prefsEditor = prefs.edit();
        session = new LoginPreferences(this.context);

        searchMode = searchStatus;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Branches are tried in order and the first match wins. Every branch returns true, so the
        // WebView never loads a URL by itself; pages load only through the explicit view.loadUrl
        // calls.
        Uri uri = Uri.parse(url);

        // startsWith accepts any scheme beginning with "openwindow". The text from the first
        // "http" in the URL onward is opened in an outside viewer.
        if (uri.getScheme() != null && uri.getScheme().startsWith("openwindow")) {

            String emailTo = url.substring(url.indexOf("http"));
            final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(emailTo));

            // NEW_TASK is needed because the context may not be an Activity.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewIntent);
        } else if ((uri.getScheme() != null) && (uri.getScheme().equalsIgnoreCase("popup"))) {
            String[] segments = uri.getSchemeSpecificPart().substring(2).split("/");
            PopupEvent answer = new PopupEvent();
            answer.mPopup = segments[0];

            if (segments.length > 1) {
                if (segments[1] != null)
                    answer.mAction = segments[1];
            }
            EventBus.getDefault().post(answer);
        } else if ((uri.getScheme() != null) && (uri.getScheme().equalsIgnoreCase("media"))) {
            String[] segments = uri.getSchemeSpecificPart().substring(2).split("/");
            MediaEvent answer = new MediaEvent();
            answer.mMediaId = segments[0];

            if (segments.length > 1) {
                if (segments[1] != null)
                    answer.mAction = segments[1];
            }

            EventBus.getDefault().post(answer);
        } else if ((uri.getScheme() != null) && (uri.getScheme().equalsIgnoreCase("internal"))) {
            InternalLinkEvent answer = new InternalLinkEvent();
            // The destination is everything after "//", slashes included.
            answer.mDestination = uri.getSchemeSpecificPart().substring(2);

            EventBus.getDefault().post(answer);
        } else if ((uri.getScheme() != null) && (uri.getScheme().equalsIgnoreCase("jump"))) {
            String string = uri.toString();
            String token = uri.toString().substring(string.indexOf("/") + 1, string.length());
            JumpEvent answer = new JumpEvent();
            answer.mPath = token;

            EventBus.getDefault().post(answer);
        } else if ((uri.getScheme() != null) && (uri.getScheme().equalsIgnoreCase("trigger"))) {
            TriggerEvent answer = new TriggerEvent();
            answer.mTriggerId = uri.getSchemeSpecificPart().substring(2);

            EventBus.getDefault().post(answer);
        } else if ((uri.getScheme() != null) && (uri.getScheme().equalsIgnoreCase("mailto"))) {
            Uri ui = uri;
            // A double-slash mailto form is rewritten to the plain "mailto:rest" form before it is
            // handed to the chooser.
            if ( uri.getSchemeSpecificPart().startsWith("//") ) {
                ui = Uri.parse(uri.getScheme()+":"+uri.getSchemeSpecificPart().substring(2));
            }
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(ui);
            final Intent viewIntent = Intent.createChooser(emailIntent, "Send mail...");
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewIntent);
        } else if (url.startsWith("alvavex://initialpage/login/")) {
            // Takes the text after the first "?", or the whole URL when there is none.
            // "session_token=abc" splits into key "session_token" and value "abc". The token is
            // stored and exitLogin set only when the key matches exactly and the value is not
            // empty.
            String param = url.substring(url.indexOf("?") + 1);
            if (param.contains("session_token")) {
                if (param != null && param.length() > 0) {
                    String key = param.substring(0, param.indexOf('='));
                    String value = param.substring(param.indexOf('=') + 1);
                    if (key != null && key.length() > 0 && key.equals("session_token") && value != null && value.length() > 0) {
                        session.setSessionTokenKey(key);
                        session.setSessionToken(value);
                        session.setExitLogin(true);
                    }
                }
            } else {
                session.setExitLogin(true);
            }
        } else if (searchMode == 1) {

            // commit writes the preference synchronously before the page is loaded.
            prefsEditor.putString("searched_data", url);
            prefsEditor.commit();

            view.loadUrl(url);
        } else {
            // URLs containing this marker set the revoke flag and post the plain string
            // "revokeIssues" on the bus before loading.
            if (url.contains("contact_brand_admin")) {
                session.setRevokeIssues(true);
                EventBus.getDefault().post("revokeIssues");
            }
            view.loadUrl(url);
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
            // Runs after every finished page, including pages this client loaded itself.
            view.loadUrl("javascript:onViewEnteredSafeZone(true)");
        super.onPageFinished(view, url);
    }
}
