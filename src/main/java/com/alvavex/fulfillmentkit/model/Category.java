/*
 * Holds one category's id, name and list of issue ids, read through getters, with value equality
 * over all three fields.
 */
package com.alvavex.fulfillmentkit.model;

import java.util.ArrayList;

public class Category {

    private long id;
    private String name;
    private ArrayList<Long> issue_ids;

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public ArrayList<Long> getIssueIds() {
        return this.issue_ids;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Category category = (Category) o;

        if (getId() != category.getId()) return false;
        if (getName() != null ? !getName().equals(category.getName()) : category.getName() != null)
            return false;
        // Compares issue_ids directly rather than through getIssueIds; two null lists count as
        // equal, but a null list and an empty list do not.
        return !(issue_ids != null ? !issue_ids.equals(category.issue_ids) : category.issue_ids != null);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high half into its low half, then mixes in
        // each field with the multiplier 31.
        int result = (int) (getId() ^ (getId() >>> 32));
        result = 31 * result + (getName() != null ? getName().hashCode() : 0);
        result = 31 * result + (issue_ids != null ? issue_ids.hashCode() : 0);
        return result;
    }

}
