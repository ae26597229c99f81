/*
 * Holds library data: ids of available issues and entitlements, expired products with expiry
 * dates, an optional featured item, available and active subscription products, banners with a
 * display time, and a map from category name to issue ids. Three private nested classes hold the
 * structured entries, and public getters flatten them into id lists or single lookups by id. Plain
 * id lists are returned as stored, while the derived lists are rebuilt on each call. equals and
 * hashCode cover all nine fields.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class Library {

    private List<Long> available_issues;
    private List<Long> entitlements;
    private List<ExpiredProduct> expired_products;
    private FeaturedContent featured_content;
    private List<Long> available_subscription_products;
    private List<SubscriptionProduct> active_subscription_products;
    private List<Banner> banners;
    private int banner_display_time;
    /**
     * Maps a category name to the ids of the issues in it. getCategories reads the names, and
     * getIssuesInCategory reads one list.
     */
    private HashMap<String, List<Long>> categories;

    public List<Long> getAvailableIssues() {
        return available_issues;
    }

    public List<Long> getEntitlements() {
        return entitlements;
    }

    /**
     * Returns null when there is no featured content, so callers can check hasFeaturedContent
     * first.
     */
    public String getFeaturedContentType() {
        return (featured_content != null) ? featured_content.content_type : null;
    }

    /**
     * Uses -1 as the result when there is no featured content, since the return type is a
     * primitive long.
     */
    public long getFeaturedContentId() {
        return (featured_content != null) ? featured_content.id : -1L;
    }

    public boolean hasFeaturedContent() {
        return (featured_content != null);
    }

    public List<Long> getAvailableSubscriptionProducts() {
        return available_subscription_products;
    }

    public List<Banner> getBanners() {
        return banners;
    }

    /**
     * Builds a fresh list of ids on every call, in the stored order. It iterates
     * active_subscription_products without a null check, so that field must be set.
     */
    public List<Long> getActiveSubscriptionProducts() {
        List<Long> active_products = new ArrayList<Long>();
        for (SubscriptionProduct active_subscription_product : active_subscription_products) {
            active_products.add(active_subscription_product.id);
        }
        return active_products;
    }

    /**
     * Takes an int id, which is widened to long for the comparison. Returns the expiry of the
     * first matching product, or null if none matches.
     */
    public String getSubscriptionExpiryDate(int id) {
        for (SubscriptionProduct active_subscription_product : active_subscription_products) {
            if (active_subscription_product.id == id) {
                return active_subscription_product.expires_at;
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty list, when expired_products is null. An empty stored list gives
     * an empty result, so callers must check for both cases.
     */
    public List<Long> getExpiredProducts() {
        if (expired_products != null) {
            List<Long> expired_product_ids = new ArrayList<Long>();
            for (ExpiredProduct expired_product : expired_products) {
                expired_product_ids.add(expired_product.issue_id);
            }
            return expired_product_ids;
        } else {
            return null;
        }
    }

    /**
     * Does a linear search by issue id; both a missing list and a missing id give null.
     */
    public String getExpiredProductExpiryDate(long id) {
        if (expired_products != null) {
            for (ExpiredProduct expired_product : expired_products) {
                if (expired_product.issue_id == id) {
                    return expired_product.expires_at;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Copies the map's keys into a new list in the HashMap's iteration order, which is not sorted.
     * Returns an empty list when categories is null.
     */
    public List<String> getCategories() {
        List<String> categoryList = new ArrayList<String>();
        if (categories != null) {
            Collection<String> collection = categories.keySet();
            categoryList.addAll(collection);
        }
        return categoryList;
    }

    /**
     * Returns the stored list itself, or null for a name that is not a key. The categories map
     * must be non-null.
     */
    public List<Long> getIssuesInCategory(String categoryType) {
        return categories.get(categoryType);
    }

    public int getBannerDisplayTime() {
        return banner_display_time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Library library = (Library) o;

        if (banner_display_time != library.banner_display_time) return false;
        if (available_issues != null ? !available_issues.equals(library.available_issues) : library.available_issues != null)
            return false;
        if (getEntitlements() != null ? !getEntitlements().equals(library.getEntitlements()) : library.getEntitlements() != null)
            return false;
        if (expired_products != null ? !expired_products.equals(library.expired_products) : library.expired_products != null)
            return false;
        if (featured_content != null ? !featured_content.equals(library.featured_content) : library.featured_content != null)
            return false;
        if (available_subscription_products != null ? !available_subscription_products.equals(library.available_subscription_products) : library.available_subscription_products != null)
            return false;
        if (active_subscription_products != null ? !active_subscription_products.equals(library.active_subscription_products) : library.active_subscription_products != null)
            return false;
        if (getBanners() != null ? !getBanners().equals(library.getBanners()) : library.getBanners() != null)
            return false;
        // getCategories never returns null, so this check compares the key lists it builds, in map
        // iteration order, rather than the issue id lists.
        return !(getCategories() != null ? !getCategories().equals(library.getCategories()) : library.getCategories() != null);

    }

    @Override
    public int hashCode() {
        int result = (available_issues != null ? available_issues.hashCode() : 0);
        result = 31 * result + (getEntitlements() != null ? getEntitlements().hashCode() : 0);
        result = 31 * result + (expired_products != null ? expired_products.hashCode() : 0);
        result = 31 * result + (featured_content != null ? featured_content.hashCode() : 0);
        result = 31 * result + (available_subscription_products != null ? available_subscription_products.hashCode() : 0);
        result = 31 * result + (active_subscription_products != null ? active_subscription_products.hashCode() : 0);
        result = 31 * result + (getBanners() != null ? getBanners().hashCode() : 0);
        result = 31 * result + banner_display_time;
        result = 31 * result + (getCategories() != null ? getCategories().hashCode() : 0);
        return result;
    }

    /**
     * Holds the featured item, an id and a content type string. equals and hashCode need
     * content_type to be non-null.
     */
    private static class FeaturedContent {

        public long id;
        public String content_type;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FeaturedContent that = (FeaturedContent) o;

            return id == that.id && content_type.equals(that.content_type);

        }

        @Override
        public int hashCode() {
            int result = content_type.hashCode();
            result = 31 * result + (int) (id ^ (id >>> 32));
            return result;
        }

    }

    /**
     * Holds one active subscription product and its expiry string. getSubscriptionExpiryDate
     * searches these by id, and getActiveSubscriptionProducts maps them to ids.
     */
    private static class SubscriptionProduct {

        public long id;
        public String expires_at;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SubscriptionProduct that = (SubscriptionProduct) o;

            return id == that.id && expires_at.equals(that.expires_at);

        }

        @Override
        public int hashCode() {
            int result = (int) (id ^ (id >>> 32));
            result = 31 * result + expires_at.hashCode();
            return result;
        }

    }

    /**
     * Holds one expired product, keyed by issue_id, with its expiry string. Equality and hashing
     * need expires_at to be non-null.
     */
    private static class ExpiredProduct {

        public long issue_id;
        public String expires_at;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ExpiredProduct that = (ExpiredProduct) o;

            return issue_id == that.issue_id && expires_at.equals(that.expires_at);

        }

        @Override
        public int hashCode() {
            int result = (int) (issue_id ^ (issue_id >>> 32));
            result = 31 * result + expires_at.hashCode();
            return result;
        }

    }

}
