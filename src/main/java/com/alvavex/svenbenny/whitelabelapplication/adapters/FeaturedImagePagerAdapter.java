/*
 * Feeds a ViewPager one page per image of a single product, with the cover first and then its
 * extra images. setProduct rebuilds the URL list and calls notifyDataSetChanged. instantiateItem
 * inflates a page, attaches the click listener and loads that page's URL through the shared
 * ImageLoader, using the cached, fade-in options built in the constructor. destroyItem detaches
 * the page and cancels any load still pending for it. Because getItemPosition reports every page
 * as gone, each data change rebuilds all pages.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.views.FeaturedProductImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pagesuite.umcdroid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This adapter renders the images associated with a product in the UI.
 */
public class FeaturedImagePagerAdapter extends PagerAdapter
{
    /**
     * Perform the necessary work to setup this adapter.
     *
     * @param product The product whose cover and images to render.
     */
    public void setProduct(ProductInfo product)
    {
        // A null product is stored, but the URL list and page count from the previous product stay
        // as they were and no redraw is requested.
        this.product = product;
        if (this.product != null)
        {
            if (imageUrls == null)
            {
                imageUrls = new ArrayList<String>();
            }
            else
            {
                imageUrls.clear();
            }
            // The cover URL always takes position 0, so a product with two extra images gives
            // three pages.
            imageUrls.add(this.product.getCoverUrl());
            if(this.product.getImageUrls() != null)
            {
                imageUrls.addAll(this.product.getImageUrls());
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount()
    {
        return imageUrls != null ? imageUrls.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        final FeaturedProductImageView imageView;
        if (container == null)
        {
            imageView = null;
        }
        else
        {
            // Inflated without attaching, so the page is added to the container exactly once,
            // below, after it is bound.
            imageView = (FeaturedProductImageView) LayoutInflater.from(container.getContext()).inflate(R.layout.product_image, container, false);
            imageView.setProductInfo(product);

            // Bind the ui
            final ImageView image = (ImageView) imageView.findViewById(android.support.design.R.id.image);
            // The listener is read when the page is created, so a listener assigned later reaches
            // only pages created afterwards.
            image.setOnClickListener(this.clickListener);

            final String imageUrl = imageUrls.get(position);
            ImageLoader.getInstance().displayImage(imageUrl, image, imageLoader);
            container.addView(imageView);
        }

        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
        if (FeaturedProductImageView.class.isInstance(object))
        {
            final ImageView imageView = (ImageView) ((FeaturedProductImageView) object).findViewById(android.support.design.R.id.image);
            if (imageView != null)
            {
                // Cancelling keeps a late download from filling an image view that is no longer
                // shown.
                ImageLoader.getInstance().cancelDisplayTask(imageView);
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        boolean isUpToDate = (view == object);

        return isUpToDate;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE makes the ViewPager drop and re-create every page after
        // notifyDataSetChanged, so a new product's images replace the old ones.
        return POSITION_NONE;
    }

    /**
     * Assign an {@link android.view.View.OnClickListener} that will be applied to all images associated with the product.
     *
     * @param clickListener An event listener that is notified anytime the user touches one of the images.
     */
    public void setOnImageClickListener(View.OnClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    private final DisplayImageOptions imageLoader;
    private View.OnClickListener clickListener;
    private List<String> imageUrls;
    private ProductInfo product;

    public FeaturedImagePagerAdapter()
    {
        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true).cacheOnDisk(true).displayer(new FadeInBitmapDisplayer(250));
        imageLoader = builder.build();
    }
}
