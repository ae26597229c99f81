/*
 * Shows one product's cover tile and mirrors the state of the ProductInfo it listens to. In state
 * 3 it shows a tap-to-read label when the pager marks the tile as centred, state 2 shows the
 * progress bar, and state 5 shows the bar with the image pulsing. Any other state resets the bar,
 * the pulse and the label. Download progress drives the bar as the remaining amount, set directly
 * the first time and animated after that. Views are looked up in onFinishInflate, so earlier
 * updates only store the flag or are skipped.
 */
package com.alvavex.svenbenny.whitelabelapplication.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.anim.ViewAnimations;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.pagesuite.umcdroid.R;

public class FeaturedProductImageView extends RelativeLayout implements ProductInfo.ProductListener {
    private ProductInfo productInfo;
    private ProgressBar progressBar;
    private TextView tapToReadView;
    /**
     * Set by the pager's transformer; it affects the label only while the product is in state 3.
     */
    private boolean tapToReadShown;
    /**
     * False after a reset, so the first progress value is applied at once and later ones are
     * animated.
     */
    private boolean progressInitialized;
    private View imageView;

    public FeaturedProductImageView(Context context) {
        super(context);
    }

    public FeaturedProductImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProductInfo(ProductInfo productInfo) {
        // Unregisters from the previous product so it no longer drives this tile once the tile is
        // reused.
        if (this.productInfo != null) {
            this.productInfo.removeListener(this);
        }
        this.productInfo = productInfo;
        if (this.productInfo != null) {
            this.productInfo.addListener(this);

            if (tapToReadView != null) {
                if (this.productInfo.getState() == 3) {
                    tapToReadView.setVisibility(tapToReadShown ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        progressBar = (ProgressBar) findViewById(R.id.download_progress);
        progressBar.setIndeterminate(false);
        tapToReadView = (TextView) findViewById(R.id.tap_to_read);
        imageView = findViewById(android.support.design.R.id.image);
    }

    @Override
    public void onStateChanged() {
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            // Posted so view changes happen on the UI thread; productInfo is read when the
            // runnable runs, not when the change was reported.
            post(new Runnable() {

                @Override
                public void run() {
                    switch (productInfo.getState()) {
                        case 3:
                            if (tapToReadView != null) {
                                tapToReadView.setVisibility(tapToReadShown ? View.VISIBLE : View.GONE);
                            }
                            break;
                        case 2:
                            progressBar.setVisibility(View.VISIBLE);
                            break;
                        // Although default comes before case 5, matching is by value, so state 5
                        // still reaches its own case; this break keeps default from falling into
                        // it.
                        default:
                            stopPulseAnimation();
                            progressBar.setVisibility(View.INVISIBLE);
                            progressInitialized = false;
                            if (tapToReadView != null) {
                                tapToReadView.setVisibility(View.GONE);
                            }
                            break;

                        case 5:
                            progressBar.setVisibility(View.VISIBLE);
                            startPulseAnimation();
                            break;
                    }
                }
            });
        }
    }

    private void startPulseAnimation() {
        // Starts only when no animation is attached, so repeated calls don't restart the pulse;
        // opacity swings between 1 and 0.33, one second each way, indefinitely.
        if (imageView != null && imageView.getAnimation() == null) {
            Animation pulse = new AlphaAnimation(1.0f, 0.33f);
            pulse.setDuration(1000);
            pulse.setRepeatCount(Animation.INFINITE);
            pulse.setRepeatMode(Animation.REVERSE);
            imageView.startAnimation(pulse);
        }
    }

    private void stopPulseAnimation() {
        if (imageView != null) {
            Animation pulse = imageView.getAnimation();
            if (pulse != null) {
                pulse.cancel();
            }
            // Detaching the animation is what lets startPulseAnimation start a new pulse later.
            imageView.setAnimation(null);
        }
    }

    @Override
    public void onDownloadProgress(final long downloaded, final long total) {
        if (progressBar != null) {
            post(new Runnable() {

                @Override
                public void run() {
                    // A total of zero or less is treated as an unknown size, so the image pulses
                    // instead of the bar showing a value.
                    if (total <= 0) {
                        startPulseAnimation();
                    } else {
                        stopPulseAnimation();
                        progressBar.setMax((int)total);
                        // The bar shows the remaining amount: total 1000 with 250 downloaded shows
                        // 750 of 1000, so it shrinks as the download proceeds; with nothing
                        // downloaded it starts full.
                        if (downloaded <= 0) {
                            progressBar.setProgress((int)total);
                        }
                        if (!progressInitialized) {
                            progressBar.setProgress((int)(total - downloaded));
                            progressInitialized = true;
                        } else {
                            // Later updates pass the new remaining value to ViewAnimations with a
                            // 500 ms duration.
                            ViewAnimations.animateProgress(progressBar, (int)(total - downloaded), 500).start();
                        }
                    }
                }
            });
        }
    }

    /**
     * Called by the pager's transformer on every scroll step; the label changes only in state 3,
     * and otherwise the flag is kept for the next state change.
     */
    public void setTapToReadShown(boolean visible) {
        tapToReadShown = visible;
        if (tapToReadView != null) {
            if (productInfo != null) {
                if (productInfo.getState() == 3) {
                    tapToReadView.setVisibility(tapToReadShown ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public void onPageProgress(int i, int i2) {
    }

}
