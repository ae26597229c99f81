/*
 * Models a rectangular hot spot on a slide that can be parcelled and turns a trigger into an
 * action. createView builds an empty marker view. For the Tap trigger, a click calls handleTrigger
 * and then fades the highlight colour out, and a long click posts a LongPressEvent. handleTrigger
 * picks its action from the uri's ending: a .pdf uri opens the local file in a chooser, and .html
 * or .htm opens the web view. Any other uri goes to LinkRouter, or to the share url when the uri's
 * text is empty. writeToParcel and readFromParcel must keep the same field order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.activities.AlvaVexPdfViewerActivity;
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaPrefs;
import com.alvavex.svenbenny.mibkit.utils.IntValueStore;
import com.alvavex.svenbenny.mibkit.utils.LinkRouter;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class ClickableAreaBlock extends AbstractBlockItem {
	/**
	 * INTERNAL sends http links to WebViewActivity; any other value, including null, hands them to
	 * an ACTION_VIEW intent in handleTrigger.
	 */
	private ClickableAreaType type;
	private ClickableAreaTrigger trigger;
	/**
	 * allowExternalBrowser is only passed on to WebViewActivity; preview chooses between opening
	 * the share url and sharing it as text.
	 */
	private boolean allowExternalBrowser, preview;
	/**
	 * A highlightColor of 0 means no highlight animation on tap.
	 */
	private int x, y, height, width, highlightColor;
	/**
	 * issue is used only as a parameter of the analytics events posted by handleTrigger.
	 */
	private String caption, issue;
	private String pdfUrl;
	private String shareUrl;

	/**
	 * Null gives null, 0 gives INTERNAL and any other number gives EXTERNAL, so "2" or "-1" gives
	 * EXTERNAL. Non-numeric text throws NumberFormatException from Integer.valueOf.
	 */
	public static ClickableAreaType parseType(String type) {
		return type != null ? 0 != Integer.valueOf(type).intValue() ? ClickableAreaType.EXTERNAL : ClickableAreaType.INTERNAL : null;
	}

	/**
	 * Matching ignores case, so "TAP" gives Tap. Null or unknown text gives null, which createView
	 * handles like None because only Tap attaches listeners.
	 */
	public static ClickableAreaTrigger parseTrigger(String trigger) {
		if (trigger != null) {
			if (trigger.equalsIgnoreCase("none")) {
				return ClickableAreaTrigger.None;
			} else if (trigger.equalsIgnoreCase("tap")) {
				return ClickableAreaTrigger.Tap;
			} else if (trigger.equalsIgnoreCase("visible")) {
				return ClickableAreaTrigger.Visible;
			}
		}
		return null;
	}

	/**
	 * trigger and issue are not set here and keep Java's default of null.
	 */
	public ClickableAreaBlock() {
		this.type = null;
		this.allowExternalBrowser = false;
		this.preview = false;
		this.x = 0;
		this.y = 0;
		this.height = 0;
		this.width = 0;
		this.highlightColor = 0;
		this.caption = null;
		this.pdfUrl = null;
		this.shareUrl = null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match readFromParcel field by field. readFromParcel reads each enum as a
		// flag byte followed, when the flag is positive, by the constant's name, so writeEnum has
		// to produce that layout.
		out.writeParcelable(this.uri, flags);
		MibUtils.writeEnum(this.type, out);
		MibUtils.writeEnum(this.trigger, out);
		out.writeByte((byte) (allowExternalBrowser ? 1 : 0));
		out.writeByte((byte) (preview ? 1 : 0));
		out.writeInt(x);
		out.writeInt(y);
		out.writeInt(height);
		out.writeInt(width);
		out.writeString(caption);
		out.writeInt(highlightColor);
		out.writeString(issue);
		out.writeString(pdfUrl);
		out.writeString(shareUrl);
	}

	/**
	 * Android locates this field by name when unparcelling, so it must stay public, static and
	 * named CREATOR.
	 */
	public static final Parcelable.Creator<ClickableAreaBlock> CREATOR = new Parcelable.Creator<ClickableAreaBlock>() {
		@Override
		public ClickableAreaBlock createFromParcel(Parcel in) {
			return new ClickableAreaBlock(in);
		}

		@Override
		public ClickableAreaBlock[] newArray(int size) {
			return new ClickableAreaBlock[size];
		}
	};

	private ClickableAreaBlock(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		this.uri = in.readParcelable(Uri.class.getClassLoader());
		// A flag byte of 0 restores null. Otherwise valueOf maps the stored name back and throws
		// if no constant has that name.
		this.type = in.readByte() > 0 ? ClickableAreaType.valueOf(in.readString()) : null;
		this.trigger = in.readByte() > 0 ? ClickableAreaTrigger.valueOf(in.readString()) : null;
		this.allowExternalBrowser = in.readByte() > 0 ? true : false;
		this.preview = in.readByte() > 0 ? true : false;
		this.x = in.readInt();
		this.y = in.readInt();
		this.height = in.readInt();
		this.width = in.readInt();
		this.caption = in.readString();
		this.highlightColor = in.readInt();
		this.issue = in.readString();
		this.pdfUrl = in.readString();
		this.shareUrl = in.readString();
	}

	public static enum ClickableAreaType {
		INTERNAL, EXTERNAL;
	}

	public static enum ClickableAreaTrigger {
		None, Tap, Visible;
	}

	public void setType(ClickableAreaType type) {
		this.type = type;
	}

	public void setAllowExternalBrowser(boolean allow) {
		this.allowExternalBrowser = allow;
	}

	public boolean isPreview() {
		return preview;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setIssue(String issue) {
		this.issue = issue;
	}

	public ClickableAreaTrigger getTrigger() {
		return trigger;
	}

	public void setTrigger(ClickableAreaTrigger trigger) {
		this.trigger = trigger;
	}

	public String getPdfUrl() {
		return pdfUrl;
	}

	public void setPdfUrl(String pdfUrl) {
		this.pdfUrl = pdfUrl;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	/**
	 * Runs the area's action for the current uri, share url and pdf url, using
	 * Context.startActivity with FLAG_ACTIVITY_NEW_TASK so that context need not be an Activity.
	 * It posts an analytics event for link and share urls.
	 */
	public void handleTrigger(final Context context) {
		Logger.debug("ClickableArea", "I was triggered! " + this.toString());
		// The prefs must be initialised with a context before any of the getters below are read.
		ClickableAreaPrefs.init(context);
		// Acts only when uri is set and at least one of these holds: the trigger action name or
		// value is null or empty, the name equals the value, the read flag is 1, or the
		// IntValueStore value is 1. Otherwise the call does nothing.
		if ((ClickableAreaPrefs.getTriggerActionName() == null || TextUtils.isEmpty(ClickableAreaPrefs.getTriggerActionName()) || ClickableAreaPrefs.getTriggerActionName().length() <= 0
				|| ClickableAreaPrefs.getTriggerActionValue() == null || TextUtils.isEmpty(ClickableAreaPrefs.getTriggerActionValue())
				|| ClickableAreaPrefs.getTriggerActionValue().length() <= 0 || ClickableAreaPrefs.getTriggerActionName().equals(ClickableAreaPrefs.getTriggerActionValue())
				|| ClickableAreaPrefs.getTriggerActionRead() == 1 || IntValueStore.getInstance().getValue() == 1) && uri != null) {
			// The match is case-sensitive, so a uri ending in ".PDF" falls to the later branches.
			if (uri.toString().endsWith(".pdf")) {
				// Local pdf file referenced by the area's uri
				File file = new File(uri.getPath());
				Intent intent = null;
				// If the file is absent nothing is opened and no analytics event is posted.
				if (file.exists()) {
					try {
						intent = new Intent(Intent.ACTION_VIEW);
						Uri uriFile = Uri.fromFile(file);
						intent.setDataAndType(uriFile, "application/pdf");
						intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// createChooser returns a new Intent that does not carry the earlier
						// flags, so FLAG_ACTIVITY_NEW_TASK is added again to the chooser itself.
						intent = Intent.createChooser(intent, "Open File");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, "Please install PDF reader.", Toast.LENGTH_LONG).show();
					}
				}
			} else if (!uri.toString().endsWith(".html") && !uri.toString().endsWith(".htm")) {
				if (!TextUtils.isEmpty(uri.toString())) {
					// LinkRouter gets the first chance; the link type is examined only when it
					// returns false.
					if (!LinkRouter.handleUri(uri, context)) {
						int linkType = LinkRouter.getLinkType(uri);
						// Link types 6 and 7 open in the web view or browser, 12 refers to the pdf url
						if (linkType == 6 || linkType == 7) {
							Intent intent;
							// A null type takes the ACTION_VIEW branch, the same as EXTERNAL.
							if (this.type == ClickableAreaType.INTERNAL) {
								intent = new Intent(context, WebViewActivity.class);
								intent.putExtras(WebViewActivity.createExtras(uri.toString(), allowExternalBrowser, false));
							} else {
								intent = new Intent(Intent.ACTION_VIEW, uri);
								intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
							}
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
						// If pdfUrl does not end in "pdf", link type 12 opens nothing, but the
						// analytics event below is still posted.
						if (linkType == 12 && !TextUtils.isEmpty(getPdfUrl()) && getPdfUrl().length() > 0 && getPdfUrl() != null) {
							if (URLUtil.isValidUrl(getPdfUrl())) {
								String pdflink = getPdfUrl().substring(getPdfUrl().lastIndexOf('/') + 1, getPdfUrl().length());
								String pdfChecker = pdflink.substring(pdflink.lastIndexOf(".") + 1);
								if (pdfChecker.equals("pdf")) {
									File filePath = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/share_pdf/" + pdflink);
									if (filePath.exists()) {
										// getFullPath gives the share_pdf folder itself, so the
										// whole folder is deleted before the fresh download. A
										// failed delete is only logged, and the download still
										// starts.
										String filePathFile = FilenameUtils.getFullPath(filePath.getPath());
										File file = new File(filePathFile);
										if (file.exists()) {
											try {
												FileUtils.deleteDirectory(file);
											} catch (IOException e) {
												e.printStackTrace();
												Logger.error("ClickableArea", e.getMessage());
											}
										}
									}
									Intent pdfIntent = new Intent(context, AlvaVexDownloadFile.class);
									pdfIntent.putExtras(AlvaVexDownloadFile.createDownloadExtras(filePath.getPath(), getPdfUrl()));
									pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(pdfIntent);
								}
							} else {
								// When pdfUrl is not a valid URL but ends in "pdf", it is handed
								// unchanged to AlvaVexPdfViewerActivity instead of being
								// downloaded.
								String pdflinkIssueCheck = getPdfUrl().substring(getPdfUrl().lastIndexOf(".") + 1);
								if (pdflinkIssueCheck.equals("pdf")) {
									Intent webViewIntent = new Intent(context, AlvaVexPdfViewerActivity.class);
									webViewIntent.putExtras(AlvaVexPdfViewerActivity.createViewerExtras(getPdfUrl(), null));
									webViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(webViewIntent);
								}
							}
						}
					}
					// Posted after whichever action ran, including when LinkRouter handled the uri
					// or no branch matched.
					AnalyticsEvent event = new AnalyticsEvent();
					event.mEventDescription = "Link Area";
					event.mParameters.put("issue", issue);
					event.mParameters.put("link", uri.toString());
					EventBus.getDefault().post(event);
				} else {
					if (getShareUrl() != null && !TextUtils.isEmpty(getShareUrl()) && getShareUrl().length() > 0) {
						if (URLUtil.isValidUrl(getShareUrl())) {
							String urlCheck = getShareUrl().substring(getShareUrl().lastIndexOf('.') + 1);
							if (urlCheck.equals("pdf")) {
								// In preview the pdf is downloaded to share_pdf and opened;
								// otherwise the url is offered to other apps as plain text.
								if (isPreview()) {
									String filename = getShareUrl().substring(getShareUrl().lastIndexOf('/') + 1, getShareUrl().length());
									File filePath = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/share_pdf/" + filename);
									String filePathFile = "";
									if (filePath.exists()) {
										filePathFile = FilenameUtils.getFullPath(filePath.getPath());
										File file = new File(filePathFile);
										if (file.exists()) {
											try {
												FileUtils.deleteDirectory(file);
											} catch (IOException e) {
												e.printStackTrace();
												Logger.error("ClickableArea", e.getMessage());
											}
										}
									}
									Intent pdfIntent = new Intent(context, AlvaVexDownloadFile.class);
									pdfIntent.putExtras(AlvaVexDownloadFile.createDownloadExtras(filePath.getPath(), getShareUrl()));
									pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(pdfIntent);
								} else {
									// share the url through the system share sheet
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Pdf Link");
									intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
									Intent chooser = Intent.createChooser(intent, "Share URL using...");
									chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(chooser);

								}
							} else {
								// A share url that is not a pdf is shown in WebViewActivity in
								// preview, with the third argument true, unlike the link-area call
								// above.
								if (isPreview()) {
									Intent webViewIntent = new Intent(context, WebViewActivity.class);
									webViewIntent.putExtras(WebViewActivity.createExtras(getShareUrl(), allowExternalBrowser, true));
									webViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(webViewIntent);
								} else {
									// share the url through the system share sheet
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Link");
									intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
									Intent chooser = Intent.createChooser(intent, "Share URL using...");
									chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(chooser);
								}
							}
						}
						// Posted whenever the share url is non-empty, even when isValidUrl
						// rejected it and nothing was opened.
						AnalyticsEvent event = new AnalyticsEvent();
						event.mEventDescription = "Link Area";
						event.mParameters.put("issue", issue);
						event.mParameters.put("link", getShareUrl().toString());
						EventBus.getDefault().post(event);
					}
				}
			} else {
				// .html and .htm uris always open in WebViewActivity through createHtmlExtras, and
				// no analytics event is posted for them.
				Intent webViewIntent = new Intent(context, WebViewActivity.class);
				webViewIntent.putExtras(WebViewActivity.createHtmlExtras(uri.toString(), false, false, true));
				webViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(webViewIntent);
			}
		}
	}

	/**
	 * A plain View with no drawing of its own. As an inner class, each instance holds a reference
	 * to the ClickableAreaBlock that created it.
	 */
	public class ClickableAreaView extends View {

		public ClickableAreaView(Context context) {
			this(context, null, 0);
		}

		public ClickableAreaView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

	}

	@Override
	public View createView(final Context context) {
		ClickableAreaView view = new ClickableAreaView(context);

		if (Logger.enabled) {
			// Color.RED is 0xFFFF0000, and masking with 0x22FFFFFF gives 0x22FF0000. The result is
			// the same red at low alpha, which shows the area's bounds while logging is on.
			view.setBackgroundColor(Color.RED & 0x22FFFFFF);
		}

		// Only Tap areas react to touches here; views for None, Visible or a null trigger get no
		// listeners.
		if (this.trigger == ClickableAreaTrigger.Tap) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleTrigger(context);
					// The highlight starts after the action has been launched and fades from
					// highlightColor to 0, fully transparent, over 2000 ms.
					if (ClickableAreaBlock.this.getHighlightColor() != 0) {
						animateHighlight(v, ClickableAreaBlock.this.getHighlightColor(), 0, 2000);
					}
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					EventBus.getDefault().post(new LongPressEvent());
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			});
		}

		return view;
	}

	@Override
	public String toString() {
		String str = "[";
		// Only INTERNAL is tested, so a null type prints as external. caption, issue and pdfUrl
		// are not included in the text.
		str += "type: " + (this.type == ClickableAreaType.INTERNAL ? "internal], " : "external], ");
		str += "allowExternalBrowser: " + allowExternalBrowser + ", ";
		str += "preview: " + preview + ", ";
		str += "shareUrl: " + shareUrl + ", ";

		str += "x: " + x + ", y: " + y + ", height: " + height + ", width: " + width + ", ";

		str += "uri: " + uri + ", trigger: " + trigger + ", highlightColor: " + highlightColor;

		return str;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption2(String caption) {
		this.caption = caption;
	}

	public int getHighlightColor() {
		return highlightColor;
	}

	public void setHighlightColor(int highlightColor) {
		this.highlightColor = highlightColor;
	}

	public static void animateHighlight(final View view, final int fromColor, int toColor, int durationMs) {

		// ArgbEvaluator blends the alpha, red, green and blue channels separately between the two
		// colours.
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
		colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			// A single drawable is reused and recoloured on every frame instead of allocating one
			// per update.
			ColorDrawable colorDrawable = new ColorDrawable(fromColor);

			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				colorDrawable.setColor((Integer) animator.getAnimatedValue());
				view.setBackgroundDrawable(colorDrawable);
			}

		});
		// A negative durationMs leaves the animator's default duration in place.
		if (durationMs >= 0) {
			colorAnimation.setDuration(durationMs); // milliseconds
		}
		colorAnimation.start();
	}
}
