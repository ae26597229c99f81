package com.alvavex.svenbenny.whitelabelapplication.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A product's cell in the library grids and the archive list (root of the issue_list_item layout):
 * its buttons, progress and badge follow the product's state.
 */
public class ProductItemView extends ProductItemView2 {

    public ProductItemView(final Context context) {
        super(context);
    }

    public ProductItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the cell again from its product's current state.
     */
    public void refresh() {
        onStateChanged();
    }
}
