/*
 * Displays a product item whose buttons, progress bar and cover image follow the state and
 * download progress of a ProductInfo. setProduct registers this view as the product's listener,
 * and attaching to or detaching from the window re-adds or removes that registration. The product
 * then calls onStateChanged, onDownloadProgress and onPageProgress, and each of these routes its
 * UI work through runOnMainThread. Child views are looked up once in onFinishInflate through
 * ViewCache, so the callbacks depend on inflation having run first. The download bar counts down
 * from its max as bytes arrive; page progress then rescales it to the page count, fills it and
 * fades it out.
 */
package com.alvavex.svenbenny.whitelabelapplication.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.IssueActivity;
import com.alvavex.svenbenny.mibkit.events.ShowArchiveEvent;
import com.alvavex.svenbenny.mibkit.utils.CounterMapStore;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.whitelabelapplication.IssueActions;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pagesuite.umcdroid.R;

import de.greenrobot.event.EventBus;

public abstract class ProductItemView2 extends RelativeLayout implements ProductInfo.ProductListener {

    private static final String TAG = ProductItemView2.class.getSimpleName();
    /**
     * When true, onInterceptTouchEvent claims every touch gesture for this view, so the child
     * buttons stop receiving touches; only enableTouchIntercept sets it, and nothing here clears
     * it.
     */
    protected boolean touchInterceptEnabled = false;
    /**
     * The product whose listener this view is; setProduct replaces it and moves the registration
     * from the old product to the new one.
     */
    protected ProductInfo product;
    protected Button purchaseButton;
    protected Button downloadButton;
    protected Button readButton;
    protected Button downloadCancelButton;
    protected View badgeFrame;
    protected FavoriteStarView favoriteButton;
    protected ProgressBar downloadProgress;
    protected TextView downloadTextView;
    protected TextView productTitle;
    protected ImageView coverImage;
    protected View tapToRead;
    /**
     * When false, the next onDownloadProgress sets the bar to its value directly and then flips
     * this to true, so later updates animate over 500 ms instead.
     */
    protected boolean animateDownloadProgress;

    public void setAnimateDownloadProgress(boolean animateDownloadProgress) {
        this.animateDownloadProgress = animateDownloadProgress;
    }

    /**
     * Setter that ignores a null view, so a layout that lacks one of the optional child views
     * still works with every state branch.
     */
    static void setViewVisibility(final View view, final int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public ProductItemView2(final Context context) {
        this(context, null);
    }

    public ProductItemView2(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductItemView2(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Unregisters from the previous product before switching, so the old product's callbacks no
     * longer reach a view now showing another product; null clears the product without registering
     * anything.
     */
    public void setProduct(final ProductInfo product) {
        if (this.product != null) {
            this.product.removeListener(this);
        }

        this.product = product;
        if (this.product != null) {
            this.product.addListener(this);
        }
    }

    public ProductInfo getProduct() {
        return product;
    }

    /**
     * Listener callbacks may arrive on any thread. On the main thread the work runs at once and
     * takes effect before this call returns; otherwise it is queued through the view's post.
     */
    protected void runOnMainThread(final Runnable runnable) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /**
     * True only when the library lists at least one available subscription product and has no
     * active one; a missing service or library yields false.
     */
    static boolean hasSubscriptionOffer() {
        boolean isSubscriptionOffered = false;
        final FulfillmentService fulfillmentService = FulfillmentService.getInstance();
        if (fulfillmentService != null) {
            final Library library = fulfillmentService.getLibrary();
            if (library != null) {
                isSubscriptionOffered = library.getAvailableSubscriptionProducts() != null
                        && !library.getAvailableSubscriptionProducts().isEmpty()
                        && library.getActiveSubscriptionProducts().isEmpty();
            }
        }
        return isSubscriptionOffered;
    }

    /**
     * Picks a set of visible buttons from the product's numeric state; an unknown state changes no
     * buttons but still refreshes the favourite star below. Each branch hides the views it doesn't
     * use, because the previous state may have left them visible.
     */
    @Override
    public void onStateChanged() {
        if (product != null) {
            switch (product.getState()) {
                case 0:
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Everything is hidden first and the progress bar is reset to zero, so
                            // leftovers from a download are cleared before the purchase button is
                            // shown alone.
                            setViewVisibility(purchaseButton, GONE);
                            setViewVisibility(downloadTextView, GONE);
                            setViewVisibility(downloadButton, GONE);
                            setViewVisibility(readButton, GONE);
                            setViewVisibility(downloadCancelButton, GONE);
                            setViewVisibility(downloadProgress, GONE);
                            if (downloadProgress != null) {
                                downloadProgress.setProgress(0);
                                downloadProgress.setSecondaryProgress(0);
                            }

                            setViewVisibility(purchaseButton, VISIBLE);
                            final String price = product.getPrice();
                            // A null price leaves the button blank, disabled and grey, which
                            // matches the default set in onFinishInflate; with a price the button
                            // takes the brand colours and becomes clickable.
                            if (price != null) {
                                purchaseButton.setText(price);
                                purchaseButton.setBackgroundColor(getResources().getColor(R.color.brand_color));
                                purchaseButton.setTextColor(getResources().getColor(R.color.brand_text_color));
                                purchaseButton.setEnabled(true);
                            } else {
                                purchaseButton.setText(null);
                                purchaseButton.setEnabled(false);
                                purchaseButton.setBackgroundColor(getResources().getColor(R.color.solid_grey_40));
                                purchaseButton.setTextColor(getResources().getColor(R.color.brand_text_color_dimmed));
                            }
                            setViewVisibility(tapToRead, GONE);
                        }
                    });
                    break;
                case 1:
                case 99:
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            setViewVisibility(downloadTextView, GONE);
                            setViewVisibility(purchaseButton, GONE);
                            setViewVisibility(downloadButton, GONE);
                            setViewVisibility(downloadCancelButton, GONE);
                            setViewVisibility(downloadProgress, GONE);
                            setViewVisibility(readButton, GONE);
                            // Type 1 gets INVISIBLE rather than GONE, so the button keeps its
                            // space in the layout while staying hidden; other types get the
                            // download label and a visible button.
                            if (product.getType() != 1) {
                                downloadButton.setText(R.string.store_download_issue_button);
                                setViewVisibility(downloadButton, VISIBLE);
                            } else {
                                setViewVisibility(downloadButton, INVISIBLE);
                            }
                            setViewVisibility(tapToRead, GONE);
                            // Ends any cover pulse started by state 5 or by a download of unknown
                            // size.
                            stopPulseAnimation();
                        }
                    });
                    break;
                case 2:
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            setViewVisibility(purchaseButton, GONE);
                            setViewVisibility(downloadButton, GONE);
                            setViewVisibility(readButton, GONE);
                            setViewVisibility(downloadCancelButton, VISIBLE);
                            setViewVisibility(downloadProgress, VISIBLE);
                            setViewVisibility(downloadTextView, VISIBLE);

                            // Percentage from the product's (downloaded, total) pair: 3 of 4 gives
                            // (int)(0.75 * 100) = 75, and a total of zero or less gives 0 instead
                            // of dividing by it.
                            if (downloadTextView != null) {
                                final Pair<Long, Long> progress = product.getDownloadProgress();
                                final int percentage = (progress.second <= 0) ? 0 : (int) (((float) progress.first / progress.second) * 100);
                                downloadTextView.setText(percentage + " %");
                            }
                            setViewVisibility(tapToRead, GONE);
                        }
                    });
                    break;
                case 3:
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shows the same progress views as state 2, and also shows the
                            // tap-to-read view while the download continues.
                            setViewVisibility(downloadTextView, VISIBLE);
                            if (downloadTextView != null) {
                                final Pair<Long, Long> progress = product.getDownloadProgress();
                                final int percentage = (progress.second <= 0) ? 0 : (int) (((float) progress.first / progress.second) * 100);
                                downloadTextView.setText(percentage + " %");
                            }
                            setViewVisibility(purchaseButton, GONE);
                            setViewVisibility(downloadButton, GONE);
                            setViewVisibility(readButton, GONE);
                            setViewVisibility(downloadCancelButton, VISIBLE);
                            setViewVisibility(downloadProgress, VISIBLE);
                            setViewVisibility(tapToRead, VISIBLE);
                        }
                    });
                    break;
                case 4:
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            setViewVisibility(downloadTextView, GONE);
                            setViewVisibility(purchaseButton, GONE);
                            setViewVisibility(downloadButton, GONE);
                            setViewVisibility(downloadCancelButton, GONE);
                            setViewVisibility(downloadProgress, GONE);
                            setViewVisibility(readButton, VISIBLE);
                            setViewVisibility(tapToRead, GONE);
                            stopPulseAnimation();

                            // On matching devices and OS versions, a counter of exactly 1 posts
                            // one ShowArchiveEvent and resets the counter to 0. Repeated state-4
                            // callbacks therefore post the event only once until the counter is
                            // set again.
                            if (MibUtils.isKindleFire() && MibUtils.isLollipopOrLater()) {
                                if (CounterMapStore.getInstance().getCounter() == 1) {
                                    EventBus.getDefault().post(new ShowArchiveEvent(1));
                                    CounterMapStore.getInstance().setCounter(0);
                                }
                            }
                        }
                    });
                    break;
                case 5:
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            setViewVisibility(downloadTextView, GONE);
                            setViewVisibility(downloadButton, GONE);
                            setViewVisibility(readButton, GONE);
                            setViewVisibility(downloadCancelButton, VISIBLE);
                            setViewVisibility(purchaseButton, GONE);
                            setViewVisibility(downloadProgress, VISIBLE);
                            setViewVisibility(tapToRead, GONE);
                            // The pulse starts only if the bar exists. It lasts until state 1, 99
                            // or 4, or until a download update with a known total, stops it.
                            if (downloadProgress != null) {
                                downloadProgress.setProgress(0);
                                downloadProgress.setSecondaryProgress(0);
                                startPulseAnimation();
                            }
                        }
                    });
                    break;
            }
            // Runs for every state, including unknown ones.
            if (favoriteButton != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Detach the listener so that setChecked does not trigger it:
                        favoriteButton.setOnCheckedChangeListener(null);

                        // The new toggle listener is bound to the current product and the cached
                        // badge frame; the context must be an IssueActivity, or the cast throws
                        // ClassCastException.
                        favoriteButton.setChecked(product.isFavorite());
                        favoriteButton.setOnCheckedChangeListener(new IssueActions.DownloadToggleListener(product,
                                ViewCache.findCachedView(ProductItemView2.this, R.id.badge_frame), (IssueActivity) getContext()));

                        // Only type 0 products show the star.
                        if (product.getType() == 0) {
                            favoriteButton.setVisibility(View.VISIBLE);
                        } else {
                            favoriteButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Fades the cover between full and one-third opacity each second, reversing forever; the
     * null-animation check stops repeated calls from restarting it mid-fade.
     */
    private void startPulseAnimation() {
        if (coverImage != null && coverImage.getAnimation() == null) {
            final Animation anim = new AlphaAnimation(1.0f, .33f);
            anim.setDuration(1000);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            coverImage.startAnimation(anim);
        }
    }

    /**
     * Cancelling alone leaves the animation attached to the view, so it is also cleared;
     * getAnimation then returns null, and a later start can run again.
     */
    private void stopPulseAnimation() {
        if (coverImage != null) {
            final Animation anim = coverImage.getAnimation();
            if (anim != null) {
                anim.cancel();
            }
            coverImage.setAnimation(null);
        }
    }

    @Override
    public void onDownloadProgress(final long downloaded, final long total) {
        // Does nothing when the layout has no progress bar.
        if (downloadProgress != null) {
            downloadProgress.setIndeterminate(false);

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // A total of zero or less means the size is unknown, so the cover pulses
                    // instead of a number being shown.
                    if (total <= 0) {
                        startPulseAnimation();
                    } else {
                        stopPulseAnimation();

                        // The bar's max is the byte total and its progress is the bytes still
                        // missing: 50 of 200 shows 25 % and puts the progress at 200 - 50 = 150.
                        int percentage = (int) ((float) downloaded / total * 100);
                        downloadTextView.setText(percentage + " %");
                        downloadProgress.setMax((int) total);
                        // With nothing downloaded yet, the bar starts full at the total.
                        if (downloaded <= 0) {
                            downloadProgress.setProgress((int) total);
                        }
                        if (!animateDownloadProgress) {
                            downloadProgress.setProgress(downloadProgress.getMax() - (int) downloaded);
                            animateDownloadProgress = true;
                        } else {
                            animateProgressTo(downloadProgress.getMax() - (int) downloaded);
                        }
                    }

                }
            });
        }
    }

    /**
     * Keeps the same fill fraction under a new max: progress 30 of 100, rescaled to a max of 40,
     * becomes (int)(0.3 * 40) = 12.
     */
    private static void scaleProgressBar(final ProgressBar bar, final int newMax) {
        final float pct = bar.getProgress() / (float) bar.getMax();
        final int prog = (int) (pct * newMax);
        bar.setMax(newMax);
        bar.setProgress(prog);
    }

    @Override
    public void onPageProgress(final int progress, final int total) {
        // First page: keeps the current fraction under the page count, then animates the primary
        // fill up to the new max.
        if (progress == 0) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    scaleProgressBar(downloadProgress, total);
                    animateProgressTo(downloadProgress.getMax());
                }
            });
        } else if (progress == total) {
            // All pages done: a 500 ms fade, after which ProgressHideListener hides the bar and
            // restores its alpha.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    com.alvavex.svenbenny.applib.anim.ViewAnimations.fadeOut(downloadProgress, 500, new ProgressHideListener());
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Rescales only if the page count differs from the bar's current max, then
                    // records the current page as secondary progress.
                    if (downloadProgress.getMax() != total) {
                        scaleProgressBar(downloadProgress, total);
                        animateProgressTo(downloadProgress.getMax());
                    }
                    downloadProgress.setSecondaryProgress(progress);
                }
            });
        }
    }

    /**
     * Skipped in the layout editor. Each child is looked up once and stored in this view's tag by
     * ViewCache, so later lookups with the same id, here or in a subclass, reuse it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            coverImage = ViewCache.findCachedView(this, R.id.image);
            purchaseButton = ViewCache.findCachedView(this, R.id.purchase_button);
            downloadButton = ViewCache.findCachedView(this, R.id.download_button);
            readButton = ViewCache.findCachedView(this, R.id.read_button);
            downloadCancelButton = ViewCache.findCachedView(this, R.id.download_cancel_button);
            favoriteButton = ViewCache.findCachedView(this, R.id.favorite_button);
            badgeFrame = ViewCache.findCachedView(this, R.id.badge_frame);
            downloadProgress = ViewCache.findCachedView(this, R.id.download_progress);
            downloadTextView = ViewCache.findCachedView(this, R.id.download_textview);
            productTitle = ViewCache.findCachedView(this, R.id.product_title);
            tapToRead = ViewCache.findCachedView(this, R.id.tap_to_read);

            // Default state
            purchaseButton.setEnabled(false);
            purchaseButton.setBackgroundColor(getResources().getColor(R.color.solid_grey_40));
            purchaseButton.setTextColor(getResources().getColor(R.color.brand_text_color_dimmed));
        }
    }

    /**
     * Turns interception on for good; no method here turns it off.
     */
    public void enableTouchIntercept() {
        touchInterceptEnabled = true;
    }

    /**
     * Returning true sends the rest of the gesture to this view's own onTouchEvent instead of to
     * its children.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        return touchInterceptEnabled;
    }

    /**
     * Builds and starts a 500 ms animation of the bar's primary progress to the given position.
     */
    private void animateProgressTo(final int position) {
        com.alvavex.svenbenny.applib.anim.ViewAnimations.animateProgress(downloadProgress, position, 500).start();
    }

    /**
     * Only the end of the fade is handled: the bar is hidden, its alpha is set back to 1 so a
     * later state can show it at full opacity, and any tint on the cover is cleared.
     */
    private class ProgressHideListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            downloadProgress.setVisibility(View.GONE);
            downloadProgress.setAlpha(1.0f);

            if (coverImage != null) {
                coverImage.setColorFilter(Color.TRANSPARENT);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Stops any pending cover image load and drops the bitmap, then unregisters from the product
     * so a detached view receives no callbacks.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (coverImage != null) {
            ImageLoader.getInstance().cancelDisplayTask(coverImage);
            coverImage.setImageDrawable(null);
        }
        if (product != null) {
            product.removeListener(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Re-registers with the current product after reattachment, pairing with the removal in
     * onDetachedFromWindow.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (product != null) {
            product.addListener(this);
        }
    }
}
