/*
 * Holds one subscription: its id, title, position, description, product identifiers by key,
 * secondary image URLs, image size strings, an availability flag, the ids of its issues and a flag
 * for showing it in the issues grid. The fields are read through getters only, and no setter or
 * constructor fills them. equals and hashCode both cover all eleven fields, so the two stay
 * consistent with each other.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Subscription {

    private long id;
    private String title;
    private int position;
    private String description;
    private HashMap<String, String> product_identifiers;
    private ArrayList<String> secondary_images;
    private String image_width;
    private String image_height;
    private boolean available;
    private ArrayList<Long> issues;
    private boolean display_in_issues_grid;

    public long getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public int getPosition() {
        return this.position;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Returns null for a key absent from product_identifiers. The map itself must be non-null.
     */
    public String getProductIdentifier(String key) {
        return this.product_identifiers.get(key);
    }

    public boolean isAvailable() {
        return this.available;
    }

    /**
     * Reports display_in_issues_grid; unlike the other accessors, it has no get or is prefix.
     */
    public boolean displayInIssuesGrid() {
        return this.display_in_issues_grid;
    }

    public List<String> getSecondaryImages() {
        return this.secondary_images;
    }

    public String getImageWidth() {
        return this.image_width;
    }

    public String getImageHeight() {
        return this.image_height;
    }

    /**
     * Returns the stored ArrayList of issue ids itself, so changes made by the caller also alter
     * this object and its hash.
     */
    public ArrayList<Long> getIssues() {
        return this.issues;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Subscription that = (Subscription) o;

        // The four primitive fields are compared first. Each reference field is then compared
        // null-safely: two nulls match, and null never equals an empty list.
        if (getId() != that.getId()) return false;
        if (getPosition() != that.getPosition()) return false;
        if (isAvailable() != that.isAvailable()) return false;
        if (display_in_issues_grid != that.display_in_issues_grid) return false;
        if (getTitle() != null ? !getTitle().equals(that.getTitle()) : that.getTitle() != null)
            return false;
        if (getDescription() != null ? !getDescription().equals(that.getDescription()) : that.getDescription() != null)
            return false;
        if (product_identifiers != null ? !product_identifiers.equals(that.product_identifiers) : that.product_identifiers != null)
            return false;
        if (secondary_images != null ? !secondary_images.equals(that.secondary_images) : that.secondary_images != null)
            return false;
        if (image_width != null ? !image_width.equals(that.image_width) : that.image_width != null)
            return false;
        if (image_height != null ? !image_height.equals(that.image_height) : that.image_height != null)
            return false;
        return !(getIssues() != null ? !getIssues().equals(that.getIssues()) : that.getIssues() != null);

    }

    @Override
    public int hashCode() {
        // Uses the same scheme as the other model classes: the long id is folded to an int, then
        // each field is mixed in with multiplier 31. Booleans add 1 or 0, and null references add
        // 0.
        int result = (int) (getId() ^ (getId() >>> 32));
        result = 31 * result + position;
        result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
        result = 31 * result + (getDescription() != null ? getDescription().hashCode() : 0);
        result = 31 * result + (product_identifiers != null ? product_identifiers.hashCode() : 0);
        result = 31 * result + (isAvailable() ? 1 : 0);
        result = 31 * result + (display_in_issues_grid ? 1 : 0);
        result = 31 * result + (secondary_images != null ? secondary_images.hashCode() : 0);
        result = 31 * result + (image_width != null ? image_width.hashCode() : 0);
        result = 31 * result + (image_height != null ? image_height.hashCode() : 0);
        result = 31 * result + (getIssues() != null ? getIssues().hashCode() : 0);
        return result;
    }

}
