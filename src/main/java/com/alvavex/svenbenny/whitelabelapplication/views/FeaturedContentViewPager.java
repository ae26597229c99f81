/*
 * Spaces featured pages by a dimension resource and animates swipes, outside the layout editor
 * only. Each page turns 45 degrees about its vertical axis per page of offset and fades to no less
 * than 75% opacity. Only a FeaturedProductImageView at offset exactly 0 shows its tap-to-read
 * label.
 */
package com.alvavex.svenbenny.whitelabelapplication.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.alvavex.svenbenny.mibkit.views.BaseViewPager;
import com.pagesuite.umcdroid.R;

public class FeaturedContentViewPager extends BaseViewPager {

    public FeaturedContentViewPager(Context context) {
        this(context, null);
    }

    public FeaturedContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setPageMargin((int) getResources().getDimension(R.dimen.featured_issue_page_margin));
            setPageTransformer(false, new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    page.setRotationY(-45f * position);
                    // Example: offset 0.5 gives a rotation of -22.5 degrees and alpha max(0.75,
                    // 0.5) = 0.75.
                    page.setAlpha(Math.max(0.75f, 1.0f - Math.abs(position)));
                    if (FeaturedProductImageView.class.isInstance(page)) {
                        ((FeaturedProductImageView)page).setTapToReadShown(position == 0f);
                    }
                }
            });
        }
    }

}
