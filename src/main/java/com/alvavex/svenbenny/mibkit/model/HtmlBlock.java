/*
 * Shows a slide area in a WebView and is parcelled with its uri, two layout flags and two modes.
 * createView configures the WebView and picks what to load. With load mode 1 it loads a stored
 * search url or the uri with session-token query parameters. Otherwise it loads a local pdf
 * through the bundled pdf.js viewer, or the uri itself, and it can wrap the WebView in a centred
 * RelativeLayout sized from the display. A GestureDetector posts LongPressEvent on long press and
 * consumes double taps. notifyZoneChanged, pause and resume act on the WebView from the latest
 * createView call and do nothing before it.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.utils.AppWebViewClient;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class HtmlBlock extends AbstractBlockItem {
	/**
	 * 1 makes the WebView transparent; any other value keeps its default background.
	 */
	private int backgroundMode = 0;
	/**
	 * Passed to AppWebViewClient too; 1 selects the search-url or session-token loading path in
	 * createView.
	 */
	private int loadMode = 0;
	private GestureDetector gestureDetector;
	/**
	 * false tells parent views not to intercept the WebView's touches; true lets them.
	 */
	private boolean interceptTouch = false;
	/**
	 * Null until createView runs, and replaced on every later call.
	 */
	private WebView webView = null;
	private LoginPreferences searchHistory;
	private SharedPreferences searchPrefs;
	private String searchedData = null;

	private boolean wideViewport = false, centeredLayout = false;

	public HtmlBlock() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only uri, the two flags and the two modes are parcelled. The WebView, gesture detector
		// and prefs are rebuilt by createView, and interceptTouch returns to false.
		out.writeParcelable(this.uri, flags);
		out.writeByte((byte) (wideViewport ? 1 : 0));
		out.writeByte((byte) (centeredLayout ? 1 : 0));
		out.writeInt(backgroundMode);
		out.writeInt(loadMode);
	}

	public static final Parcelable.Creator<HtmlBlock> CREATOR = new Parcelable.Creator<HtmlBlock>() {
		@Override
		public HtmlBlock createFromParcel(Parcel in) {
			return new HtmlBlock(in);
		}

		@Override
		public HtmlBlock[] newArray(int size) {
			return new HtmlBlock[size];
		}
	};

	private HtmlBlock(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		this.uri = in.readParcelable(Uri.class.getClassLoader());
		this.wideViewport = in.readByte() > 0;
		this.centeredLayout = in.readByte() > 0;
		this.backgroundMode = in.readInt();
		this.loadMode = in.readInt();
	}

	public void setWideViewport(boolean wide) {
		this.wideViewport = wide;
	}

	public boolean isCentered() {
		return this.centeredLayout;
	}

	public void setCentered(boolean center) {
		this.centeredLayout = center;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public View createView(Context context) {
		this.webView = new WebView(context);
		// Starts as the plain uri and only changes when session-token parameters are appended
		// below.
		String magRecUrl = this.uri.toString();
		this.searchPrefs = context.getSharedPreferences("search_file", Context.MODE_PRIVATE);
		this.searchHistory = new LoginPreferences(context);

		// A stored "searched_data" url in the "search_file" prefs takes priority under load mode
		// 1.
		if (this.searchPrefs.contains("searched_data")) {
			this.searchedData = this.searchPrefs.getString("searched_data", null);
		}
		WebSettings webViewSettings = this.webView.getSettings();
		webViewSettings.setAllowFileAccess(true);
		webViewSettings.setJavaScriptEnabled(true);

		webViewSettings.setBuiltInZoomControls(true);
		webViewSettings.setSupportZoom(false);
		webViewSettings.setPluginState(WebSettings.PluginState.ON);
		webViewSettings.setDomStorageEnabled(true);
		// Local pdf files are shown through the bundled pdf.js viewer
		if (uri.toString().substring(uri.toString().lastIndexOf(".") + 1).equals("pdf") && !uri.getScheme().equals("http") && !uri.getScheme().equals("https")
				&& !uri.getScheme().equals("www")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				webViewSettings.setAllowFileAccessFromFileURLs(true);
				webViewSettings.setAllowUniversalAccessFromFileURLs(true);
			}
			// Pages can call the bridge's getAction as AndroidPDF.getAction, for example with
			// "singletap".
			this.webView.addJavascriptInterface(new JavascriptBridge(context), "AndroidPDF");
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			webViewSettings.setAllowUniversalAccessFromFileURLs(true);
		}
		this.webView.setWebChromeClient(new WebChromeClient());
		this.webView.setWebViewClient(new AppWebViewClient(context, loadMode));
		// For mode 1, API 16 and later clear the background drawable, while older versions switch
		// the view to a software layer.
		if (this.backgroundMode == 1) {
			this.webView.setBackgroundColor(Color.TRANSPARENT);
			if (Build.VERSION.SDK_INT >= 16) {
				this.webView.setBackground(null);
			} else {
				this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			this.webView.setBackgroundResource(0);
		}
		this.gestureDetector = new GestureDetector(context, new GestureListener());
		this.webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// If the detector consumes the event, as it does for a double tap, the WebView
				// never gets it. Otherwise, with interceptTouch the WebView still handles the
				// event but false is returned and parents may intercept. Without it, parents are
				// told not to intercept and the WebView's own result is returned.
				boolean retValue = true;
				if (!HtmlBlock.this.gestureDetector.onTouchEvent(event)) {
					if (HtmlBlock.this.interceptTouch) {
						HtmlBlock.this.webView.requestDisallowInterceptTouchEvent(false);
						v.onTouchEvent(event);
						retValue = false;
					} else {
						HtmlBlock.this.webView.requestDisallowInterceptTouchEvent(true);
						retValue = v.onTouchEvent(event);
					}
				}
				return retValue;
			}
		});

		if (wideViewport) {
			webViewSettings.setUseWideViewPort(true);
			webViewSettings.setLoadWithOverviewMode(true);
		}
		// A non-empty stored search url wins. Without one, the uri is loaded only when both the
		// token key and the token are non-empty, with the pair added to the url through
		// MibUtils.appendQueryParams; otherwise nothing is loaded.
		if (this.loadMode == 1) {
			if (this.searchedData != null && !TextUtils.isEmpty(this.searchedData) && this.searchedData.length() > 0) {
				this.webView.loadUrl(this.searchedData);
			} else {
				if (this.searchHistory.getSessionTokenKey() != null && this.searchHistory.getSessionTokenKey().length() > 0) {
					if (this.searchHistory.getSessionToken() != null && this.searchHistory.getSessionToken().length() > 0) {
						HashMap<String, String> hashAdditionalRequestHeader = new HashMap<String, String>();
						hashAdditionalRequestHeader.put(this.searchHistory.getSessionTokenKey(), this.searchHistory.getSessionToken());
						magRecUrl = MibUtils.appendQueryParams(magRecUrl, hashAdditionalRequestHeader);
						this.webView.loadUrl(magRecUrl);
					}
				}
			}
		} else {
			if (uri.toString().substring(uri.toString().lastIndexOf(".") + 1).equals("pdf") && !uri.getScheme().equals("http") && !uri.getScheme().equals("https")
					&& !uri.getScheme().equals("www")) {
				// The local path is passed to the viewer unencoded, so a uri with path /docs/a.pdf
				// loads viewer.html?file=/docs/a.pdf.
				this.webView.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file=" + this.uri.getPath());
			}
			else {
				this.webView.loadUrl(this.uri.toString());
			}
		}
		// Without wide viewport or centring, the WebView itself is the returned view; otherwise it
		// becomes the only child of a new RelativeLayout.
		ViewGroup layout = wideViewport || isCentered() ? new RelativeLayout(context) : this.webView;

		if (wideViewport || isCentered()) {
			((RelativeLayout) layout).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(displayMetrics);

			RelativeLayout.LayoutParams params;
			// The tablet flag is set for densities from DENSITY_LOW to DENSITY_MEDIUM, 120 to 160
			// dpi. The non-short-circuit & gives the same result as && here.
			boolean tablet = (DisplayMetrics.DENSITY_LOW <= displayMetrics.densityDpi & DisplayMetrics.DENSITY_MEDIUM >= displayMetrics.densityDpi);
			if (tablet) {
				// In that density range, a portrait 800x1280 display gives a 670x1260 WebView and
				// a landscape 1280x800 display gives 1260x665. Other densities use a 50 px width
				// and 20 px height margin.
				if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
					params = new RelativeLayout.LayoutParams(displayMetrics.widthPixels - 130, displayMetrics.heightPixels - 20);
				} else {
					params = new RelativeLayout.LayoutParams(displayMetrics.widthPixels - 20, displayMetrics.heightPixels - 135);
				}
			} else {
				params = new RelativeLayout.LayoutParams(displayMetrics.widthPixels - 50, displayMetrics.heightPixels - 20);
			}
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			this.webView.setLayoutParams(params);

			((RelativeLayout) layout).addView(this.webView);
			
		}
		return layout;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Returning true makes onTouch consume double taps, so they never reach the WebView.
			return true;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			EventBus.getDefault().post(new LongPressEvent());
		}
	}

	public void setBackgroundMode(int mode) {
		this.backgroundMode = mode;
	}

	public void setLoadMode(int mode) {
		this.loadMode = mode;
	}

	/**
	 * The loaded page must define both JavaScript functions; which one runs depends on visible,
	 * and each receives true.
	 */
	public void notifyZoneChanged(boolean visible) {
		if (this.webView != null) {
			if (visible) {
				this.webView.loadUrl("javascript:onViewEnteredInside(true)");
			} else {
				this.webView.loadUrl("javascript:onViewEnteredSafeZone(true)");
			}
		}
	}

	/**
	 * Forwards the host's lifecycle so the WebView can pause and resume its work with the screen.
	 */
	public void pause() {
		if (this.webView != null) {
			this.webView.onPause();
		}
	}

	public void resume() {
		if (this.webView != null) {
			this.webView.onResume();
		}
	}

	public void setInterceptTouch(boolean interceptTouch) {
		this.interceptTouch = interceptTouch;
	}

	public class JavascriptBridge {
		Context context;

		JavascriptBridge(Context c) {
			context = c;
		}

		@JavascriptInterface
		public void getAction(String action) {
			if (action.equals("singletap")) {
				Handler uiHandler = new Handler(Looper.getMainLooper());
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						EventBus.getDefault().post(new SingleTapEvent());
					}
				});
			}
		}
	}
}
