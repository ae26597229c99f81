/*
 * Binds ProductInfo items to cells of a product grid. A recycled ProductItemView is reused when
 * one is offered, and otherwise the issue_list_item layout is inflated. Each bind hides all action
 * buttons and badges, starts an asynchronous cover load with a placeholder, and sets the cover
 * height from the column width. It then fills in the title and optional description and finally
 * calls refresh on the cell.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView;
import com.alvavex.svenbenny.whitelabelapplication.views.ViewCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pagesuite.umcdroid.R;

import java.util.List;

public class ProductAdapter extends ArrayAdapter<ProductInfo> {

    /**
     * The options are built once in the constructor and shared by every cell.
     */
    private DisplayImageOptions imageOptions;

    public ProductAdapter(Context context, int resource, List<ProductInfo> issues) {
        super(context, resource, issues);
        DisplayImageOptions.Builder config = new DisplayImageOptions.Builder();
        // The same thumbnail drawable stands in for an empty URL, a failed load and a load in
        // progress.
        config.showImageForEmptyUri(R.drawable.issue_cover_thumbnail);
        config.showImageOnFail(R.drawable.issue_cover_thumbnail);
        config.showImageOnLoading(R.drawable.issue_cover_thumbnail);
        config.cacheInMemory(true);
        config.cacheOnDisk(true);
        // Loaded covers fade in over 250 ms.
        config.displayer(new FadeInBitmapDisplayer(250));
        imageOptions = config.build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductInfo productInfo = getItem(position);
        ProductItemView view = null;
        // The instanceof check already rejects null, and any other kind of recycled view is
        // discarded in favour of a fresh inflation.
        if(convertView != null && convertView instanceof ProductItemView) {
            view = (ProductItemView) convertView;
        } else {
            // Inflating with a null root means the layout_ attributes on the XML root are not
            // applied.
            view = (ProductItemView) LayoutInflater.from(getContext()).inflate(R.layout.issue_list_item,null);
        }

        ImageView issueCoverImage = (ImageView) ViewCache.findCachedView(view, android.support.design.R.id.image);
        TextView issueTitleText = (TextView) ViewCache.findCachedView(view, R.id.product_title);
        TextView issueDescriptionText = (TextView) ViewCache.findCachedView(view, R.id.product_description);
        View purchaseButton = ViewCache.findCachedView(view, R.id.purchase_button);
        View downloadButton = ViewCache.findCachedView(view, R.id.download_button);
        View cancelButton = ViewCache.findCachedView(view, R.id.download_cancel_button);
        View readButton = ViewCache.findCachedView(view, R.id.read_button);
        View badgeFrame = ViewCache.findCachedView(view,R.id.badge_frame);
        View tapToRead = ViewCache.findCachedView(view, R.id.tap_to_read);
        View favoriteButton = ViewCache.findCachedView(view, R.id.favorite_button);

        // All seven action and badge views are hidden on each bind, so state from an item a
        // recycled cell showed earlier does not carry over.
        purchaseButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        readButton.setVisibility(View.GONE);
        badgeFrame.setVisibility(View.GONE);
        tapToRead.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.GONE);


        ImageLoader.getInstance().displayImage(productInfo.getCoverUrl(), issueCoverImage, imageOptions);
        //Items are laid out as 1:1.33, so we need to compute the height based on that.
        float padding = getContext().getResources().getDimension(R.dimen.grid_item_padding);
        int itemsCount = getContext().getResources().getInteger(R.integer.library_grid_items);
        // Each column's share of the parent width. For example, a 1080 px parent with 3 items per
        // row gives w = 360, and padding 16 gives h = (int)(1.33 × 328) = 436.
        int w = parent != null ? parent.getWidth()/itemsCount : 0;
        int h = (int) (1.33f * ((1.0f*w) - padding*2));
        ViewGroup.LayoutParams layoutParams = issueCoverImage.getLayoutParams();
        layoutParams.height = h;
        issueCoverImage.setLayoutParams(layoutParams);

        issueTitleText.setText(productInfo.getTitle());
        // Not every layout has a description view, so it is filled only when present.
        if(issueDescriptionText != null) {
            issueDescriptionText.setText(productInfo.getDescription());
        }

        // Refresh runs only after every field has been bound.
        view.refresh();
        return view;
    }
}
