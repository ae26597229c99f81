/*
 * Pages through a sorted set of products, one preview page each, and narrows that set by an
 * integer mode through the nested filter. allProducts holds every product added and
 * visibleProducts the current filter result, both ordered by ModeProductAdapter's comparator.
 * getCount, getProduct and findPosition read only the visible set. performFiltering builds a new
 * set from allProducts under the lock that addProducts and clearProducts also take, and
 * publishResults copies that set into visibleProducts and redraws. Pages removed by destroyItem go
 * onto a stack, and instantiateItem reuses them before inflating new ones.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView;
import com.alvavex.svenbenny.whitelabelapplication.views.ProductPreviewItemView;
import com.alvavex.svenbenny.whitelabelapplication.views.ViewCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pagesuite.umcdroid.R;

import common.widget.filter.TypedFilter;

import java.util.Collection;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

public class ProductPreviewAdapter extends PagerAdapter implements Filterable
{
    @Override
    public Filter getFilter()
    {
        return getProductFilter();
    }

    /**
     * The productId and productType given here are read only by mode 3 of the filter, which keeps
     * that single product.
     */
    public ProductPreviewAdapter(Context context, Set<ProductInfo> products, long productId, int productType)
    {
        this.context = context;

        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(R.color.brand_background_color);
        builder.showImageOnLoading(R.color.brand_background_color);
        builder.showImageOnFail(R.drawable.issue_cover_thumbnail);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.displayer(new FadeInBitmapDisplayer(250));
        imageOptions = builder.build();

        recycledViews = new Stack<View>();

        // Both sets use the same comparator, so products it ranks equal collapse into one entry,
        // and page positions follow its order.
        allProducts = new TreeSet<ProductInfo>(ModeProductAdapter.getProductComparator());
        if (products != null)
        {
            allProducts.addAll(products);
        }

        visibleProducts = new TreeSet<ProductInfo>(ModeProductAdapter.getProductComparator());
        // Until a filter runs, every product is visible.
        visibleProducts.addAll(allProducts);

        filter = new PreviewFilter();

        issueId = productId;
        this.productType = productType;
    }

    /**
     * Walks the visible set in order until the counter reaches position, so the cost grows with
     * position; with three visible products, position 2 gives the third, and position 3 or a
     * negative value gives null.
     */
    public ProductInfo getProduct(int position)
    {
        ProductInfo product = null;

        int i = 0;
        for (ProductInfo temp : visibleProducts)
        {
            if (i == position)
            {
                product = temp;
                break;
            }
            i++;
        }

        return product;
    }

    /**
     * Find the position of the given product ID inside the adapter.
     *
     * @param productId   The ID of the product to find.
     * @param productType The type of the product to find.
     * @return The position of the product or the number of visible products if it could not be found.
     */
    public int findPosition(long productId, int productType)
    {
        // The counter stops at the first product matching both ID and type; with visible products
        // A, B, C, finding C gives 2, and a product not present gives 3, the count, which is not a
        // valid page.
        int position = 0;

        for (ProductInfo productInfo : visibleProducts)
        {
            if (productInfo.getId() == productId && productInfo.getType() == productType)
            {
                break;
            }
            position++;
        }

        return position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        final View pageView;
        // Reusing a page from the stack skips inflation; the page destroyed last is reused first,
        // and its product, title and description are rebound below.
        if (recycledViews.isEmpty())
        {
            pageView = LayoutInflater.from(context).inflate(R.layout.issue_preview_item, container, false);
        }
        else
        {
            pageView = recycledViews.pop();
        }

        final ProductPreviewItemView previewItemView = (ProductPreviewItemView) ViewCache.findCachedView(pageView, R.id.issue_preview_item_frame);
        // The product is looked up by position in the visible set, so position must be below
        // getCount.
        final ProductInfo product = getProduct(position);

        // Cache the results
        final TextView productTitleTxtView = (TextView) ViewCache.findCachedView(previewItemView, R.id.product_title);
        final TextView productDescriptionTxtView = (TextView) ViewCache.findCachedView(previewItemView, R.id.product_description);
        final FavoriteStarView favoriteButton = (FavoriteStarView) ViewCache.findCachedView(previewItemView, R.id.favorite_button);
        final ProgressBar productProgressBar = (ProgressBar) ViewCache.findCachedView(previewItemView, R.id.download_progress);

        // Bind the ui
        previewItemView.setProduct(product);

        // States 2 and 3 carry download progress
        if (product.getState() == 2 || product.getState() == 3)
        {
            final Pair<Long, Long> progressPair = product.getDownloadProgress();
            // The pair's second value is used as the maximum and its first as the current
            // progress; both are narrowed to int for the bar.
            productProgressBar.setMax(progressPair.second.intValue());
            productProgressBar.setProgress(progressPair.first.intValue());
        }

        previewItemView.onStateChanged();

        productTitleTxtView.setText(product.getTitle());
        productDescriptionTxtView.setText(product.getDescription());
        container.addView(pageView);
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        View v = (View) object;
        // The cover is found by the image id through ViewCache; if the page has none, no load is
        // cancelled.
        ImageView cover = (ImageView) ViewCache.findCachedView(v, android.support.design.R.id.image);
        if (cover != null)
        {
            ImageLoader.getInstance().cancelDisplayTask(cover);
        }

        container.removeView(v);
        // The removed page is kept on the stack for the next instantiateItem rather than
        // discarded.
        recycledViews.push(v);
    }

    @Override
    public int getCount()
    {
        return visibleProducts.size();
    }

    @Override
    public boolean isViewFromObject(View v, Object object)
    {
        boolean isValid = (v == object);
        return isValid;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Returning POSITION_NONE makes the ViewPager re-create every page whenever
        // notifyDataSetChanged runs, which publishResults relies on after changing the visible
        // set.
        return POSITION_NONE;
    }

    /**
     * Add the provided products to the master list of products.
     *
     * @param products The products to add.
     * @return True if the collection changed.
     */
    public boolean addProducts(Collection<ProductInfo> products)
    {
        // Only the master set changes; products the comparator ranks equal to an existing one are
        // not added, and pages keep the old visible set until the filter runs again.
        synchronized (lock)
        {
            return allProducts.addAll(products);
        }
    }

    /**
     * Flush all the products from this adapter.
     */
    public void clearProducts()
    {
        synchronized (lock)
        {
            // As with addProducts, the visible products stay on screen until the filter runs
            // again.
            allProducts.clear();
        }
    }

    /**
     * Get the list of products that are currently being displayed.
     *
     * @return The sorted set of visible products.
     */
    public TreeSet<ProductInfo> getVisibleProducts()
    {
        // The live set is returned, so changing it alters what getCount and getProduct report
        // without any redraw.
        return visibleProducts;
    }

    /**
     * Run the filter again with the last used mode.
     */
    public void applyFilter()
    {
        // Before any filtering has run, mode holds its default 0, so a first call filters with
        // mode 0.
        filter.filter(filter.mode);
    }

    public PreviewFilter getProductFilter()
    {
        return filter;
    }

    public class PreviewFilter extends TypedFilter<Integer>
    {
        @Override
        protected Filter.FilterResults performFiltering(final Integer mode)
        {
            this.mode = mode;

            final Filter.FilterResults results = new Filter.FilterResults();

            // An empty master set yields a count of 0 and null values, so publishResults leaves
            // the visible set empty.
            if (allProducts.isEmpty())
            {
                results.count = 0;
            }
            else
            {
                // Sort into modes
                final TreeSet<ProductInfo> filteredProducts = new TreeSet<ProductInfo>(ModeProductAdapter.getProductComparator());
                // The lock keeps addProducts and clearProducts from changing allProducts while
                // this loop walks it.
                synchronized (lock)
                {
                    for (final ProductInfo product : allProducts)
                    {
                        switch (mode)
                        {
                            // Mode 0 keeps products marked for the issues grid but drops type-1
                            // products that are already entitled; an entitled product of any other
                            // type stays.
                            case 0:
                                if (product.isDisplayInIssuesGrid())
                                {
                                    if (product.getType() == 1)
                                    {
                                        if (!product.isEntitled())
                                        {
                                            filteredProducts.add(product);
                                        }
                                    }
                                    else
                                    {
                                        filteredProducts.add(product);
                                    }
                                }
                                break;
                            case 1:
                                // Mode 1 keeps entitled products of any type.
                                if (product.isEntitled())
                                {
                                    filteredProducts.add(product);
                                }
                                break;
                            case 3:
                                // Only the product given to the constructor
                                if (product.getType() == productType && product.getId() == issueId)
                                {
                                    filteredProducts.add(product);
                                }
                                break;
                            // Any other mode, including 2, keeps every product.
                            default:
                                filteredProducts.add(product);
                                break;
                        }
                    }
                }

                results.count = filteredProducts.size();
                results.values = filteredProducts;
            }

            return results;
        }

        @Override
        protected void publishResults(Integer constraint, Filter.FilterResults results)
        {
            visibleProducts.clear();
            // A count of -1 restores the full master set; any other count fills the visible set
            // from the filtered values only.
            if (results.count != -1)
            {
                if (results.values != null)
                {
                    visibleProducts.addAll((TreeSet<ProductInfo>) results.values);
                }
            }
            else
            {
                visibleProducts.addAll(allProducts);
            }
            ProductPreviewAdapter.this.notifyDataSetChanged();
        }

        /**
         * The last mode passed to performFiltering, which applyFilter reuses.
         */
        private int mode;
    }

    private final int productType;
    private final long issueId;
    private PreviewFilter filter;
    private DisplayImageOptions imageOptions;
    private Context context;
    /**
     * Guards allProducts for addProducts, clearProducts and the filter loop; visibleProducts is
     * not accessed under it.
     */
    private final Object lock = new Object();
    private final TreeSet<ProductInfo> allProducts;
    private final TreeSet<ProductInfo> visibleProducts;
    private Stack<View> recycledViews;
}
