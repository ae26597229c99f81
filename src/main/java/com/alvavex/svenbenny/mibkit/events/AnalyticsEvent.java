/*
 * Holds one analytics record as a plain mutable object: a screen tag, an event description and a
 * map of named string parameters, along with the string constants used for each of them. Callers
 * create it empty and then fill the public fields directly. Nothing here checks or sends the
 * event.
 */
package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {

    // Screen Names
    public static final String READ_SCREEN = "Reading";

    // Descriptions
    public static final String DESC_APP_EXIT = "App Exit";
    public static final String DESC_ARTICLE_ENTERED = "Article Entered";
    /**
     * The constant used for an article exit carries the text "Article Viewed".
     */
    public static final String DESC_ARTICLE_EXITED = "Article Viewed";
    public static final String DESC_GESTURE = "Gesture";
    public static final String DESC_LINK_INVOKED = "Link Area";
    public static final String DESC_VIDEO_PLAYED = "Video Played";
    public static final String DESC_ARTICLE_SHARED = "Article Shared";
    public static final String DESC_ISSUE_OPENED = "Issue Opened";
    public static final String DESC_ISSUE_DELIVERED = "Issue Delivered";
    public static final String DESC_ISSUE_DELIVERY_FAILED = "Issue Delivery Failed";
    public static final String DESC_ISSUE_DELIVERY_STARTED = "Issue Delivery Started";
    public static final String DESC_VERTICAL_BOOKMARKED = "Vertical Bookmarked";
    public static final String DESC_ITEM_PURCHASED = "Item purchased";

    // Attribute Parameter Names
    public static final String ATTR_PARAM_ARTICLE = "article";
    public static final String ATTR_PARAM_LINK = "link";
    public static final String ATTR_PARAM_LINK_TYPE = "link type";
    public static final String ATTR_PARAM_GESTURE = "gesture";
    public static final String ATTR_PARAM_NAV_METHOD = "navigation method";
    public static final String ATTR_PARAM_VIDEO_ID = "video id";
    public static final String ATTR_PARAM_VIDEO_DURATION = "duration";
    public static final String ATTR_PARAM_SHARE_METHOD = "method";
    public static final String ATTR_PARAM_TYPE = "type";
    public static final String ATTR_PARAM_ISSUE = "issue";
    public static final String ATTR_PARAM_CURRENCY = "currency";
    public static final String ATTR_PARAM_PRICE = "price";

    // Report Attribute Parameter Names
    public static final String REPORT_ATTR_PARAM_ISSUE_SIZE = "issue size";
    public static final String REPORT_ATTR_PARAM_DOWNLOAD_TIME = "download time";
    /**
     * This key and ATTR_PARAM_ARTICLE are the same string, and so are REPORT_ATTR_PARAM_DURATION
     * and ATTR_PARAM_VIDEO_DURATION. If both are put into one mParameters map, the later put
     * replaces the earlier value.
     */
    public static final String REPORT_ATTR_PARAM_EXIT_ARTICLE = "article";
    public static final String REPORT_ATTR_PARAM_PCT_READ = "pct read";
    public static final String REPORT_ATTR_PARAM_DURATION = "duration";

    // Attribute Parameter Names
    public static final String ATTR_PARAM_ARTICLES_READ = "articles read";
    public static final String ATTR_PARAM_SHARED_PAGES = "shared pages";

    /**
     * Public and mutable, so any holder can add to it. Because it is a HashMap, each key keeps
     * only its last value and no insertion order is kept.
     */
    public Map<String, String> mParameters = new HashMap<String, String>();

    /**
     * Both stay null until a caller assigns them.
     */
    public String mEventDescription = null;
    public String mScreenTag = null;

    public AnalyticsEvent() { }

}
