/*
 * Holds an application configuration as a tree of private nested holder classes and exposes it
 * only through flat getters that reach into those holders. Nothing in the class assigns the
 * private fields, so their values have to be filled in from outside, for example by reflection,
 * and unset fields keep Java defaults. Some getters probe optional blocks with null checks, while
 * others expect their block to be present. Value equality and hashing run over the whole tree,
 * each holder comparing its own fields, and getLiveWindowData hands out tagged copies of the live
 * window entries rather than the stored objects.
 */
package com.alvavex.fulfillmentkit.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class ApplicationConfig {
    /**
     * The values a subscription state string is expected to take; only the inactive one is tested
     * by code in this class, in isSubscriptionApiEnabled.
     */
    public static final String STATE_TEST = "test";
    public static final String STATE_PRODUCTION = "production";
    public static final String STATE_INACTIVE = "inactive";

    /**
     * No constructor or setter writes any of these fields, so an instance made with new holds
     * false, zero and null throughout.
     */
    private boolean test_device;
    private int max_issue_request_size;
    /**
     * Nested holder blocks that may each be null; whether a getter tolerates a missing block
     * differs from getter to getter, as noted at each one.
     */
    private SubscriptionApi subscription_api;
    private Integrations integrations;
    /**
     * May be null, in which case getLiveWindowData returns null rather than an empty list.
     */
    private List<LiveWindow> live_windows;
    private Sharing sharing;
    private String forgotten_password_url;
    private int inclusive_issue_id;
    private boolean progressive_download;
    private Advertisement advertisement;
    private Logout logout;

    /**
     * Template strings are returned exactly as stored; this class does not expand or check them.
     */
    private String issue_image_url_template;
    private String subscription_image_url_template;

    public boolean isTestDevice() {
        return test_device;
    }

    public int getMaxIssueRequestSize() {
        return max_issue_request_size;
    }

    /**
     * Carries the source-only marker declared below, which has no members and no runtime effect,
     * so callers can still receive a value outside the three constants. Both subscription_api and
     * its state are read without a null check.
     */
    @SubscriptionApiState
    public String getSubscriptionApiState() {
        return subscription_api.state;
    }

    /**
     * Any state other than the inactive constant counts as enabled, so test, production and
     * unknown strings all give true. The comparison is case-sensitive, so a state of INACTIVE in
     * capitals still counts as enabled, and the state must be non-null because equals is called on
     * it.
     */
    public boolean isSubscriptionApiEnabled() {
        return !subscription_api.state.equals(STATE_INACTIVE);
    }

    /**
     * This getter and the three account-view getters after it read through two levels of holders
     * with no null checks, so both the subscription block and its account view block must be
     * present.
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
     * The two promotion getters need both the subscription block and its promotion block to be
     * non-null.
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
     * Returns null both when the block is absent and when it is present with no key, so a null
     * result does not tell these two cases apart.
     */
    public String getLocalyticsKey() {
        return integrations.localytics != null ? integrations.localytics.key : null;
    }

    /**
     * Reads the block with no guard, as does the push flag getter below; a non-null result from
     * the key getter above shows the block exists, so check that first.
     */
    public String getLocalyticsSenderId() {
        return integrations.localytics.sender_id;
    }

    public boolean getLocalyticsPushEnabled() {
        return integrations.localytics.enable_push;
    }

    /**
     * Same null-guarded pattern as the key getter above; the two getters after it read the block
     * directly and need it present.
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

    /**
     * Null-guarded like the other key getters, yet integrations itself must be non-null, since
     * every integration getter dereferences it first.
     */
    public String getFlurryKey() {
        return integrations.flurry != null ? integrations.flurry.key : null;
    }

    public String getGoogleAnalyticsKey(){
        return integrations.google != null ? integrations.google.key : null;
    }

    /**
     * Presence of the block alone decides the result; its key is not looked at, so an entry with a
     * null key still counts as enabled.
     */
    public boolean isAppBoyEnabled(){
        return integrations.appboy != null;
    }

    public String getAppBoyKey() {
        return integrations.appboy != null ? integrations.appboy.key : null;
    }

    /**
     * The holder for this entry has no fields, so whether it is present is the only information it
     * carries.
     */
    public boolean isFiksuEnabled() {
        return integrations.fiksu != null;
    }

    /**
     * This getter and the two after it read the block with no null check, so the block must be
     * configured before any of them is called.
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
     * The sharing getters expect the sharing block to be present; if the block exists without its
     * flags, Java defaults leave them false.
     */
    public boolean isSharingEnabled() { return sharing.enabled; }

    public boolean isPrintEnabled() { return sharing.print_enabled; }

    public String getSharingUrl() {
        return sharing.url;
    }

    public String getForgottenPasswordUrl() { return forgotten_password_url; }

    public int getInclusiveIssueId() { return inclusive_issue_id; }

    public boolean isProgressiveDownloadAllowed(){ return progressive_download; }

    /**
     * Expects the advertisement block to exist and returns its frequency string as stored, null
     * when unset.
     */
    public String getInterstitialFrequency() {
        return (advertisement.interstitial_frequency != null) ? advertisement.interstitial_frequency : null;
    }

    /**
     * Each ad network getter from here checks its own sub-block and returns null when it is
     * absent, but all of them dereference the advertisement block first, so that block must exist.
     */
    public String getAdColonyAppId() {
        return (advertisement.adcolony != null)? advertisement.adcolony.app_id : null;
    }

    public String getAdColonyZoneId() {
        return (advertisement.adcolony != null)? advertisement.adcolony.zone_id : null;
    }

    public String getAdMarvelPartnerId() {
        return (advertisement.admarvel != null)? advertisement.admarvel.partner_id : null;
    }

    public String getAdMarvelTabBannerSiteId() {
        return (advertisement.admarvel != null)? advertisement.admarvel.tab_banner_site_id : null;
    }

    public String getAdMarvelInterstitialSiteId() {
        return (advertisement.admarvel != null)? advertisement.admarvel.android_interstitial_site_id : null;
    }

    public String getAdMarvelSmartPhoneBannerSiteId() {
        return (advertisement.admarvel != null)? advertisement.admarvel.mobile_banner_site_id : null;
    }

    /**
     * Both logout getters expect the logout block; the type is an int code that this class does
     * not interpret.
     */
    public boolean isLogoutEnabled() {
        return logout.enabled;
    }

    public int getLogoutType() {
        return logout.logout_type;
    }

    /**
     * Source retention drops the annotation at compile time, and with no members it only records
     * which strings are expected.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SubscriptionApiState {

    }

    /**
     * Compares every field, primitives first and then the nested holders through their own equals,
     * with null matching only null. hashCode folds the same fields, so equal configs get equal
     * hashes. The getClass test keeps a subclass instance from ever equalling an
     * ApplicationConfig.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApplicationConfig that = (ApplicationConfig) o;

        if (test_device != that.test_device) return false;
        if (max_issue_request_size != that.max_issue_request_size) return false;
        if (inclusive_issue_id != that.inclusive_issue_id) return false;
        if (progressive_download != that.progressive_download) return false;
        if (issue_image_url_template != null ? !issue_image_url_template.equals(that.issue_image_url_template) : that.issue_image_url_template != null)
            return false;
        if (subscription_image_url_template != null ? !subscription_image_url_template.equals(that.subscription_image_url_template) : that.subscription_image_url_template != null)
            return false;
        // Nested holders compare through their own equals, so their rules on required non-null
        // fields apply here as well.
        if (subscription_api != null ? !subscription_api.equals(that.subscription_api) : that.subscription_api != null)
            return false;
        if (integrations != null ? !integrations.equals(that.integrations) : that.integrations != null)
            return false;
        // List equality goes element by element in order, so the same live windows in a different
        // order make two configs unequal.
        if (live_windows != null ? !live_windows.equals(that.live_windows) : that.live_windows != null)
            return false;
        if (sharing != null ? !sharing.equals(that.sharing) : that.sharing != null) return false;
        if (advertisement != null ? !advertisement.equals(that.advertisement) : that.advertisement != null)
            return false;
        if (logout != null ? !logout.equals(that.logout) : that.logout != null)
            return false;
        return !(forgotten_password_url != null ? !forgotten_password_url.equals(that.forgotten_password_url) : that.forgotten_password_url != null);
    }

    /**
     * Folds each field in a fixed order with the usual 31 multiplier; a null reference adds 0 and
     * a boolean 1 or 0. Example with only test_device true and max_issue_request_size 5: 0, then
     * 0, then 1, then 31*1+5 = 36, after which each of the nine remaining zero fields multiplies
     * by 31, wrapping on int overflow.
     */
    @Override
    public int hashCode() {
        int result = issue_image_url_template != null ? issue_image_url_template.hashCode() : 0;
        result = 31 * result + (subscription_image_url_template != null ? subscription_image_url_template.hashCode() : 0);
        result = 31 * result + (test_device ? 1 : 0);
        result = 31 * result + max_issue_request_size;
        result = 31 * result + (subscription_api != null ? subscription_api.hashCode() : 0);
        result = 31 * result + (integrations != null ? integrations.hashCode() : 0);
        result = 31 * result + (live_windows != null ? live_windows.hashCode() : 0);
        result = 31 * result + (sharing != null ? sharing.hashCode() : 0);
        result = 31 * result + (advertisement != null ? advertisement.hashCode() : 0);
        result = 31 * result + (forgotten_password_url != null ? forgotten_password_url.hashCode() : 0);
        result = 31 * result + inclusive_issue_id;
        result = 31 * result + (progressive_download ? 1 : 0);
        result = 31 * result + (logout != null ? logout.hashCode() : 0);
        return result;
    }

    /**
     * Holder for the logout block; with enabled true and logout_type 2 the hash is 31*1+2 = 33.
     */
    private static class Logout {
        public boolean enabled;
        public int logout_type;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Logout logout = (Logout) o;

            if (enabled != logout.enabled) return false;
            return logout_type == logout.logout_type;
        }

        @Override
        public int hashCode() {
            int result = enabled ? 1 : 0;
            result = 31 * result + logout_type;
            return result;
        }
    }

    /**
     * Each part of the single-expression equals is null-safe, so any of the three members may be
     * null, and two absent ad network blocks compare equal.
     */
    private static class Advertisement {
        public String interstitial_frequency;
        public AdColony adcolony;
        public AdMarvel admarvel;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Advertisement that = (Advertisement) o;
            return (interstitial_frequency != null ? interstitial_frequency.equals(that.interstitial_frequency) : that.interstitial_frequency == null) && (adcolony != null ? adcolony.equals(that.adcolony) : that.adcolony == null) && !(admarvel != null ? !admarvel.equals(that.admarvel) : that.admarvel != null);
        }

        @Override
        public int hashCode() {
            int result = interstitial_frequency != null ? interstitial_frequency.hashCode() : 0;
            result = 31 * result + (adcolony != null ? adcolony.hashCode() : 0);
            result = 31 * result + (admarvel != null ? admarvel.hashCode() : 0);
            return result;
        }
    }

    /**
     * All four ids are optional in equals and hashCode, each compared with null matching only
     * null.
     */
    private static class AdMarvel {
        public String partner_id;
        public String tab_banner_site_id;
        public String android_interstitial_site_id;
        public String mobile_banner_site_id;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AdMarvel adMarvel = (AdMarvel) o;

            if (partner_id != null ? !partner_id.equals(adMarvel.partner_id) : adMarvel.partner_id != null)
                return false;
            if (tab_banner_site_id != null ? !tab_banner_site_id.equals(adMarvel.tab_banner_site_id) : adMarvel.tab_banner_site_id != null)
                return false;
            if (android_interstitial_site_id != null ? !android_interstitial_site_id.equals(adMarvel.android_interstitial_site_id) : adMarvel.android_interstitial_site_id != null)
                return false;
            return !(mobile_banner_site_id != null ? !mobile_banner_site_id.equals(adMarvel.mobile_banner_site_id) : adMarvel.mobile_banner_site_id != null);
        }

        @Override
        public int hashCode() {
            int result = partner_id != null ? partner_id.hashCode() : 0;
            result = 31 * result + (tab_banner_site_id != null ? tab_banner_site_id.hashCode() : 0);
            result = 31 * result + (android_interstitial_site_id != null ? android_interstitial_site_id.hashCode() : 0);
            result = 31 * result + (mobile_banner_site_id != null ? mobile_banner_site_id.hashCode() : 0);
            return result;
        }
    }

    /**
     * Both ids may be null; the outer getters return them as stored.
     */
    private static class AdColony {
        public String app_id;
        public String zone_id;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AdColony adColony = (AdColony) o;

            if (app_id != null ? !app_id.equals(adColony.app_id) : adColony.app_id != null)
                return false;
            return !(zone_id != null ? !zone_id.equals(adColony.zone_id) : adColony.zone_id != null);
        }

        @Override
        public int hashCode() {
            int result = app_id != null ? app_id.hashCode() : 0;
            result = 31 * result + (zone_id != null ? zone_id.hashCode() : 0);
            return result;
        }
    }

    /**
     * hashCode example: enabled true, print_enabled false, url null goes 1, then 31, then 961.
     */
    private static class Sharing {
        public boolean enabled;
        public boolean print_enabled;
        public String url;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Sharing sharing = (Sharing) o;

            if (enabled != sharing.enabled) return false;
            if (print_enabled != sharing.print_enabled) return false;
            return !(url != null ? !url.equals(sharing.url) : sharing.url != null);
        }

        @Override
        public int hashCode() {
            int result = (enabled ? 1 : 0);
            result = 31 * result + (print_enabled ? 1 : 0);
            result = 31 * result + (url != null ? url.hashCode() : 0);
            return result;
        }
    }

    /**
     * equals and hashCode call methods on state and my_account_view directly, so both must be
     * non-null here; only promotion is handled as optional.
     */
    private static class SubscriptionApi {
        public String state;
        public MyAccountView my_account_view;
        public Promotion promotion;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SubscriptionApi that = (SubscriptionApi) o;

            if (!state.equals(that.state)) return false;
            if (!my_account_view.equals(that.my_account_view)) return false;
            return !(promotion != null ? !promotion.equals(that.promotion) : that.promotion != null);
        }

        @Override
        public int hashCode() {
            int result = state.hashCode();
            result = 31 * result + my_account_view.hashCode();
            result = 31 * result + (promotion != null ? promotion.hashCode() : 0);
            return result;
        }
    }

    /**
     * Both strings are optional and compared null-safely.
     */
    private static class Promotion {
        public String code;
        public String message;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Promotion promotion = (Promotion) o;

            if (code != null ? !code.equals(promotion.code) : promotion.code != null)
                return false;
            return !(message != null ? !message.equals(promotion.message) : promotion.message != null);
        }

        @Override
        public int hashCode() {
            int result = code != null ? code.hashCode() : 0;
            result = 31 * result + (message != null ? message.hashCode() : 0);
            return result;
        }
    }

    /**
     * Width and height are plain ints with no range check; url must be non-null because equals and
     * hashCode call methods on it.
     */
    private static class MyAccountView {
        public boolean initial_launch;
        public int width;
        public int height;
        public String url;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MyAccountView that = (MyAccountView) o;

            if (initial_launch != that.initial_launch) return false;
            if (width != that.width) return false;
            if (height != that.height) return false;
            return url.equals(that.url);
        }

        @Override
        public int hashCode() {
            int result = (initial_launch ? 1 : 0);
            result = 31 * result + width;
            result = 31 * result + height;
            result = 31 * result + url.hashCode();
            return result;
        }
    }

    /**
     * Every entry is compared null-safely, so any may be absent, and some outer getters use an
     * entry's presence to decide whether it is enabled. equals checks the seven entries in
     * declaration order and stops at the first mismatch.
     */
    private static class Integrations {
        public Localytics localytics;
        public Omniture omniture;
        public Flurry flurry;
        public Fiksu fiksu;
        public TapJoy tapjoy;
        public AppBoy appboy;
        public GoogleAnalytics google;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Integrations that = (Integrations) o;

            if (localytics != null ? !localytics.equals(that.localytics) : that.localytics != null)
                return false;
            if (omniture != null ? !omniture.equals(that.omniture) : that.omniture != null)
                return false;
            if (flurry != null ? !flurry.equals(that.flurry) : that.flurry != null) return false;
            if (fiksu != null ? !fiksu.equals(that.fiksu) : that.fiksu != null) return false;
            if (tapjoy != null ? !tapjoy.equals(that.tapjoy) : that.tapjoy != null) return false;
            if (appboy != null ? !appboy.equals(that.appboy) : that.appboy != null) return false;
            return !(google != null ? !google.equals(that.google) : that.google != null);
        }

        @Override
        public int hashCode() {
            int result = localytics != null ? localytics.hashCode() : 0;
            result = 31 * result + (omniture != null ? omniture.hashCode() : 0);
            result = 31 * result + (flurry != null ? flurry.hashCode() : 0);
            result = 31 * result + (fiksu != null ? fiksu.hashCode() : 0);
            result = 31 * result + (tapjoy != null ? tapjoy.hashCode() : 0);
            result = 31 * result + (appboy != null ? appboy.hashCode() : 0);
            result = 31 * result + (google != null ? google.hashCode() : 0);
            return result;
        }
    }

    /**
     * key must be non-null for equals and hashCode, while sender_id is optional; enable_push is
     * false unless set.
     */
    private static class Localytics {
        public String key;
        public String sender_id;
        public boolean enable_push;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Localytics localytics = (Localytics) o;

            if (enable_push != localytics.enable_push) return false;
            if (!key.equals(localytics.key)) return false;
            return !(sender_id != null ? !sender_id.equals(localytics.sender_id) : localytics.sender_id != null);
        }

        @Override
        public int hashCode() {
            int result = key.hashCode();
            result = 31 * result + (enable_push ? 1 : 0);
            result = 31 * result + (sender_id != null ? sender_id.hashCode() : 0);
            return result;
        }
    }

    /**
     * Both key and tracking_server must be non-null for equals and hashCode.
     */
    private static class Omniture {
        public String key;
        public boolean offline_reporting;
        public String tracking_server;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Omniture omniture = (Omniture) o;

            if (offline_reporting != omniture.offline_reporting) return false;
            if (!key.equals(omniture.key)) return false;
            return tracking_server.equals(omniture.tracking_server);
        }

        @Override
        public int hashCode() {
            int result = key.hashCode();
            result = 31 * result + (offline_reporting ? 1 : 0);
            result = 31 * result + tracking_server.hashCode();
            return result;
        }
    }

    /**
     * Key-only holder whose equals and hashCode delegate to key, which must therefore be non-null.
     */
    private static class Flurry {
        public String key;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Flurry flurry = (Flurry) o;

            return key.equals(flurry.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }

    /**
     * Same key-only shape and the same non-null key rule as the holder above.
     */
    private static class GoogleAnalytics {
        public String key;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GoogleAnalytics ga = (GoogleAnalytics) o;

            return key.equals(ga.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }

    /**
     * Same key-only shape again; a null key here breaks neither presence test nor key getter, only
     * equals and hashCode.
     */
    private static class AppBoy {
        public String key;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AppBoy appBoy = (AppBoy) o;

            return key.equals(appBoy.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }

    /**
     * Field-less holder: any two instances are equal and all hash to 0, so two configs differ on
     * this entry only when one has it and the other does not.
     */
    private static class Fiksu {
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            return !(o == null || getClass() != o.getClass());
        }

        @Override
        public int hashCode() {
            return 0;
        }
    }

    /**
     * All three strings may be null; equals and hashCode handle each one null-safely.
     */
    private static class TapJoy {
        public String key;
        public String secret;
        public String zactionid;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TapJoy tapJoy = (TapJoy) o;

            if (key != null ? !key.equals(tapJoy.key) : tapJoy.key != null) return false;
            if (secret != null ? !secret.equals(tapJoy.secret) : tapJoy.secret != null)
                return false;
            return !(zactionid != null ? !zactionid.equals(tapJoy.zactionid) : tapJoy.zactionid != null);
        }

        @Override
        public int hashCode() {
            int result = key != null ? key.hashCode() : 0;
            result = 31 * result + (secret != null ? secret.hashCode() : 0);
            result = 31 * result + (zactionid != null ? zactionid.hashCode() : 0);
            return result;
        }
    }

    /**
     * Builds a fresh list of new LiveWindow objects, copying five fields from each stored entry,
     * so callers can change the returned items without touching the stored ones. Each stored
     * element must be non-null. An empty stored list gives an empty result.
     */
    public List<LiveWindow> getLiveWindowData() {
        List<LiveWindow> localLiveWindows = null;
        LiveWindow lw = null;

        if (this.live_windows != null) {
            localLiveWindows = new ArrayList<>();
            for (LiveWindow element : this.live_windows) {
                lw = new LiveWindow();
                lw.setLiveWindowName(element.name);
                lw.setLiveWindowWidth(element.live_window_width);
                lw.setLiveWindowHeight(element.live_window_height);
                lw.setLiveWindowUrl(element.live_url);
                lw.setLiveWindowShowExternalBrowserButton(element.live_show_external_browser_button);
                // Replaces whatever tag_name the stored element holds, so every copy carries this
                // same tag.
                lw.setLiveWindowTag("Live");
                localLiveWindows.add(lw);
            }
        }
        return localLiveWindows;
    }

    /**
     * Public, unlike the other holders, so callers of getLiveWindowData can read its items through
     * either the public fields or the accessor pairs over them.
     */
    public static class LiveWindow {
        public String name;
        public int live_window_width;
        public int live_window_height;
        public String live_url;
        public boolean live_show_external_browser_button;
        public String tag_name;

        /**
         * Leaves every field at its default; getLiveWindowData fills its copies through the
         * setters afterwards.
         */
        public LiveWindow() {

        }

        /**
         * Sets all six fields at once; the first parameter goes into the field called name.
         */
        public LiveWindow(String live_window_name, int live_window_width, int live_window_height, String live_url,
                          boolean live_show_external_browser_button, String tag_name) {
            this.name = live_window_name;
            this.live_window_width = live_window_width;
            this.live_window_height = live_window_height;
            this.live_url = live_url;
            this.live_show_external_browser_button = live_show_external_browser_button;
            this.tag_name = tag_name;
        }

        public String getLiveWindowName() {
            return name;
        }

        public void setLiveWindowName(String live_window_name) {
            this.name = live_window_name;
        }

        public int getLiveWindowWidth() {
            return live_window_width;
        }

        public void setLiveWindowWidth(int live_window_width) {
            this.live_window_width = live_window_width;
        }

        public int getLiveWindowHeight() {
            return live_window_height;
        }

        public void setLiveWindowHeight(int live_window_height) {
            this.live_window_height = live_window_height;
        }

        public String getLiveWindowUrl() {
            return live_url;
        }

        public void setLiveWindowUrl(String live_url) {
            this.live_url = live_url;
        }

        public boolean getLiveWindowShowExternalBrowserButton() {
            return live_show_external_browser_button;
        }

        public void setLiveWindowShowExternalBrowserButton(boolean live_show_external_browser_button) {
            this.live_show_external_browser_button = live_show_external_browser_button;
        }

        public String getLiveWindowTag() {
            return tag_name;
        }

        public void setLiveWindowTag(String tag_name) {
            this.tag_name = tag_name;
        }

        /**
         * True only when name, both sizes, the button flag and the tag match and then live_url
         * matches too; every other path ends in false. name and tag_name are compared null-safely
         * but live_url is not, so this object's live_url must be non-null, and a null live_url on
         * the other side gives false.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LiveWindow that = (LiveWindow) o;

            if ((name != null ? name.equals(that.name) : that.name == null)
                    && live_window_height == that.live_window_height
                    && live_window_width == that.live_window_width
                    && live_show_external_browser_button == that.live_show_external_browser_button
                    && (tag_name != null ? tag_name.equals(that.tag_name) : that.tag_name == null)){
                if (live_url.equals(that.live_url)) {
                    return true;
                }
            }else {
                return false;
            }

            return false;
        }

        /**
         * Starts from the height rather than a string hash and folds the same six fields that
         * equals checks; live_url must be non-null here too. Example: height 100, name null, width
         * 200 gives 100, then 3100, then 96300 before the url hash is folded in.
         */
        @Override
        public int hashCode() {
            int result = live_window_height;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + live_window_width;
            result = 31 * result + live_url.hashCode();
            result = 31 * result + (live_show_external_browser_button ? 1 : 0);
            result = 31 * result + (tag_name != null ? tag_name.hashCode() : 0);
            return result;
        }
    }
}
