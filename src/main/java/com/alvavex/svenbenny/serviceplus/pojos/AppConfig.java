/*
 * Holds the app's remote configuration as flat JSON-named fields plus nested section objects, and
 * exposes each setting through a getter that reaches into the right section. Nothing in the class
 * assigns the top-level fields, so their values come from outside it. The section classes are
 * private, so callers see only the flattened getters. Some getters return null when a section is
 * missing, while others read the section directly and throw NullPointerException if it was never
 * set.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public final class AppConfig {
	private String issue_image_url_template;
	private String subscription_image_url_template;
	private int max_issue_request_size;
	
	private Advertisement advertisement;
	private Integrations integrations;
	private Sharing sharing;
	private SubscriptionApi subscription_api;
	private Logout logout;
	private String forgotten_password_url;
	private List<LiveWindow> live_windows;
	private boolean test_device;
	private int inclusive_issue_id;
	private boolean progressive_download;
	
	private boolean isUpToDate = false;

	private static class Logout {
		public boolean enabled;
		public int logout_type;
	}

	private static class Advertisement {
		public AdColony adcolony;
		public AdMarvel admarvel;
		public String interstitial_frequency;
	}
	
	private static class AdMarvel {
		public String partner_id;
		public String tab_banner_site_id;
		public String android_interstitial_site_id;
		public String mobile_banner_site_id;
	}
	
	private static class AdColony {
		public String app_id;
		public String zone_id;
	}

	private static class Sharing {
		public boolean enabled;
		public boolean print_enabled;
		public String url;
	}

	private static class Integrations {
		public Omniture omniture;
		public Flurry flurry;
		public Localytics localytics;
		public GoogleAnalytics google;
		public Fiksu fiksu;
		public TapJoy tapjoy;
	}

	private static class TapJoy {
		public String key;
		public String secret;
		public String zactionid;
	}

	// Its presence alone marks Fiksu as enabled
	private static class Fiksu {
	}

	private static class Omniture {
		public String key;
		public boolean offline_reporting;
		public String tracking_server;
	}

	private static class Flurry {
		public String key;
	}

	private static class Localytics {
		public String key;
		public String sender_id;
		public boolean enable_push;
	}

	private static class GoogleAnalytics {
		public String key;
	}

	private static class MyAccountView {
		public boolean initial_launch;
		public int width;
		public int height;
		public String url;
	}

	private static class Promotion {
		public String code;
		public String message;
	}

	private static class SubscriptionApi {
		public MyAccountView my_account_view;
		public Promotion promotion;
		public String state;
	}
	
	/**
	 * One live window entry, public unlike the other sections so callers can hold the copies made
	 * by getLiveWindowData; fields keep snake_case names while the accessors use
	 * LiveWindow-prefixed names.
	 */
	public static class LiveWindow {
		public String name;
		public int live_window_width;
		public int live_window_height;
		public String live_url;
		public boolean live_show_external_browser_button;
		public String tag_name;

		/**
		 * No-arg constructor used by getLiveWindowData to build each copy before its fields are
		 * set one by one.
		 */
		public LiveWindow(){}

		public LiveWindow(String name, int liveWindowWidth, int live_window_height,
				String live_url, boolean liveShowExternalBrowserButton,
				String tag) {
			this.name = name;
			this.live_window_width = liveWindowWidth;
			this.live_window_height = live_window_height;
			this.live_url = live_url;
			this.live_show_external_browser_button = liveShowExternalBrowserButton;
			this.tag_name = tag;
		}

		public String getLiveWindowName() {
			return this.name;
		}

		public void setLiveWindowName(String windowName) {
			this.name = windowName;
		}

		public int getLiveWindowWidth() {
			return this.live_window_width;
		}

		public void setLiveWindowWidth(int liveWindowWidth) {
			this.live_window_width = liveWindowWidth;
		}

		public int getLiveWindowHeight() {
			return this.live_window_height;
		}

		public void setLiveWindowHeight(int liveWindowHeight) {
			this.live_window_height = liveWindowHeight;
		}

		public String getLiveWindowUrl() {
			return this.live_url;
		}

		public void setLiveWindowUrl(String liveUrl) {
			this.live_url = liveUrl;
		}

		public boolean getLiveWindowShowExternalBrowserButton() {
			return this.live_show_external_browser_button;
		}

		public void setLiveWindowShowExternalBrowserButton(
				boolean liveShowExternalBrowserButton) {
			this.live_show_external_browser_button = liveShowExternalBrowserButton;
		}

		public String getLiveWindowTag() {
			return this.tag_name;
		}

		public void setLiveWindowTag(String tag) {
			this.tag_name = tag;
		}

	}

	/**
	 * Builds a new list of new LiveWindow objects, so edits to the returned entries do not touch
	 * this config. Every copy gets the tag "Live" whatever tag_name the source had, so an entry
	 * tagged "promo" comes back tagged "Live". Returns null, not an empty list, when live_windows
	 * is null, and an empty list when it is empty.
	 */
	public List<LiveWindow> getLiveWindowData() {
		List<LiveWindow> liveWindowList = null;
		if(live_windows != null)
		{
			liveWindowList = new ArrayList<LiveWindow>();
			for(LiveWindow liveWindow : live_windows)
			{
				LiveWindow liveWindowObject = new LiveWindow();
				liveWindowObject.setLiveWindowName(liveWindow.name);
				liveWindowObject.setLiveWindowWidth(liveWindow.live_window_width);
				liveWindowObject.setLiveWindowHeight(liveWindow.live_window_height);
				liveWindowObject.setLiveWindowUrl(liveWindow.live_url);
				liveWindowObject.setLiveWindowShowExternalBrowserButton(liveWindow.live_show_external_browser_button);
				liveWindowObject.setLiveWindowTag("Live");
				liveWindowList.add(liveWindowObject);
			}
		}
		return liveWindowList;
	}

	public boolean isTestDevice() {
		return test_device;
	}

	public int getMaxIssueRequestSize() {
		return max_issue_request_size;
	}

	/**
	 * Throws NullPointerException when subscription_api is absent, as does every getter below that
	 * reads through it.
	 */
	public String getSubscriptionApiState() {
		return subscription_api.state;
	}

	/**
	 * Enabled means any state other than the exact, case-sensitive string "inactive": "active" and
	 * "Inactive" both give true. A null state throws NullPointerException because equals is called
	 * on the state, not on the literal.
	 */
	public boolean isSubscriptionApiEnabled() {
		return !(subscription_api.state.equals("inactive"));
	}

	/**
	 * Also throws when my_account_view is null, as do the width, height and url getters.
	 */
	public boolean isMyAccountViewInitialLaunch() {
		return subscription_api.my_account_view.initial_launch;
	}

	public int getMyAccountViewWidth() {
		return subscription_api.my_account_view.width;
	}

	public int getMyAccountViewHeight() {
		return subscription_api.my_account_view.height;
	}

	public String getMyAccountViewUrl() {
		return subscription_api.my_account_view.url;
	}

	/**
	 * Throws when promotion is null, since there is no null guard like the one on the ad getters.
	 */
	public String getPromotionCode() {
		return subscription_api.promotion.code;
	}

	public String getPromotionMessage() {
		return subscription_api.promotion.message;
	}

	public String getIssueImageUrlTemplate() {
		return issue_image_url_template;
	}

	public String getSubscriptionImageUrlTemplate() {
		return subscription_image_url_template;
	}

	/**
	 * Returns null when localytics is absent, but the sender id and push getters below read it
	 * without a check and throw instead; every integration getter throws if integrations itself is
	 * null.
	 */
	public String getLocalyticsKey() {
		return integrations.localytics != null ? integrations.localytics.key : null;
	}

	public String getLocalyticsSenderId() {
		return integrations.localytics.sender_id;
	}

	public boolean getLocalyticsPushEnabled() {
		return integrations.localytics.enable_push;
	}

	/**
	 * Only the key is null-guarded; the offline reporting and tracking server getters throw when
	 * omniture is absent.
	 */
	public String getOmnitureKey() {
		return integrations.omniture != null ? integrations.omniture.key : null;
	}

	public boolean isOmnitureOfflineReportingEnabled() {
		return integrations.omniture.offline_reporting;
	}

	public String getOmnitureTrackingServer() {
		return integrations.omniture.tracking_server;
	}

	public String getFlurryKey() {
		return integrations.flurry != null ? integrations.flurry.key : null;
	}

	public String getGoogleAnalyticsKey() {
		return integrations.google != null ? integrations.google.key : null;
	}

	public boolean isFiksuEnabled() {
		return integrations.fiksu != null;
	}

	/**
	 * The TapJoy getters have no null guard and throw when tapjoy is absent.
	 */
	public String getTapjoyKey() {
		return integrations.tapjoy.key;
	}

	public String getTapjoySecret() {
		return integrations.tapjoy.secret;
	}

	public String getTapjoyActionId() {
		return integrations.tapjoy.zactionid;
	}

	/**
	 * Sharing getters throw NullPointerException when the sharing section is absent.
	 */
	public boolean isSharingEnabled() {
		return sharing.enabled;
	}

	public boolean isPrintEnabled() {
		return sharing.print_enabled;
	}

	public String getSharingUrl() {
		return sharing.url;
	}

	public String getForgottenPasswordUrl() {
		return forgotten_password_url;
	}

	public int getInclusiveIssueId() {
		return inclusive_issue_id;
	}

	public boolean isProgressiveDownloadAllowed() {
		return progressive_download;
	}

	/**
	 * Returns interstitial_frequency as is, including null; only a missing advertisement section
	 * throws.
	 */
	public String getInterstitialFrequency() {
		return advertisement.interstitial_frequency != null ? advertisement.interstitial_frequency : null;
	}

	/**
	 * AdColony and AdMarvel getters return null when their sub-section is absent, but all of them
	 * throw if advertisement itself is null.
	 */
	public String getAdColonyAppId() {
		return advertisement.adcolony != null ? advertisement.adcolony.app_id : null;
	}

	public String getAdColonyZoneId() {
		return advertisement.adcolony != null ? advertisement.adcolony.zone_id : null;
	}

	public String getAdMarvelPartnerId() {
		return advertisement.admarvel != null ? advertisement.admarvel.partner_id : null;
	}
	
	public String getAdMarvelTabBannerSiteId() {
		return advertisement.admarvel != null ? advertisement.admarvel.tab_banner_site_id : null;
	}
	
	public String getAdMarvelInterstitialSiteId() {
		return advertisement.admarvel != null ? advertisement.admarvel.android_interstitial_site_id : null;
	}
	
	public String getAdMarvelSmartPhoneBannerSiteId() {
		return advertisement.admarvel != null ? advertisement.admarvel.mobile_banner_site_id : null;
	}

	/**
	 * Logout getters throw when logout is absent; logout_type is returned as the raw int from the
	 * config.
	 */
	public boolean isLogoutEnabled() {
		return logout.enabled;
	}

	public int getLogoutType() {
		return logout.logout_type;
	}
}
