/*
 * A product grid adapter with an Integer filter type that installs a ProductFilter over itself and
 * lets callers replace the whole visible product set at once.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters;

import android.content.Context;

import com.alvavex.svenbenny.whitelabelapplication.ProductFilter;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import java.util.Set;
import java.util.TreeSet;

public final class ModeProductAdapter extends ProductGridAdapter<Integer>
{

    public ModeProductAdapter(Context context, Set <ProductInfo>products)
    {
        super(context, products);
        setProductFilter(new ProductFilter(this));
    }

    public void setModeProducts(Integer mode, TreeSet<ProductInfo> products)
    {
        // A null set leaves the visible products unchanged, but the grid is still notified.
        if(products != null && this.visibleProducts != null)
        {
            this.visibleProducts.clear();
            this.visibleProducts.addAll(products);
        }
        this.notifyDataSetChanged();
    }
}
