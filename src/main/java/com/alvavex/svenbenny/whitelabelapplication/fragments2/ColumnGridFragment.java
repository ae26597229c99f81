/*
 * A grid tab whose filter value is the column count supplied by subclasses. It builds a
 * ModeProductAdapter over the visible products, and that adapter receives the count through its
 * product filter.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments2;

import com.alvavex.svenbenny.whitelabelapplication.ProductList;
import com.alvavex.svenbenny.whitelabelapplication.adapters.ModeProductAdapter;
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter;

public abstract class ColumnGridFragment extends BaseListFragment {
    public abstract Integer getColumns();

    @Override
    public Object getFilter() {
        return getColumns();
    }

    @Override
    protected ProductGridAdapter<Integer> createAdapter(ProductList products) {
        return new ModeProductAdapter(getContext(), products.getVisibleProducts());
    }

}
