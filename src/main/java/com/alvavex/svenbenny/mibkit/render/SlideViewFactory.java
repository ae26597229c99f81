package com.alvavex.svenbenny.mibkit.render;

import android.content.Context;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.ViewportOffsets;
import com.alvavex.svenbenny.mibkit.views.SlideView;

/**
 * Builds the page of a deck for one slide.
 */
public class SlideViewFactory {

    /**
     * @param context   the context to build the views in
     * @param slide     the slide
     * @param issueSize the scaled size of the issue's viewport
     * @param scale     the display scale the slide was parsed with
     * @return a page holding the views of the slide's blocks
     */
    public static SlideView createSlideView(Context context, Slide slide, IssueSize issueSize, float scale) {
        SlideView slideView = new SlideView(context);
        slideView.setBackgroundColor(slide.getBackgroundColor());
        // Offsets are computed once per slide from the current orientation and the issue size,
        // passed height first, then width.
        ViewportOffsets offsets = new ViewportOffsets(context.getResources().getDisplayMetrics(),
                context.getResources().getConfiguration().orientation, issueSize.height, issueSize.width);
        // Blocks are added to the page in the slide's order.
        for (Block block : slide.getBlocks()) {
            FrameLayout.LayoutParams params = RenderUtils.createLayoutParams(block, offsets);
            // No display options are passed, so images use the loader's defaults; the parse scale
            // goes in as the density argument.
            BlockViewBuilder.addBlockViews(context, slideView, block, params, scale, null, offsets);
        }
        return slideView;
    }
}
