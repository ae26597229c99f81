/*
 * Holds the library listing of issue ids, entitlements, featured content, subscription products,
 * banners and category groupings. Its getters flatten the private nested records into ids, dates
 * and lists. Nothing in the class assigns these fields, so their values come from outside it.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Deprecated
public final class Library {

	private static class FeaturedContent {
		public long id;
		public String content_type;
	}

	private static class SubscriptionProduct {
		public long id;
		public String expires_at;
	}

	private static class ExpiredProduct {
		public long issue_id;
		public String expires_at;
	}

	private List<Long> available_issues;
	private List<Long> entitlements;
	private FeaturedContent featured_content;
	private List<Long> available_subscription_products;
	private List<Banner> banners;
	private List<SubscriptionProduct> active_subscription_products;
	private List<ExpiredProduct> expired_products;
	private HashMap<String, List<Long>> categories;
	private int banner_display_time;

	private boolean isUpToDate = false;

	public List<Long> getAvailableIssues() {
		return available_issues;
	}

	public List<Long> getEntitlements() {
		return entitlements;
	}

	public String getFeaturedContentType() {
		return featured_content != null ? featured_content.content_type : null;
	}

	/**
	 * Returns -1 when there is no featured content; use hasFeaturedContent to tell that case
	 * apart.
	 */
	public long getFeaturedContentId() {
		return featured_content != null ? featured_content.id : -1;
	}

	public boolean hasFeaturedContent() {
		return featured_content != null;
	}

	public List<Long> getAvailableSubscriptionProducts() {
		return available_subscription_products;
	}

	public List<Banner> getBanners() {
		return banners;
	}

	/**
	 * Returns only the ids in a new list; throws NullPointerException if
	 * active_subscription_products is null, unlike getExpiredProducts, which returns null.
	 */
	public List<Long> getActiveSubscriptionProducts() {
		List<Long> issueIds = new ArrayList<Long>();
		for (SubscriptionProduct s : active_subscription_products) {
			issueIds.add(s.id);
		}
		return issueIds;
	}

	/**
	 * The int argument is widened to long for the comparison; returns the first matching product's
	 * expiry string, or null if none matches.
	 */
	public String getSubscriptionExpiryDate(int subscriptionId) {
		for (SubscriptionProduct s : active_subscription_products) {
			if (s.id == subscriptionId) {
				return s.expires_at;
			}
		}
		return null;
	}

	public List<Long> getExpiredProducts() {
		List<Long> issueIds = null;
		if (expired_products != null) {
			issueIds = new ArrayList<Long>();
			for (ExpiredProduct e : expired_products) {
				issueIds.add(e.issue_id);
			}
		}
		return issueIds;
	}

	public String getExpiredProductExpiryDate(long issueId) {
		if (expired_products != null) {
			for (ExpiredProduct e : expired_products) {
				if (e.issue_id == issueId) {
					return e.expires_at;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a new list of category names, empty when categories is null; the order follows
	 * HashMap iteration and is not fixed.
	 */
	public List<String> getCategories() {
		List<String> catList = new ArrayList<String>();
		if (categories != null) {
			catList.addAll(categories.keySet());
		}
		return catList;
	}

	/**
	 * Returns null for an unknown category and throws if categories is null; the list returned is
	 * the stored one, not a copy.
	 */
	public List<Long> getIssuesInCategory(String category) {
		return categories.get(category);
	}

	public int getBannerDisplayTime() {
		return banner_display_time;
	}
}
