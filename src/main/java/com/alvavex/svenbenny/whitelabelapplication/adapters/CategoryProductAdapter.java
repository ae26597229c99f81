/*
 * Shows a product grid limited to one category: the constructor installs a CategoryFilter bound to
 * this adapter, and setCategoryProducts swaps the inherited visibleProducts contents for a given
 * set and redraws.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters;

import android.content.Context;

import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.whitelabelapplication.CategoryFilter;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

import java.util.Set;
import java.util.TreeSet;

public class CategoryProductAdapter extends ProductGridAdapter<Category>
{

    public CategoryProductAdapter(Context context, Set <ProductInfo>products)
    {
        super(context, products);
        setProductFilter(new CategoryFilter(this));
    }

    public void setCategoryProducts(Category category, TreeSet<ProductInfo> products)
    {
        // A null set leaves the current products in place, but the redraw below still happens.
        if(products != null && this.visibleProducts != null)
        {
            this.visibleProducts.clear();
            this.visibleProducts.addAll(products);
        }
        this.notifyDataSetChanged();
    }
}
