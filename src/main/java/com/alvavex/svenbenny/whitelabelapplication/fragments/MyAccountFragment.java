package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.applib.fragments.BaseWebFragment;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.pagesuite.umcdroid.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class MyAccountFragment extends BaseWebFragment {
  private static final String logTag = MyAccountFragment.class.getSimpleName();
  /**
   * Name of the private SharedPreferences file that holds the HAS_BEEN_SHOWN flag.
   */
  private static final String prefsName = MyAccountFragment.class.getSimpleName();

  private static final String HAS_BEEN_SHOWN = "has_been_shown";

  /**
   * (.+) needs at least one character after the prefix; a bare prefix fails matches() and the link
   * is not overridden.
   */
  private static final Pattern loginUrlPattern =
          Pattern.compile("^alvavex://myaccountview/login/(.+)$");
  private static final Pattern submitUrlPattern =
          Pattern.compile("^alvavex://myaccountview/submit/(.+)$");
  /**
   * Agent captured before the swap in loadContent; onPageFinished writes it back after each page
   * load.
   */
  private String originalUserAgent;
  /**
   * Kept across logins: it is only assigned when a promotion exists, so an earlier value stays in
   * place otherwise.
   */
  private String promotionMessage;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setActionBarTitle(R.string.myaccount_title);
    setHasOptionsMenu(true);

    View fragmentView = inflateLayout(R.layout.myaccount_fragment, container, false);

    webView = (WebView) fragmentView.findViewById(R.id.myaccount_webview);

    loadContent();

    return fragmentView;
  }

  @Override
  protected void loadContent() {
    super.loadContent();

    // Saved before the override so onPageFinished can restore the WebView's own agent once the
    // page has loaded.
    originalUserAgent = webView.getSettings().getUserAgentString();
    webView.getSettings().setUserAgentString(FulfillmentService.getInstance().getUserAgent());

    if (appConfig != null) {
      String myAccountViewUrl = appConfig.getMyAccountViewUrl();

      HashMap<String, String> params = new HashMap<String, String>();
      params.put("session_token", FulfillmentService.getInstance().getSessionToken());
      params.put("hardware_id", FulfillmentService.getInstance().getAppUuid());
      params.put("brand_id", getString(R.string.brand_id));
      if (hasPromotion()) {
        params.put("promo_code", appConfig.getPromotionCode());
      }

      // The flag is read here before it is written below, so initial_launch=1 is sent only on a
      // load that happens before the flag is stored, and only when the config enables it.
      if (appConfig.isMyAccountViewInitialLaunch() && !hasBeenShown(getActivity())) {
        params.put("initial_launch", "1");
      }

      webView.loadUrl(appendParams(myAccountViewUrl, params));

      // Stored only when appConfig is present, because the write sits inside the null check.
      getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
              .edit().putBoolean(HAS_BEEN_SHOWN, true).apply();
    }
  }

  @Override
  protected WebViewClient createWebViewClient() {
    return new MyAccountWebViewClient();
  }

  protected class MyAccountWebViewClient extends BaseWebViewClient {
    // Handles the alvavex://myaccountview/ callbacks sent by the account page
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean b;

      // Returning false leaves the URL to the WebView's default handling; true means the link was
      // handled here.
      if (url.startsWith("alvavex://myaccountview/submit/")) {
        if (appConfig == null) {
          b = false;
        } else {
          Matcher m = submitUrlPattern.matcher(url);
          if ( !m.matches()) {
            b = false;
          } else {
            // The code is sent to the account page together with the currently stored session
            // token, not a token taken from the link.
            String code = m.group(1);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("session_token",
                    FulfillmentService.getInstance().getSessionToken());
            params.put("hardware_id", FulfillmentService.getInstance().getAppUuid());
            params.put("brand_id", getString(R.string.brand_id));
            params.put("code", code);
            if (hasPromotion()) {
              params.put("promo_code", appConfig.getPromotionCode());
            }

            // The agent is set again because onPageFinished restored the original after the
            // previous load.
            webView.getSettings()
                    .setUserAgentString(FulfillmentService.getInstance().getUserAgent());

            String myAccountViewUrl = appConfig.getMyAccountViewUrl();

            webView.loadUrl(appendParams(myAccountViewUrl, params));

            b = true;
          }
        }
      } else if (url.startsWith("alvavex://myaccountview/login/")) {
        if (appConfig == null) {
          b = false;
        } else {
          Matcher m = loginUrlPattern.matcher(url);

          if ( !m.matches()) {
            b = false;
          } else {
            // Unlike submit, the token comes from the link itself; it is used for the reload and
            // then stored in the session.
            String sessionToken = m.group(1);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("session_token", sessionToken);
            params.put("hardware_id", FulfillmentService.getInstance().getAppUuid());
            params.put("brand_id", getString(R.string.brand_id));
            if (hasPromotion()) {
              params.put("promo_code", appConfig.getPromotionCode());
              promotionMessage = appConfig.getPromotionMessage();
            }

            webView.getSettings()
                    .setUserAgentString(FulfillmentService.getInstance().getUserAgent());

            String myAccountViewUrl = appConfig.getMyAccountViewUrl();

            webView.loadUrl(appendParams(myAccountViewUrl, params));

            sessionStore.getSession().setSessionToken(sessionToken);
            IssueManager.getInstance().refreshProducts();
            IssueManager.getInstance().setProgressiveDownloadEnabled(false);

            EventBus.getDefault().post(new SwitchFragmentEvent(getResources().getString(R.string.issues_title)));

            // The dialog appears only when a promotion message has been set and is non-empty; an
            // empty string shows nothing.
            if (promotionMessage != null && promotionMessage.length() > 0) {
              showPromotionDialog();
            }

            b = true;
          }
        }
      } else {
        // The logout branch sets no result itself. Control falls through to the close check and,
        // because a logout link does not start with the close prefix, on to the base client.
        if (url.startsWith("alvavex://myaccountview/logout")) {
          sessionStore.getSession().setSessionToken((String) null);

          // Products with type 0 and state 1 are reset to state 0; all other products keep their
          // state.
          for (ProductInfo productInfo : IssueManager.getInstance().getProducts()) {
            if (productInfo.getType() == 0) {
              if (productInfo.getState() == 1) {
                productInfo.setState(0);
              }
            }
          }

          IssueManager.getInstance().refreshProducts();
          IssueManager.getInstance().setProgressiveDownloadEnabled(false);

          webView.getSettings().setUserAgentString(FulfillmentService.getInstance().getUserAgent());

          EventBus.getDefault().post(new SwitchFragmentEvent(getResources().getString(R.string.issues_title)));
        }

        if (url.startsWith("alvavex://myaccountview/close")) {
          EventBus.getDefault().post(new SwitchFragmentEvent(getResources().getString(R.string.issues_title)));
          b = true;
        } else {
          b = super.shouldOverrideUrlLoading(view, url);
        }
      }

      return b;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      webView.getSettings().setUserAgentString(originalUserAgent);
    }
  }

  /**
   * Reads the flag written by loadContent; it stays false until the account page has been loaded
   * once with a config present.
   */
  public static boolean hasBeenShown(Context context) {
    return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getBoolean(HAS_BEEN_SHOWN, false);
  }

  private String appendParams(String url, Map<String, String> params) {
    String parameterizedUrl;

    if (params.isEmpty()) {
      parameterizedUrl = url;
    } else if (url == null) {
      parameterizedUrl = null;
    } else {
      String separator;
      if (url.contains("?") && ! url.endsWith("&")) {
        separator = "&";
      } else {
        separator = "?";
      }

      parameterizedUrl = separator;

      for (Map.Entry<String, String> entry : params.entrySet()) {
        // A separator is added only between entries, because the string already starts with one.
        if (!parameterizedUrl.endsWith("&") && !parameterizedUrl.endsWith("?")) {
          parameterizedUrl += "&";
        }

        parameterizedUrl += entry.getKey() + "=" +
                (entry.getValue() != null ? entry.getValue() : "");
      }

      parameterizedUrl = url + parameterizedUrl;
    }

    return parameterizedUrl;
  }

  private void showPromotionDialog() {
    AlertDialog.Builder builder;
    builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
    builder.setTitle(getResources().getString(R.string.brand_app_name));
    builder.setMessage(promotionMessage);
    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  // The promotion is only present when the config carries subscription_api.promotion
  private boolean hasPromotion() {
    boolean hasPromotion = false;

    // The config is serialized with Gson and parsed again as JSON, so the check runs on the key
    // names Gson produces; a parse failure is logged and treated as no promotion.
    Gson gson = new Gson();
    String jsonStringAppConfig = gson.toJson(appConfig);
    try {
      JSONObject jsonObject = new JSONObject(jsonStringAppConfig);
      if (jsonObject.has("subscription_api") &&
              jsonObject.getJSONObject("subscription_api").has("promotion")) {
        hasPromotion = true;
      }
    } catch (JSONException e) {
      Logger.error(logTag, e.getMessage());
    }

    return hasPromotion;
  }
}
