/*
 * Holds the data for one issue: numeric ids and position, text fields, content and file URLs,
 * preview image URLs, a map of product identifiers and image dimensions. The fields are read
 * through getters only, and the class has no setter or constructor that fills them. Dates and
 * image sizes are kept as strings and are not parsed. equals and hashCode cover every one of the
 * twelve fields, so two issues are equal only when all of them match.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Issue {

    private long id;
    private int mib_id;
    private int position;
    private String title;
    private String description;
    private String released_at;
    private String content_url;
    private ArrayList<String> preview_images;
    private String additional_file_url;
    private HashMap<String, String> product_identifiers;
    private String image_width;
    private String image_height;

    public long getId() {
        return this.id;
    }

    public int getPosition() {
        return this.position;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the raw released_at string under a different name; no parsing or format check
     * happens here.
     */
    public String getReleaseDate() {
        return this.released_at;
    }

    public String getContentUrl() {
        return this.content_url;
    }

    public int getMibId() {
        return this.mib_id;
    }

    /**
     * Declared as List, but returns the stored ArrayList itself, so a caller that changes the list
     * also changes this issue's preview images.
     */
    public List<String> getPreviewImages() {
        return this.preview_images;
    }

    public String getAdditionalFileUrl() {
        return this.additional_file_url;
    }

    /**
     * Looks up one entry of product_identifiers and returns null for a key that is not in the map.
     * The map must be non-null.
     */
    public String getProductIdentifier(String key) {
        return this.product_identifiers.get(key);
    }

    /**
     * Width and height come back as strings, so callers must parse them before doing arithmetic.
     */
    public String getImageWidth() {
        return this.image_width;
    }

    public String getImageHeight() {
        return this.image_height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Issue issue = (Issue) o;

        // The primitive fields are compared with != first. Each reference field is then compared
        // null-safely, and two nulls count as a match.
        if (getId() != issue.getId()) return false;
        if (getPosition() != issue.getPosition()) return false;
        if (mib_id != issue.mib_id) return false;
        if (getTitle() != null ? !getTitle().equals(issue.getTitle()) : issue.getTitle() != null)
            return false;
        if (getDescription() != null ? !getDescription().equals(issue.getDescription()) : issue.getDescription() != null)
            return false;
        if (released_at != null ? !released_at.equals(issue.released_at) : issue.released_at != null)
            return false;
        if (content_url != null ? !content_url.equals(issue.content_url) : issue.content_url != null)
            return false;
        if (preview_images != null ? !preview_images.equals(issue.preview_images) : issue.preview_images != null)
            return false;
        if (additional_file_url != null ? !additional_file_url.equals(issue.additional_file_url) : issue.additional_file_url != null)
            return false;
        if (product_identifiers != null ? !product_identifiers.equals(issue.product_identifiers) : issue.product_identifiers != null)
            return false;
        if (image_width != null ? !image_width.equals(issue.image_width) : issue.image_width != null)
            return false;
        return !(image_height != null ? !image_height.equals(issue.image_height) : issue.image_height != null);

    }

    @Override
    public int hashCode() {
        // Example: for id 4294967297 (2^32 + 1), the shift gives 1, and (2^32 + 1) XOR 1 is 2^32.
        // Casting that to int gives 0, so here the high and low halves cancel out.
        int result = (int) (getId() ^ (getId() >>> 32));
        result = 31 * result + position;
        result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
        result = 31 * result + (getDescription() != null ? getDescription().hashCode() : 0);
        result = 31 * result + (released_at != null ? released_at.hashCode() : 0);
        result = 31 * result + (content_url != null ? content_url.hashCode() : 0);
        result = 31 * result + mib_id;
        result = 31 * result + (preview_images != null ? preview_images.hashCode() : 0);
        result = 31 * result + (additional_file_url != null ? additional_file_url.hashCode() : 0);
        result = 31 * result + (product_identifiers != null ? product_identifiers.hashCode() : 0);
        result = 31 * result + (image_width != null ? image_width.hashCode() : 0);
        result = 31 * result + (image_height != null ? image_height.hashCode() : 0);
        return result;
    }

}
