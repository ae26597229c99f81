package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.mibkit.adapters.IssuePagerAdapter;
import com.alvavex.svenbenny.mibkit.dialogs.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;

/**
 * An overlay page that receives the touch-events first. When the issue shows a tower or a deck, touches that are not
 * kept by the overlay are forwarded to the IssueViewPager.
 */
public class OverlayViewPager extends ViewPager
{
	private static final String TAG = OverlayViewPager.class.getSimpleName();

	private int touchState = 0;

	private static boolean allowTouch = true;

	public OverlayViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);

	}

	public OverlayViewPager(Context context)
	{
		this(context, null);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		if (isOverlayTouch(event))
		{
			touchState = 0;
		}
		else
		{
			touchState = 1;
		}

		final TowerScrollView contentview = (TowerScrollView) findViewById(R.id.TowerView);
		final DeckViewPager deckview = (DeckViewPager) findViewById(R.id.deckViewPager);

		// Get an instance of VerticalFragment to access properties like TowerView
		VerticalFragment fragment = ((IssuePagerAdapter) getAdapter()).getFragmentAt(getCurrentItem());

		// Do nothing if there is neither a visible tower nor a visible deck with content
		if ((contentview.getVisibility() == View.VISIBLE && contentview.getChildCount() != 0)
				|| (deckview.getVisibility() == View.VISIBLE && deckview.getChildCount() != 0))
		{
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			if (!allowTouch)
			{
				if (action == MotionEvent.ACTION_MOVE)
				{
					Logger.debug(TAG, "Steal " + event.getAction() + " finished " + allowTouch);
					return false;
				}
				else if (action == MotionEvent.ACTION_UP)
				{
					allowTouch = true;
					Logger.debug(TAG, "Steal " + event.getAction() + " finished " + allowTouch);
					return false;
				}
				// Any other action resets the state
				allowTouch = true;
				Logger.debug(TAG, "Reset, finished " + allowTouch);
			}

			boolean outsideTower = false;
			if (fragment.getTowerView() == null)
			{
				if (!contentview.isTouchOnContent(event) && !contentview.isTouchOnContent(event))
				{
					outsideTower = true;
				}
			}
			else
			{
				if (!fragment.getTowerView().isTouchOnContent(event))
				{
					outsideTower = true;
				}
			}

			if (allowTouch && (!contentview.isTouchOnContent(event) || (!deckview.canScrollAt(event, touchState)) || outsideTower) && event.getAction() == MotionEvent.ACTION_DOWN)
			{
				allowTouch = false;
				// The gesture is not intercepted and stays with the overlay's children
				Logger.debug(TAG, "First down, Steal " + event.getAction() + " finished " + allowTouch);
				return false;
			}

			Logger.debug(TAG, "Send along " + event.getAction() + " finished " + allowTouch);
			// Events are forwarded to the issue pager
			IssueViewPager pager = (IssueViewPager) ((View) getParent().getParent()).findViewById(R.id.pager);
			pager.onTouchEvent(event);

			return true;
		}
		else
		{
			Logger.debug(TAG, "overlay has neither tower or deck");
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (isOverlayTouch(event))
		{
			touchState = 0;
		}
		else
		{
			touchState = 1;
		}
		return false;
	}

	/**
	 * Returns true when the touch hits no clickable area, no opaque part of an image and no web view.
	 */
	private boolean isOverlayTouch(MotionEvent event)
	{
		boolean isInTouchableOverlay = false;
		final OverlayViewPager overlay = (OverlayViewPager) findViewById(R.id.overlay);

		ClickableAreaBlock.ClickableAreaView cav = MibUtils.findTouchedView(overlay, event, ClickableAreaBlock.ClickableAreaView.class, 0);
		isInTouchableOverlay = (cav == null ? true : false);

		ImageView iv = MibUtils.findTouchedView(overlay, event, ImageView.class, 0);
		if (iv != null)
		{
			if (MibUtils.isTouchOpaque(iv, event))
			{
				isInTouchableOverlay = false;
			}
		}
		WebView wv = MibUtils.findTouchedView(overlay, event, WebView.class, 0);
		isInTouchableOverlay = (wv == null ? isInTouchableOverlay : false);
		return isInTouchableOverlay;
	}

	@Override
	public void setAdapter(PagerAdapter adapter)
	{
		if (IssuePagerAdapter.class.isInstance(adapter) == false)
		{
			throw new IllegalArgumentException("Adapter must be of type OverlayAdapter");
		}
		super.setAdapter(adapter);
	}

}
