/*
 * Extends the product item with a preview layout: a swipeable pager of the cover and product
 * images, a page indicator, subscribe and sharing buttons, and a scrollable description.
 * setProduct wires each button to an IssueActions listener and fills the pager, so it needs
 * inflation to have run and a non-null product. The download callback runs the base behaviour and
 * then also pulses or stops the pager. onStateChanged always stops the pager pulse after the base
 * class has updated the buttons.
 */
package com.alvavex.svenbenny.whitelabelapplication.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.IssueActivity;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig;
import com.alvavex.svenbenny.whitelabelapplication.IssueActions;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pagesuite.umcdroid.R;

import java.util.ArrayList;
import java.util.List;

public class ProductPreviewItemView extends ProductItemView2 {

    public ProductPreviewItemView(Context context) {
        this(context, null);
    }

    public ProductPreviewItemView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductPreviewItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The base call registers the listener. The lookups go through ViewCache and so reuse the
     * views the base class cached. Each call replaces every click listener with ones bound to the
     * new product, and product is read without a null check, so it must not be null.
     */
    @Override
    public void setProduct(final ProductInfo product) {
        super.setProduct(product);
        final Button purchaseButton = ViewCache.findCachedView(this, R.id.purchase_button);
        final Button downloadButton = ViewCache.findCachedView(this, R.id.download_button);
        final Button downloadCancelButton = ViewCache.findCachedView(this, R.id.download_cancel_button);
        final Button readButton = ViewCache.findCachedView(this, R.id.read_button);
        final View badgeFrame = ViewCache.findCachedView(this, R.id.badge_frame);
        final FavoriteStarView favoriteButton = ViewCache.findCachedView(this, R.id.favorite_button);
        final Button subscribeButton = ViewCache.findCachedView(this, R.id.subscribe_button);
        final Button sharingButton = ViewCache.findCachedView(this, R.id.sharing_button);
        final View tapToRead = ViewCache.findCachedView(this, R.id.tap_to_read);

        downloadButton.setOnClickListener(new IssueActions.DownloadClickListener(product, badgeFrame));
        downloadCancelButton.setOnClickListener(new IssueActions.CancelClickListener(product, badgeFrame));
        purchaseButton.setOnClickListener(new IssueActions.PurchaseClickListener(product, badgeFrame));
        // The read button and the tap-to-read view get the same listener type.
        readButton.setOnClickListener(new IssueActions.ResetSearchClickListener(product, badgeFrame));

        // Detach the listener so that setChecked does not trigger it:
        favoriteButton.setOnCheckedChangeListener(null);

        favoriteButton.setChecked(product.isFavorite());
        favoriteButton.setOnCheckedChangeListener(new IssueActions.DownloadToggleListener(product, badgeFrame, (IssueActivity) getContext()));
        tapToRead.setOnClickListener(new IssueActions.ResetSearchClickListener(product, badgeFrame));


        final PreviewPagerAdapter adapter = new PreviewPagerAdapter();
        final ViewPager pager = ViewCache.findCachedView(this, R.id.issue_preview_image_pager);
        pager.setAdapter(adapter);
        final IssuePreviewPageContainer pageContainer = (IssuePreviewPageContainer) findViewById(R.id.pager_container);
        if (pageContainer != null) {
            pageContainer.setViewPager(pager);
        }
        // Keeps two pages on each side of the current one alive, so neighbouring previews aren't
        // rebuilt while swiping.
        pager.setOffscreenPageLimit(2);
        final Resources resources = getResources();
        pager.setPageMargin(resources.getDimensionPixelSize(R.dimen.issue_preview_item_image_negative_page_margin));
        final List<String> pagerImageUrls = new ArrayList<>();
        // The cover comes first if it has a URL, then the product's other images in order; both
        // may be missing, which leaves an empty pager.
        if (!TextUtils.isEmpty(product.getCoverUrl())) {
            pagerImageUrls.add(product.getCoverUrl());
        }
        final List<String> productImageUrls = product.getImageUrls();
        if (productImageUrls != null) {
            pagerImageUrls.addAll(productImageUrls);
        }
        adapter.setImageUrls(pagerImageUrls);


        final IssuePreviewPageIndicator pageIndicator = (IssuePreviewPageIndicator) findViewById(R.id.pager_indicator);
        if (pageIndicator != null) {
            // With one page or fewer, no indicator is shown, and INVISIBLE keeps its space.
            if (adapter.getCount() > 1) {
                pageIndicator.setViewPager(pager);
                pageIndicator.setVisibility(View.VISIBLE);
            } else {
                pageIndicator.setVisibility(View.INVISIBLE);
            }
        }

        // Shown only while a subscription is offered but none is active.
        if (hasSubscriptionOffer()) {
            subscribeButton.setVisibility(View.VISIBLE);
            subscribeButton.setOnClickListener(new IssueActions.SubscribeClickListener(product, badgeFrame));
        } else {
            subscribeButton.setVisibility(View.GONE);
        }
        sharingButton.setOnClickListener(new IssueActions.ShareClickListener(product, badgeFrame));


    }

    /**
     * Builds one image view per page on demand and removes it when the pager discards it; the view
     * itself is the page key, since isViewFromObject compares by identity.
     */
    private class PreviewPagerAdapter extends PagerAdapter {

        private List<String> imageUrls;

        private final DisplayImageOptions displayOptions;

        /**
         * Loaded images are kept in memory and on disk, and fade in over 250 ms.
         */
        public PreviewPagerAdapter() {
            final DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
            b.cacheInMemory(true);
            b.cacheOnDisk(true);
            b.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(250));
            displayOptions = b.build();
        }

        public void setImageUrls(List<String> imageUrls) {
            // Copies the list, so later changes to the caller's list don't alter the pages until
            // this is called again.
            this.imageUrls = new ArrayList<>(imageUrls);
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final RecyclingImageView view = new RecyclingImageView(container.getContext());
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            lp.setMargins(getResources().getDimensionPixelSize(R.dimen.issue_preview_item_image_margin), 0, getResources().getDimensionPixelSize(R.dimen.issue_preview_item_image_margin), 0);
            view.setLayoutParams(lp);
            view.setPadding(getResources().getDimensionPixelSize(R.dimen.issue_preview_item_image_side_padding), 0, getResources().getDimensionPixelSize(R.dimen.issue_preview_item_image_side_padding), 0);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Starts an asynchronous load into the new view; the page is added and returned before
            // the image arrives.
            ImageLoader.getInstance().displayImage(imageUrls.get(position), view, displayOptions);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Zero pages until setImageUrls has run.
            return imageUrls != null ? imageUrls.size() : 0;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }

        private class RecyclingImageView extends ImageView {

            public RecyclingImageView(final Context context) {
                super(context);
            }

            /**
             * A discarded page stops its pending load and drops its bitmap.
             */
            @Override
            protected void onDetachedFromWindow() {
                // This has been detached from Window, so clear the drawable
                ImageLoader.getInstance().cancelDisplayTask(this);
                setImageDrawable(null);

                super.onDetachedFromWindow();
            }
        }
    }

    /**
     * Private, so these don't replace the base class's helpers of the same name: the base pulses
     * the cover image, these pulse the whole pager, and both run.
     */
    private void startPulseAnimation() {
        final ViewPager pager = (ViewPager) ViewCache.findCachedView(this, R.id.issue_preview_image_pager);
        if (pager != null && pager.getAnimation() == null) {
            final Animation anim = new AlphaAnimation(1.0f, .33f);
            anim.setDuration(1000);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            pager.startAnimation(anim);
        }
    }

    private void stopPulseAnimation() {
        final ViewPager pager = (ViewPager) ViewCache.findCachedView(this, R.id.issue_preview_image_pager);
        if (pager != null) {
            final Animation anim = pager.getAnimation();
            if (anim != null) {
                anim.cancel();
            }
            pager.setAnimation(null);
        }
    }

    @Override
    public void onDownloadProgress(final long downloaded, final long total) {
        super.onDownloadProgress(downloaded, total);
        // Posted, so when called on the main thread it runs after the base class's work; an
        // unknown total pulses the pager and a known one stops it.
        post(new Runnable() {
            @Override
            public void run() {
                if (total <= 0) {
                    startPulseAnimation();
                } else {
                    stopPulseAnimation();
                }
            }
        });
    }

    @Override
    public void onStateChanged() {
        super.onStateChanged();
        // Whatever state was entered, the pager pulse is stopped; the base class's cover pulse for
        // state 5 is not affected.
        post(new Runnable() {
            @Override
            public void run() {
                stopPulseAnimation();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            // The sharing button is shown only when the service's app config exists and enables
            // sharing.
            Button sharingButton = (Button) findViewById(R.id.sharing_button);
            AppConfig appConfig = FulfillmentService.getInstance().getAppConfig();
            if (appConfig != null && appConfig.isSharingEnabled()) {
                sharingButton.setVisibility(View.VISIBLE);
            } else {
                sharingButton.setVisibility(View.GONE);
            }
            TextView descriptionTextView = ((TextView) findViewById(R.id.product_description));
            if (descriptionTextView != null) {
                // Lets a long description scroll inside its own text view.
                descriptionTextView.setMovementMethod(new ScrollingMovementMethod());
            }
        }
    }

}
