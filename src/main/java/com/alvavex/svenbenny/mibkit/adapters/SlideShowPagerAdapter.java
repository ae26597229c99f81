/*
 * Adapts a list of blocks into slide pages for a view pager, wrapping each block's views in a new
 * FrameLayout. Page count, the block list and notifyDataSetChanged work together: setBlocks,
 * setLooping and setMinimumCount each refresh the pager. When looping is on, the pager reports a
 * huge page count, and positions are mapped back onto the list by modulo. setPrimaryItem posts a
 * visibility event on the default EventBus once per change of the primary page.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.events.SlideShowVisibilityEvent;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.render.BlockViewBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Adapter for a SlideShow.
 */
public class SlideShowPagerAdapter extends PagerAdapter {

    private final Context context;
    private final DisplayImageOptions displayOptions;
    /**
     * Stays null until setBlocks runs, so getCount reports zero pages before then. When looping,
     * notifyDataSetChanged may append repeated entries to it.
     */
    private ArrayList<Block> blocks = null;
    private final SlideShowBlock slideShow;
    int currentPosition = -1; //last position a visibility event was posted for
    private boolean looping = false;
    /**
     * Holds the number of blocks passed to setBlocks, not counting entries appended later for
     * looping.
     */
    private int blockCount = 0;
    /**
     * Only applies while looping is on.
     */
    private int minimumCount = 0;

    public SlideShowPagerAdapter(Context context, SlideShowBlock slideShowBlock) {
        super();

        this.context = context;
        this.displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.NONE)
                .build();
        this.slideShow = slideShowBlock;
    }


    public void setBlocks(Collection<Block> blocks) {
        this.blocks = new ArrayList<>(blocks);
        this.blockCount = this.blocks.size();
        notifyDataSetChanged();
    }


    /**
     * This property determines if this slide show loops or stops at the last slide.
     */
    public void setLooping(boolean looping) {
        this.looping = looping;
        notifyDataSetChanged();
    }


    public void setMinimumCount(int minimumCount) {
        this.minimumCount = minimumCount;
        notifyDataSetChanged();
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        FrameLayout rootView = new FrameLayout(context.getApplicationContext());

        // The modulo maps the very large looping positions back onto the list, so position 7 with
        // 3 blocks shows block 1.
        Block block = blocks.get(position % blocks.size());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(block.getWidth(), block.getHeight());
        // The left and top margins add the slideshow offsets to the padding. The right and bottom
        // margins use the padding alone.
        lp.setMargins(block.getPaddingLeft() + block.getSlideshowOffsetX(),
                block.getPaddingTop() + block.getSlideshowOffsetY(),
                block.getPaddingRight(),
                block.getPaddingBottom());

        BlockViewBuilder.addBlockViews(context, rootView, block, lp, 1.0f, displayOptions, null);

        container.addView(rootView);

        return rootView;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public int getCount() {
        int size = 0;
        if (this.looping) {
            // This count lets the pager scroll almost without end. It is zero for an empty list,
            // so the modulo in instantiateItem never divides by zero.
            size = blocks != null && !blocks.isEmpty() ? Integer.MAX_VALUE : 0;
        } else {
            size = blocks != null ? blocks.size() : 0;
        }
        return size;
    }


    public int getBlockCount() {
        // Reports the original block count, so entries appended for looping are not counted.
        return blocks == null ? 0 : blockCount;
    }


    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        //blocks are null until setBlocks has been called
        if (blocks != null && currentPosition != position) {
            // Recording the position first means a repeated call for the same page posts no second
            // event.
            currentPosition = position;
            EventBus.getDefault().post(new SlideShowVisibilityEvent(slideShow, position, container));
        }
    }


    @Override
    public void notifyDataSetChanged() {
        if (looping && blocks != null && blockCount > 0 && blocks.size() < minimumCount) {
            // Integer division: 3 blocks with a minimum of 10 gives 3 iterations and 9 appends.
            int numIterations = minimumCount / blockCount;
            int size = blockCount * numIterations;

            // The list grows during the loop, so get(i) can read entries added earlier in it. In
            // that example, the list reaches 12 entries in the original order. Later calls add
            // nothing once the size reaches the minimum.
            for (int i = 0; i < size; i++) {
                blocks.add(blocks.get(i));
            }
        }
        super.notifyDataSetChanged();
    }

    public Block getBlock(int position) {
        return blocks.get(position);
    }
}
