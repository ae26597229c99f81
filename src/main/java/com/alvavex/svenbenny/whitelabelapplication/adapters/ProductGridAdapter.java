/*
 * Backs a list in which each adapter row is a horizontal LinearLayout holding one cell per column,
 * with one product per cell. Products are kept in two TreeSets ordered by one static
 * ProductComparator: allProducts holds everything added, and visibleProducts holds what is drawn
 * and counted. getView works out each cell's width from the parent width, buildRow reuses or
 * creates the row and its cells, and bindItemView fills each cell with cover, title, progress,
 * badge, favorite star and action listeners. getFilter returns whatever TypedFilter a subclass
 * installed through setProductFilter.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.IssueActivity;
import com.alvavex.svenbenny.whitelabelapplication.ProductComparator;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.IssueActions.CancelClickListener;
import com.alvavex.svenbenny.whitelabelapplication.IssueActions.DownloadClickListener;
import com.alvavex.svenbenny.whitelabelapplication.IssueActions.DownloadToggleListener;
import com.alvavex.svenbenny.whitelabelapplication.IssueActions.PreviewClickListener;
import com.alvavex.svenbenny.whitelabelapplication.IssueActions.PurchaseClickListener;
import com.alvavex.svenbenny.whitelabelapplication.IssueActions.ResetSearchClickListener;
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView;
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView;
import com.alvavex.svenbenny.whitelabelapplication.views.ViewCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pagesuite.umcdroid.R;

import common.widget.filter.TypedFilter;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public abstract class ProductGridAdapter<FilterType> extends BaseAdapter implements Filterable
{
    @Override
    public Filter getFilter()
    {
        return getProductFilter();
    }

    @Override
    public Object getItem(int position)
    {
        // Treats position as an index into visibleProducts, in comparator order.
        return getProduct(position);
    }

    public ProductGridAdapter(Context context, Set<ProductInfo> products)
    {
        this.context = context;
        // The comparator sets both order and identity: products it ranks equal are kept only once.
        allProducts = new TreeSet<ProductInfo>(productComparator);
        allProducts.addAll(products);
        visibleProducts = new TreeSet<ProductInfo>(productComparator);
        visibleProducts.addAll(allProducts);
        final Resources resources = context.getResources();
        // The column count comes from a resource and must be non-zero, because getCount and
        // getView divide by it.
        columns = resources.getInteger(R.integer.library_grid_items);

        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // The brand colour is shown while loading or for an empty URL, and the thumbnail drawable
        // on failure. Images are cached in memory and on disk and fade in over 250 ms.
        builder.showImageForEmptyUri(R.color.brand_background_color);
        builder.showImageOnLoading(R.color.brand_background_color);
        builder.showImageOnFail(R.drawable.issue_cover_thumbnail);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.displayer(new FadeInBitmapDisplayer(250));
        imageOptions = builder.build();
        // Mode 0 is private mode. Each product id, as a string key, stores whether that product's
        // badge is shown.
        badgePrefs = context.getSharedPreferences("Badge New", 0);
        handler = new Handler(Looper.getMainLooper());
    }

    public void setProductFilter(TypedFilter<FilterType> productFilter)
    {
        filter = productFilter;
    }

    public TypedFilter<FilterType> getProductFilter()
    {
        return filter;
    }

    public TreeSet<ProductInfo> getAllProducts()
    {
        return allProducts;
    }

    public boolean addProducts(Collection <ProductInfo> products)
    {
        synchronized (lock) {
            // Adds only to allProducts and returns true if the set changed; visibleProducts and
            // the view are not updated here.
            return allProducts.addAll(products);
        }
    }


    public void clearProducts()
    {
        synchronized (lock)
        {
            allProducts.clear();
        }
    }

    @Override
    public int getCount()
    {
        // Gives rows, not products: ceil(visible / columns). For example, 7 products in 3 columns
        // give ceil(2.33) = 3 rows, and the last row holds one product and two invisible
        // placeholders.
        return (int) Math.ceil((float) visibleProducts.size() * 1.0f / (float) getColumns());
    }


    /**
     * Walks the set in comparator order until it reaches the index, so each call is linear. An
     * index past the end returns null.
     */
    public ProductInfo getProduct (int position)
    {
        ProductInfo product = null;

        int i = 0;
        for(ProductInfo temp : visibleProducts)
        {
            if(i == position)
            {
                product = temp;
                break;
            }
            i++;
        }

        return product;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int width = 0;
        if (parent != null)
        {
            // Each column gets an equal share of the parent width; with neither parent nor
            // convertView the width stays 0. For example, a parent of 900 px with 3 columns gives
            // 300.
            final int size = parent.getWidth() / columns;
            width = size;
        }
        else if (convertView != null)
        {
            final int size = convertView.getWidth() / columns;
            width = size;
        }

        final Resources resources = context.getResources();

        final int margin;
        margin = (int) resources.getDimension(R.dimen.library_horizontal_margin);
        final int cellMargin = margin / columns;

        // Continuing the example with a margin of 30: cellMargin is 10 and cellWidth is 300 - 40 =
        // 260.
        final int cellWidth = width - (margin + cellMargin);
        return buildRow(position, convertView, cellWidth, margin);
    }

    private LinearLayout buildRow(final int position, View oldLayout, int cellWidth, int margin)
    {
        final LinearLayout layout;
        if (oldLayout != null)
        {
            // A recycled row is assumed to be a LinearLayout built by buildRow.
            layout = (LinearLayout) oldLayout;
        }
        else
        {
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
        }

        for (int i = 0; i < columns; i++)
        {
            // Maps row and column to a product index; row 2 with 3 columns covers products 6, 7
            // and 8.
            final int productIndex = position * columns + i;
            final View existing = layout.getChildAt(i);
            final View cell;

            boolean addNeeded = ((existing == null));

            // Build the cell
            if (productIndex < visibleProducts.size())
            {
                // Returns either the existing cell rebound or a newly inflated view; only the
                // second case needs the swap below.
                final View result = bindItemView(productIndex, existing, cellWidth);

                // Need to create a new view and remove the old one
                if (result != existing)
                {
                    if (existing != null)
                    {
                        layout.removeView(existing);
                    }
                    addNeeded = true;
                }

                cell = result;
                cell.setVisibility(View.VISIBLE);
            }
            else
            {
                // Slots past the last product get a placeholder that is INVISIBLE rather than
                // GONE, so it still takes up its column's width.
                cell = existing != null ? existing : new View(context);
                cell.setVisibility(View.INVISIBLE);
            }

            // Handle layout params
            if (addNeeded)
            {
                // Inserted at index i so the cells keep their column order.
                layout.addView(cell, i);
            }

            // Once the cell is in the LinearLayout, its params are LinearLayout.LayoutParams, so
            // this cast holds.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cell.getLayoutParams();
            layoutParams.width = cellWidth;
            if (i == 0)
            {
                // The outer edges get the full margin and inner edges half, so two neighbouring
                // cells together leave a full margin between them.
                layoutParams.setMargins(margin, 0, margin / 2, 0);
            }
            else if (i == columns - 1)
            {
                layoutParams.setMargins(margin / 2, 0, margin, 0);
            }
            else
            {
                layoutParams.setMargins(margin / 2, 0, margin / 2, 0);
            }
            cell.setLayoutParams(layoutParams);
        }

        return layout;
    }

    private View bindItemView(int position, View convertView, int cellWidth)
    {
        final ProductInfo product = getProduct(position);

        final ProductItemView productItemView;
        // A recycled view is reused only if it is a ProductItemView; anything else is replaced by
        // a new inflation.
        if (convertView == null || !(convertView instanceof ProductItemView))
        {
            productItemView = (ProductItemView) LayoutInflater.from(context).inflate(R.layout.issue_list_item, null, false);
        }
        else
        {
            productItemView = (ProductItemView) convertView;
        }

        // Cache the results
        final ImageView cover = (ImageView) ViewCache.findCachedView(productItemView, android.support.design.R.id.image);
        final View coverFrame = ViewCache.findCachedView(productItemView, R.id.issue_thumbnail_frame);
        final TextView title = (TextView) ViewCache.findCachedView(productItemView, R.id.product_title);
        final TextView description = (TextView) ViewCache.findCachedView(productItemView, R.id.product_description);
        final TextView downloadTextView = (TextView) ViewCache.findCachedView(productItemView, R.id.download_textview);
        final View badgeFrame = ViewCache.findCachedView(productItemView, R.id.badge_frame);
        final Button buyButton = (Button) ViewCache.findCachedView(productItemView, R.id.purchase_button);
        final Button downloadButton = (Button) ViewCache.findCachedView(productItemView, R.id.download_button);
        final Button cancelButton = (Button) ViewCache.findCachedView(productItemView, R.id.download_cancel_button);
        final Button notMyProductButton = (Button) ViewCache.findCachedView(productItemView, R.id.read_button);
        final FavoriteStarView favoriteButton = (FavoriteStarView) ViewCache.findCachedView(productItemView, R.id.favorite_button);
        final ProgressBar productProgressBar = (ProgressBar) ViewCache.findCachedView(productItemView, R.id.download_progress);

        // Bind the ui
        productItemView.setProduct(product);

        // States 2 and 3 carry download progress
        if (product.getState() == 2 || product.getState() == 3)
        {
            final Pair<Long, Long> progressPair = product.getDownloadProgress();
            // The pair's second value sets the bar's maximum and its first value the current
            // progress.
            productProgressBar.setMax(progressPair.second.intValue());
            productProgressBar.setProgress(progressPair.first.intValue());
        }

        // Called only after the product and any progress values have been set on the view.
        productItemView.onStateChanged();

        if (badgeFrame != null)
        {
            // The badge shows only when the preference under this product's id is true; a missing
            // key hides it.
            final int visibility = badgePrefs.getBoolean(String.valueOf(product.getId()), false) ? View.VISIBLE : View.GONE;
            badgeFrame.setVisibility(visibility);
        }

        // Bind the ui
        if (favoriteButton != null)
        {
            // Products of type 1 get no favorite star.
            if (product.getType() == 1)
            {
                favoriteButton.setVisibility(View.GONE);
            }
            else
            {
                favoriteButton.setVisibility(View.VISIBLE);
                // The old listener is removed before setChecked, so restoring the checked state on
                // a recycled star does not fire a listener tied to another product.
                favoriteButton.setOnCheckedChangeListener(null);
                favoriteButton.setChecked(product.isFavorite());
                // The adapter's context must be an IssueActivity, or this cast throws
                // ClassCastException.
                favoriteButton.setOnCheckedChangeListener(new DownloadToggleListener(product, badgeFrame, (IssueActivity) this.context));
            }
        }

        // New listeners are attached on every bind so that recycled buttons act on the product now
        // shown.
        downloadButton.setOnClickListener(new DownloadClickListener(product, badgeFrame));
        cancelButton.setOnClickListener(new CancelClickListener(product, badgeFrame));
        buyButton.setOnClickListener(new PurchaseClickListener(product, badgeFrame));
        notMyProductButton.setOnClickListener(new ResetSearchClickListener(product, badgeFrame));
        ImageLoader.getInstance().displayImage(product.getCoverUrl(), cover, imageOptions);

        // The cover height is the cell width minus padding on both sides, times 1.33. For example,
        // width 260 with padding 10 gives 240 × 1.33 = 319.2, stored as 319.
        final float targetHeight = (cellWidth * 1.0f - context.getResources().getDimension(R.dimen.grid_item_padding) * 2.0f) * 1.33f;
        ViewGroup.LayoutParams coverFrameLayoutParams = coverFrame.getLayoutParams();
        coverFrameLayoutParams.height = (int) targetHeight;
        coverFrame.setLayoutParams(coverFrameLayoutParams);

        cover.setOnClickListener(new PreviewClickListener(product, badgeFrame));

        title.setText(product.getTitle());

        if (description != null)
        {
            description.setText(product.getDescription());
        }

        return productItemView;
    }


    public int getColumns()
    {
        return columns;
    }

    public void setColumns(int columns)
    {
        // Changing the column count changes the row count and cell widths, so the list is notified
        // to rebuild.
        this.columns = columns;
        notifyDataSetChanged();
    }

    public static Comparator<ProductInfo> getProductComparator()
    {
        // One comparator instance is shared by every adapter, so all of their sets sort the same
        // way.
        return productComparator;
    }

    protected final DisplayImageOptions imageOptions;
    protected SharedPreferences badgePrefs;
    protected int columns;
    protected final Context context;
    protected TypedFilter<FilterType> filter;
    protected final TreeSet<ProductInfo> allProducts;
    /**
     * The monitor held by addProducts and clearProducts while they change allProducts.
     */
    protected final Object lock = new Object();
    protected final TreeSet<ProductInfo> visibleProducts;
    private static Comparator<ProductInfo> productComparator = new ProductComparator();
    /**
     * A handler bound to the main thread's looper.
     */
    protected final Handler handler;
}
