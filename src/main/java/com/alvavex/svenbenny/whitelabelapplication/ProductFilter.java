/*
 * Selects which of a ModeProductAdapter's products to show for a numeric mode and returns them to
 * that adapter through setModeProducts, sorted by the ProductGridAdapter comparator. The mode
 * picks one test, which is applied to each product in turn.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.widget.Filter;

import com.alvavex.svenbenny.whitelabelapplication.adapters.ModeProductAdapter;
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter;

import java.util.Set;
import java.util.TreeSet;

public class ProductFilter extends common.widget.filter.TypedFilter<Integer> {

    private final ModeProductAdapter adapter;

    public ProductFilter(ModeProductAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected Filter.FilterResults performFiltering(Integer mode) {
        final Filter.FilterResults results = new Filter.FilterResults();
        // Copying into a naturally ordered TreeSet collapses products that compare as equal before
        // any test runs.
        Set<ProductInfo> data = new TreeSet<ProductInfo>(adapter.getAllProducts());
        // With no products, count is zero and values stays null, and setModeProducts then receives
        // that null.
        if (data.isEmpty()) {
            results.count = 0;
        } else {
            Set<ProductInfo> filteredData = new TreeSet<ProductInfo>(ProductGridAdapter.getProductComparator());
            for (ProductInfo p : data) {
                // Mode 1 keeps entitled products, mode 2 keeps non-entitled ones, mode 3 keeps
                // those in state 4, and any mode not listed keeps every product.
                switch (mode) {
                    case 1:
                        if (p.isEntitled()) {
                            filteredData.add(p);
                        }
                        break;
                    case 2:
                        if (!p.isEntitled()) {
                            filteredData.add(p);
                        }
                        break;
                    case 3:
                        if (p.getState() == 4) {
                            filteredData.add(p);
                        }
                        break;
                    // Mode 4 keeps only products flagged for the issues grid; among them, type 1
                    // products pass only when not entitled, while other types pass regardless of
                    // entitlement.
                    case 4:
                        if (p.isDisplayInIssuesGrid()) {
                            if(p.getType() == 1){
                                if (!p.isEntitled()) {
                                    filteredData.add(p);
                                }
                            } else {
                                filteredData.add(p);
                            }

                        }
                        break;
                    default:
                        filteredData.add(p);
                        break;
                }
            }
            results.count = filteredData.size();
            results.values = filteredData;
        }
        return results;
    }

    @Override
    protected void publishResults(Integer mode, Filter.FilterResults results) {
        adapter.setModeProducts(mode, (TreeSet<ProductInfo>) results.values);
    }
}
