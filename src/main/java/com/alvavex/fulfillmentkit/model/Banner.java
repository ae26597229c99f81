/*
 * Holds a banner's image and link strings, read and written by Gson through a custom adapter, and
 * compares banners by value on both fields.
 */
package com.alvavex.fulfillmentkit.model;

import com.google.gson.annotations.JsonAdapter;
import com.alvavex.fulfillmentkit.adapter.BannerTypeAdapter2;

/**
 * Gson uses BannerTypeAdapter2 for this class rather than its default reflective field mapping.
 */
@JsonAdapter(BannerTypeAdapter2.class)
public class Banner {
    String image;
    String link;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Banner banner = (Banner) o;

        // Null-safe comparison, so two null images match but null against non-null does not.
        if (getImage() != null ? !getImage().equals(banner.getImage()) : banner.getImage() != null)
            return false;
        // The double negation yields true only when the links match under the same null rules.
        return !(getLink() != null ? !getLink().equals(banner.getLink()) : banner.getLink() != null);
    }

    @Override
    public int hashCode() {
        // A null field contributes 0, so two banners with both fields null both hash to 0.
        int result = getImage() != null ? getImage().hashCode() : 0;
        result = 31 * result + (getLink() != null ? getLink().hashCode() : 0);
        return result;
    }
}
