/*
 * Shows the block's uri as a page in a WebView with JavaScript, DOM storage and pinch zoom enabled
 * and a see-through background. After each zoom settles, the inner client sets the page body width
 * to the viewport width. The block moves between components as a Parcelable that carries only its
 * uri.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HtmlTextBlock extends AbstractBlockItem {
	public static final Parcelable.Creator<HtmlTextBlock> CREATOR = new Parcelable.Creator<HtmlTextBlock>() {
		@Override
		public HtmlTextBlock[] newArray(int size) {
			return new HtmlTextBlock[size];
		}

		@Override
		public HtmlTextBlock createFromParcel(Parcel source) {
			return new HtmlTextBlock(source);
		}
	};

	/**
	 * Debounces zoom events: a scale more than 0.01 away from the last applied one schedules a
	 * single re-fit 100 ms later, and further events are ignored until that run clears
	 * scalePending.
	 */
	class ScaleFixWebViewClient extends WebViewClient
	{
		private boolean scalePending = false;
		private float lastScale = 0f;

		@Override
		public void onScaleChanged(final WebView view, float oldScale, final float newScale)
		{
			if (!view.isShown())
				return;

			// evaluateJavascript exists only from KitKat, so older devices skip the re-fit.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				return;

			if (scalePending)
				return;

			// lastScale starts at 0, so a first change to 1.0 passes (1.0 > 0.01); if postDelayed
			// cannot queue the task it returns false, scalePending stays false, and the next event
			// tries again.
			if (Math.abs(lastScale - newScale) > 0.01f)
			{
				// re-fit the body width to the viewport after the zoom settles
				scalePending = view.postDelayed(new Runnable()
				{
					@TargetApi(Build.VERSION_CODES.KITKAT)
					@Override
					public void run()
					{
						lastScale = newScale;
						view.evaluateJavascript("javascript:document.body.style.width=window.innerWidth+'px';", null);
						scalePending = false;
					}
				}, 100);
			}
		}
	}

	public HtmlTextBlock() {

	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View createView(Context context) {
		WebView wv = new WebView(context);
		WebSettings webSettings = wv.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);

		// From API 16, file pages may not read other files or other origins, while plain file
		// access set above stays on.
		if (Build.VERSION.SDK_INT > 15) {
			webSettings.setAllowUniversalAccessFromFileURLs(false);
			webSettings.setAllowFileAccessFromFileURLs(false);
		}
		wv.setWebChromeClient(new WebChromeClient());
		wv.setWebViewClient(new ScaleFixWebViewClient());
		wv.setBackgroundColor(0x00000000);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			wv.setBackground(null);
		} else {
			wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		wv.setBackgroundResource(0);

		// A null uri throws NullPointerException here.
		wv.loadUrl(uri.toString());

		return wv;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the uri is parcelled, and readFromParcel reads it back in the same form.
		dest.writeParcelable(uri, flags);
	}

	private HtmlTextBlock(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		uri = in.readParcelable(Uri.class.getClassLoader());
	}
}
