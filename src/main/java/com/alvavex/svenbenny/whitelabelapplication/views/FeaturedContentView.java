/*
 * Shows one featured product as a pager of its images, a title, a scrollable description, an
 * optional subscribe button and a cancel-download group. All of these are refreshed on the main
 * thread whenever the product reports a state change. A click on the view or on an image opens or
 * downloads the issue in states 3 and 4, after clearing any stored search data and setting a read
 * trigger; in other states it posts a preview event for this product alone. Button listeners are
 * bound once a product exists, and download progress is shown as a percentage.
 */
package com.alvavex.svenbenny.whitelabelapplication.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.utils.ClickableAreaPrefs;
import com.alvavex.svenbenny.whitelabelapplication.IssueActions;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.adapters.FeaturedImagePagerAdapter;
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent;
import com.pagesuite.umcdroid.R;

import de.greenrobot.event.EventBus;

public class FeaturedContentView extends ProductItemView2 implements ProductInfo.ProductListener{

    /**
     * Static, so every instance shares these fields; each qualifying click reassigns them.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    private View.OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (product != null) {
                // States 3 and 4 go straight to open-or-download; any other state posts an
                // IssuePreviewEvent limited to this product.
                if (product.getState() == 4 || product.getState() == 3) {
                    IssueActions.openOrDownloadIssue(product);

                    prefs = view.getContext().getSharedPreferences("search_file", 0);
                    editor = prefs.edit();

                    // The saved search entry is removed only if present, and commit writes the
                    // removal synchronously.
                    if(prefs.contains("searched_data")) {
                        editor.remove("searched_data");
                        editor.commit();
                    }

                    ClickableAreaPrefs.init(view.getContext());
                    ClickableAreaPrefs.setTriggerActionRead(1);
                } else {
                    IssuePreviewEvent event = new IssuePreviewEvent();
                    event.mProduct = product;
                    event.mOnlyThisProduct = true;
                    EventBus.getDefault().post(event);
                }
            }
        }
    };

    private FeaturedContentViewPager featuredPager;
    private Button subscribeButton;

    public FeaturedContentView(Context context) {
        this(context, null);
    }

    public FeaturedContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeaturedContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        if (!isInEditMode()) {
            subscribeButton = (Button) findViewById(R.id.subscribe_button);

            // Every listener captures the product, so binding waits for one; if none is set yet,
            // setProduct binds it later.
            if (product != null) {
                bindListeners();
            }

            featuredPager = (FeaturedContentViewPager) findViewById(R.id.featured_content_previews);
            // The layout must contain featured_content_previews, because the pager is used here
            // and in onStateChanged without a null check.
            featuredPager.setOffscreenPageLimit(2);
        }
    }

    /**
     * Each call creates new listeners for the current product and badge frame, replacing earlier
     * ones; buttons absent from the layout are skipped.
     */
    private void bindListeners() {
        setOnClickListener(clickListener);
        if (downloadButton != null) {
            downloadButton.setOnClickListener(new IssueActions.DownloadClickListener(product, badgeFrame));
        }
        if (downloadCancelButton != null) {
            downloadCancelButton.setOnClickListener(new IssueActions.CancelClickListener(product, badgeFrame));
        }
        if (purchaseButton != null) {
            purchaseButton.setOnClickListener(new IssueActions.PurchaseClickListener(product, badgeFrame));
        }
        if (readButton != null) {
            readButton.setOnClickListener(new IssueActions.ResetSearchClickListener(product, badgeFrame));
        }
    }

    @Override
    public void setProduct(ProductInfo productInfo) {
        super.setProduct(productInfo);
        
        if (product != null) {
            bindListeners();
        }
    }

    @Override
    public void onStateChanged() {
        super.onStateChanged();
        if (product != null) {
            // The body touches views, so it runs on the main thread whatever thread reported the
            // state change.
            runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    FeaturedImagePagerAdapter adapter = (FeaturedImagePagerAdapter) featuredPager.getAdapter();
                    // The adapter is created once with the shared click listener and then reused;
                    // later passes only swap its product, and setAdapter is called again so the
                    // pager refreshes.
                    if (adapter == null) {
                        adapter = new FeaturedImagePagerAdapter();
                        adapter.setOnImageClickListener(clickListener);
                    }
                    adapter.setProduct(product);
                    featuredPager.setAdapter(adapter);

                    TextView titleView = (TextView) findViewById(R.id.product_title);
                    titleView.setText(product.getTitle());
                    
                    final TextView descriptionView = (TextView) findViewById(R.id.product_description);
                    if (descriptionView != null) {
                        descriptionView.setText(product.getDescription());
                        descriptionView.setMovementMethod(new ScrollingMovementMethod());
                        descriptionView.setOnTouchListener(new OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                int lines = ((TextView) v).getLineCount();
                                // Example: 8 lines of 20 px is 160 px in a 120 px view, so it
                                // overflows; a drag then stops the parent from intercepting so the
                                // text scrolls, and any other action or fitting text hands control
                                // back.
                                boolean overflowing = (((TextView) v).getLineHeight() * lines) > v.getHeight();
                                int action = event.getAction();
                                if (action == MotionEvent.ACTION_MOVE && overflowing) {
                                    v.getParent().requestDisallowInterceptTouchEvent(true);
                                } else {
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                }
                                // Returning false leaves the event to the TextView and its
                                // scrolling movement method.
                                return false;
                            }
                            
                        });
                    }
                    if (subscribeButton != null) {
                        if (hasSubscriptionOffer()) {
                            subscribeButton.setVisibility(View.VISIBLE);
                            subscribeButton.setOnClickListener(new IssueActions.SubscribeClickListener(product, badgeFrame));
                        } else {
                            subscribeButton.setVisibility(View.GONE);
                        }
                    }

                    // States 2 and 3 show the cancel group; every other state hides it.
                    switch (product.getState()) {
                        case 2:
                        case 3:
                            findViewById(R.id.download_cancel_group).setVisibility(View.VISIBLE);
                            break;
                        default:
                            findViewById(R.id.download_cancel_group).setVisibility(View.GONE);
                            break;
                    }
                }

            });
        }
    }

    @Override
    public void onDownloadProgress(final long downloaded, final long total) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                downloadTextView.setVisibility(VISIBLE);
                // Example: 250 of 1000 gives 25 %. A total of 0 makes the float division infinite
                // or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
                int percent = (int) (((float) downloaded / (float) total) * 100);
                downloadTextView.setText(percent + " %");
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
