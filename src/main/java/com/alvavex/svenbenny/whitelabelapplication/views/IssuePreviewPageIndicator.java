package com.alvavex.svenbenny.whitelabelapplication.views;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * The circles under an issue preview's image pager, one per image.
 */
public class IssuePreviewPageIndicator extends CirclePageIndicator {

    public IssuePreviewPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
