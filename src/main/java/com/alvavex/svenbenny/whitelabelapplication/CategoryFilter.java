/*
 * Narrows a CategoryProductAdapter's products to those whose id appears in a given Category's
 * issue ids, then hands the sorted result back to that same adapter. performFiltering builds the
 * set, and publishResults passes it to setCategoryProducts together with the category.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.widget.Filter;

import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryProductAdapter;
import com.alvavex.svenbenny.whitelabelapplication.adapters.ModeProductAdapter;

import java.util.Set;
import java.util.TreeSet;

/**
 * Performs the filtering for what products appear in a category.
 */
public class CategoryFilter extends common.widget.filter.TypedFilter<Category> {

    private final CategoryProductAdapter source;

    public CategoryFilter(CategoryProductAdapter source) {
        this.source = source;
    }

    @Override
    protected Filter.FilterResults performFiltering(Category mode) {
        final Filter.FilterResults results = new Filter.FilterResults();
        // Copying into a TreeSet with natural ordering needs ProductInfo to be comparable and
        // drops products that compare as equal.
        Set<ProductInfo> data = new TreeSet<ProductInfo>(source.getAllProducts());
        // An empty source or a null category gives a count of zero and leaves values null, so
        // publishResults then passes null on.
        if (data.isEmpty() || mode==null) {
            results.count = 0;
        } else {
            Set<ProductInfo> filteredData = new TreeSet<ProductInfo>(ModeProductAdapter.getProductComparator());
            for (ProductInfo p : data) {
                if (mode.getIssueIds().contains(p.getId())) {
                    filteredData.add(p);
                }
            }
            results.count = filteredData.size();
            results.values = filteredData;
        }

        return results;
    }

    @Override
    protected void publishResults(Category mode, Filter.FilterResults results) {
        source.setCategoryProducts(mode, (TreeSet<ProductInfo>) results.values);
    }
}
