/*
 * Holds a slideshow's settings and child blocks, and turns them into a paging view. Setters fill
 * the fields first. createView then inflates the layout, builds a pager adapter over the blocks,
 * adds an optional page indicator and a page transformer, and passes the settings to the pager.
 * startSlideShow, stopSlideShow and setCaption act on the pager built there and do nothing until
 * createView has run. The settings and blocks, but not the views, travel through a Parcel and are
 * read back in the same order they are written.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.mibkit.adapters.SlideShowPagerAdapter;
import com.alvavex.svenbenny.mibkit.transition.FadeInPageTransformer;
import com.alvavex.svenbenny.mibkit.transition.FadePageTransformer;
import com.alvavex.svenbenny.mibkit.transition.NonePageTransformer;
import com.alvavex.svenbenny.mibkit.views.SlideShowPageIndicator;
import com.alvavex.svenbenny.mibkit.views.SlideShowViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SlideShow block
 */
public class SlideShowBlock extends AbstractBlockItem {

	private boolean showIndicator = false;
	private boolean userCanScroll = false;
	private boolean autoPlay = false;
	private int autoPlayInterval = 0;
	private int transitionType = 0;
	private boolean loop = false;
	private boolean smoothScroll = true;
	/**
	 * -1 means unset. createView raises any value below the transition's default duration to that
	 * default, so the unset value becomes the default whenever the default is zero or more.
	 */
	private int scrollDuration = -1;
	private ArrayList<Block> blocks = new ArrayList<Block>();
	private SlideShowPagerAdapter adapter = null;
	private SlideShowViewPager viewPager = null;
	private SlideShowPageIndicator pageIndicator = null;
	private FrameLayout container = null;

	/**
	 * Zero means not set, and createView then leaves the indicator's own colour for that part in
	 * place.
	 */
	private int pageColor = 0;
	private int fillColor = 0;

	private int pendingPage = -1;

	// Caption pattern
	private Pattern slideTagPattern = Pattern.compile("^\\$slideshow-slide-(\\d+)$");

	public SlideShowBlock() {
	}

	public void setShowIndicator(boolean showIndicator) {
		this.showIndicator = showIndicator;
	}

	public void setUserCanScroll(boolean userCanScroll) {
		this.userCanScroll = userCanScroll;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setAutoPlayInterval(int autoPlayInterval) {
		this.autoPlayInterval = autoPlayInterval;
	}

	public void setTransitionType(int transitionType) {
		this.transitionType = transitionType;
	}
	
	public void setLoop(boolean loop) {
		this.loop = loop;
	}
	
	public void setScrollDuration(int scrollDuration) {
		this.scrollDuration = scrollDuration;
	}

	public void addBlock(Block block) {
		blocks.add(block);
	}

	public List<Block> getBlocks() {
		return blocks;
	}

	public void setPageColor(int pageColor) {
		this.pageColor = pageColor;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}
	
	/**
	 * Gets the current slide position.
	 * 
	 * @return the current page if valid, otherwise -1.
	 */
	public int getCurrentPage() {
		// Returns -1 until createView has built the pager.
		return viewPager != null? viewPager.getCurrentItem(): -1;
	}

	@Override
	public View createView(Context context) {
		// A zero interval means unset and is replaced by the resource default. The field keeps the
		// replacement, so later createView calls reuse it.
		if (autoPlayInterval == 0) {
			autoPlayInterval = context.getResources().getInteger(
			    R.integer.default_slideShow_autoPlayInterval);
		}

		// Create and initialize views
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the caller must attach the returned container itself.
		container = (FrameLayout) inflater.inflate(
		    R.layout.slideshow, null);

		viewPager = (SlideShowViewPager) container.findViewById(
		    R.id.view_pager);
		
		// Set the offscreen page limit.
		int offscreenPageLimit = context.getResources().getInteger(
		    R.integer.default_slideShow_offscreenPageLimit);
		viewPager.setOffscreenPageLimit(offscreenPageLimit);
		
		// The adapter receives this block as well as the list of child blocks.
		adapter = new SlideShowPagerAdapter(context, this);
		adapter.setBlocks(blocks);
		adapter.setLooping(loop);
		
		// Set the minimum count in looping mode with the offscreen page limit.
		if (loop) {
			// With an offscreen limit of 2, the adapter is asked for at least 5 items: the current
			// page plus 2 offscreen pages on each side.
			adapter.setMinimumCount(offscreenPageLimit * 2 + 1);
		}
		
		viewPager.setAdapter(adapter);

		// The indicator is looked up only when requested; otherwise pageIndicator stays null.
		if (showIndicator) {
			pageIndicator = (SlideShowPageIndicator) container.findViewById(
			    R.id.slideShowPageIndicator);
			// Set colors for page indicator
			if (pageColor != 0) {
				// The page colour is also used as the stroke colour, so both share one value.
				pageIndicator.setPageColor(pageColor);
				pageIndicator.setStrokeColor(pageColor);
			}
			if (fillColor != 0) {
				pageIndicator.setFillColor(fillColor);
			}

			// Links both ways, so the indicator follows the pager and the pager can reach the
			// indicator.
			pageIndicator.setViewPager(viewPager);
			
			viewPager.setPageIndicator(pageIndicator);
		}
		
		// The generic duration is kept only for transition types that no case below handles.
		int defaultScrollDuration = context.getResources().getInteger(
		    R.integer.
		    default_slideShow_pageTransition_scrollDuration);

		// For example, FADE installs the fade transformer and takes its duration from the fade
		// resource, while NONE forces a duration of 0.
		switch (transitionType) {
		case TransitionType.NONE:
			// NONE also turns off smooth scrolling for automatic slide changes.
			smoothScroll = false;
			// Use NonePageTransformer.
			viewPager.setPageTransformer(false, new NonePageTransformer());
			defaultScrollDuration = 0;
			break;
		
		case TransitionType.SLIDE:
			defaultScrollDuration = context.getResources().getInteger(
			    R.integer.
			    default_slideShow_slidePageTransition_scrollDuration);
			break;
			
		case TransitionType.FADE:
			// Use FadePageTransformer
			viewPager.setPageTransformer(false, new FadePageTransformer());
			defaultScrollDuration = context.getResources().getInteger(
			    R.integer.
			    default_slideShow_fadePageTransition_scrollDuration);
			break;

		// The transformer is built with the pager's current item, read after the adapter is set.
		// This case reuses the slide duration resource, not the fade one.
		case TransitionType.FADEIN:
			// Use FadeInPageTransformer
			viewPager.setPageTransformer(false,
			    new FadeInPageTransformer(viewPager.getCurrentItem()));
			defaultScrollDuration = context.getResources().getInteger(
			    R.integer.
			    default_slideShow_slidePageTransition_scrollDuration);
			break;
			
		// An unknown type installs no transformer and keeps the generic duration.
		default:
			break;
		}
		
		// Apply a lower limit if the duration of the transition effect is
		// longer than the current scroll duration.
		if (scrollDuration < defaultScrollDuration) {
			// For example, a set value of 200 with a transition default of 600 becomes 600. The
			// field itself is overwritten, so the raised value persists.
			scrollDuration = defaultScrollDuration;
		}
		
		// Set the scroll duration for smooth scroll when slides change
		// automatically.
		viewPager.setAutoScrollDuration(scrollDuration);

		// User can scroll page
		viewPager.setUserCanScroll(userCanScroll);

		// Set auto play prperties
		viewPager.setAutoPlayInterval(autoPlayInterval);
		
		// Set smooth scroll when slides change automatically.
		viewPager.setSmoothScroll(smoothScroll);

		// Only the container is returned; the pager, adapter and indicator stay referenced by this
		// block for later calls.
		return container;
	}

	public boolean getAutoPlay() {
		return autoPlay;
	}
	
	/**
	 * Start slide show if a viewPager exists.
	 */
	public void startSlideShow() {
		if (viewPager != null) {
			// autoPlay is copied to the pager on each start, so a change to it takes effect the
			// next time the slideshow starts.
			viewPager.setAutoPlay(autoPlay);
			viewPager.startAutoPlay();
		}
	}

	/**
	 * Stop slide show if a viewPager exists.
	 */
	public void stopSlideShow() {
		if (viewPager != null) {
			viewPager.stopAutoPlay();
		}
	}
	
	/**
	 * @see com.alvavex.svenbenny.mibkit.model.AbstractBlockItem#setCaption(
	 * java.lang.String)
	 */
	@Override
	public void setCaption(String value) {
		// Empty captions, and any caption received before createView, are ignored.
		if (!TextUtils.isEmpty(value) && viewPager != null) {
			if ("$slideshow-slide-first".equals(value)) {
				viewPager.setCurrentItem(0);
			} else if ("$slideshow-slide-last".equals(value)) {
				// The last slide is found from the adapter's block count, not from the pager's
				// item count.
				viewPager.setCurrentItem(adapter.getBlockCount() - 1);
			} else if ("$slideshow-slide-next".equals(value)) {
				// Next and previous move one item from the pager's current position.
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			} else if ("$slideshow-slide-previous".equals(value)) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
			} else {
				// A tag such as "$slideshow-slide-3" captures "3", which is compared as a string
				// with each block's label. The first match wins and is shown without animation. If
				// no block matches, the page is left unchanged.
				Matcher matcher = slideTagPattern.matcher(value);
				if (matcher.matches()) {
					String label = matcher.group(1);
					for (int i = 0; i < adapter.getBlockCount(); i++) {
						Block b = adapter.getBlock(i);
						if (b != null && label.equals(b.getLabel())) {
							viewPager.setCurrentItem(i, false);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Transition types
	 */
	public static class TransitionType {
		public final static int NONE = 0;
		public final static int SLIDE = 1;
		public final static int FADE = 2;
		public final static int FADEIN = 3;
	}
	
	/**
	 * Matching ignores case, so "Fade" gives FADE. Null or unrecognised text gives NONE.
	 */
	public static int parseTransitionType(String transitionType) {
		int result = TransitionType.NONE;

		if (transitionType != null) {
			if (transitionType.equalsIgnoreCase("slide")) {
				result = TransitionType.SLIDE;
			} else if (transitionType.equalsIgnoreCase("fade")) {
				result = TransitionType.FADE;
			} else if (transitionType.equalsIgnoreCase("fadein")) {
				result = TransitionType.FADEIN;
			} else if (transitionType.equalsIgnoreCase("none")) {
				result = TransitionType.NONE;
			}
		}
		return result;
	}

	/************************************************************************
	 * Parcel methods
	 ***********************************************************************/
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match readFromParcel exactly, because fields are read back by
		// position.
		dest.writeParcelable(uri, flags);
		// Each boolean is written as one byte, 1 or 0.
		dest.writeByte(showIndicator ? (byte) 0x01 : (byte) 0x00);
		dest.writeByte(userCanScroll ? (byte) 0x01 : (byte) 0x00);
		dest.writeByte(autoPlay ? (byte) 0x01: (byte) 0x00);
		dest.writeByte(loop ? (byte) 0x01 : (byte) 0x00);
		dest.writeByte(smoothScroll ? (byte) 0x01 : (byte) 0x00);
		dest.writeInt(autoPlayInterval);
		dest.writeInt(transitionType);
		dest.writeInt(scrollDuration);
		// Only the settings and blocks are written; the views are rebuilt by calling createView on
		// the restored block.
		dest.writeList(blocks);

	}

	/**
	 * Used only by CREATOR.
	 */
	private SlideShowBlock(Parcel p) {
		readFromParcel(p);
	}

	private void readFromParcel(Parcel p) {
		uri = p.readParcelable(Uri.class.getClassLoader());
		// Any byte above zero reads back as true.
		showIndicator = (p.readByte() > 0x00) ? true : false;
		userCanScroll = (p.readByte() > 0x00) ? true : false;
		autoPlay = (p.readByte() > 0x00) ? true : false;
		loop = (p.readByte() > 0x00) ? true : false;
		smoothScroll = (p.readByte() > 0x00) ? true : false;
		autoPlayInterval = p.readInt();
		transitionType = p.readInt();
		scrollDuration = p.readInt();
		// Replaces the initial empty list with the list read back using the Block class loader.
		blocks = p.readArrayList(Block.class.getClassLoader());
	}

	public static final Parcelable.Creator<SlideShowBlock> CREATOR = new Parcelable.Creator<SlideShowBlock>() {

		@Override
		public SlideShowBlock createFromParcel(Parcel p) {
			return new SlideShowBlock(p);
		}

		@Override
		public SlideShowBlock[] newArray(int size) {
			return new SlideShowBlock[size];
		}
	};

}
