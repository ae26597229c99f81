/*
 * Shows the products of one Category: the category supplies the fragment's name and its filter,
 * and survives recreation as a JSON string under the "category" key, written in
 * onSaveInstanceState and read back in onCreate.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments2;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.whitelabelapplication.ProductList;
import com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryProductAdapter;
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductGridAdapter;

@SuppressLint("ValidFragment")
public class CategoryFragment extends BaseListFragment {
    static final Gson gson = new GsonBuilder().create();

    private Category category;

    public Category getCategory() {
        return category;
    }

    @Override
    protected ProductGridAdapter<Category> createAdapter(ProductList products) {
      // The adapter receives only the visible products, not the whole list.
      return new CategoryProductAdapter(getContext(), products.getVisibleProducts());
    }

    public CategoryFragment(Category category) {
        // Runs the no-argument constructor first, then takes the name from the category, so the
        // category must not be null.
        this();
        this.name = category.getName();
        this.category = category;
    }

    public CategoryFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if (savedState != null && savedState.containsKey("category")) {
            category = gson.fromJson(savedState.getString("category"), Category.class);
            // A null category is saved as the JSON "null", which reads back as null, so in that
            // case the name stays unchanged.
            if (category != null) {
                name = category.getName();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putString("category", gson.toJson(category));
    }

    @Override
    public Object getFilter() {
        return getCategory();
    }
}
