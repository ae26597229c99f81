/*
 * Holds a brand id together with its list of Category entries and exposes both through getters.
 * equals and hashCode cover both fields, and two null lists count as equal.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.ArrayList;

public class Categories {

    private long brand_id;
    private ArrayList<Category> categories;

    public long getBrandId() {
        return this.brand_id;
    }

    public ArrayList<Category> getCategories() {
        return this.categories;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Categories that = (Categories) o;

        // The negated ternary is a null-safe list comparison: the lists match when both are null
        // or when they are equal element by element.
        return brand_id == that.brand_id && !(getCategories() != null ? !getCategories()
                .equals(that.getCategories()) : that.getCategories() != null);

    }

    @Override
    public int hashCode() {
        int result = (int) (brand_id ^ (brand_id >>> 32));
        result = 31 * result + (getCategories() != null ? getCategories().hashCode() : 0);
        return result;
    }

}
