/*
 * Builds the reading view for one issue. It inflates the main layout and sizes the issue pager and
 * its frame from the issue's dimensions, scaled to the display. It attaches a vertical pager
 * adapter, then picks the scrubber bar, page indicator and swipe settings from the navigation type
 * and the number of verticals. An overlay pager is wired up only when the issue has overlays and
 * is kept the same size as the main pager, and an "Issue Opened" analytics event is posted on the
 * default EventBus. createView is createIssueView without entitlement identifiers.
 */
package com.alvavex.svenbenny.mibkit;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alvavex.svenbenny.mibkit.adapters.IssuePagerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.VerticalPagerAdapter;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent;
import com.alvavex.svenbenny.mibkit.interfaces.DownloadCallback;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;
import com.alvavex.svenbenny.mibkit.views.OverlayViewPager;
import com.alvavex.svenbenny.mibkit.views.RectPageIndicator;
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer;

import de.greenrobot.event.EventBus;

public class IssueViewBuilder {
	private static final String TAG = IssueViewBuilder.class.getSimpleName();

	public View createView(Fragment parent, DownloadCallback downloadCallback, int position, MIBIssue issue) {
		// Both entitlement arguments are null here, and they are passed unchanged into the
		// VerticalPagerAdapter.
		return createIssueView(parent, downloadCallback, position, issue, null,null);
	}

	/**
	 * @param parent                  - Parent Fragment
	 * @param downloadCallback        - callback for streaming image downloads
	 * @param position                - view position
	 * @param issue                   - issue model
	 * @param entitlementIdentifier   - entitlement identifier
	 * @param entitlementIdentifierId - entitlement identifier id
	 */
	public View createIssueView(Fragment parent, DownloadCallback downloadCallback, int position, MIBIssue issue,
	                            String entitlementIdentifier, String entitlementIdentifierId) {
		LayoutInflater inflater = parent.getLayoutInflater(null);
		// The layout is inflated with no root and the view is returned unattached for the caller
		// to place; later code casts this root to RelativeLayout, so main_content must have one at
		// its top.
		View view = inflater.inflate(R.layout.main_content, null);

		IssueViewPager pager = (IssueViewPager) view.findViewById(R.id.pager);
		pager.setMIBIssue(issue);

		IssueSize issueSize = new IssueSize(issue.getIssueHeight(), issue.getIssueWidth());
		float scaleFactor = RenderUtils.getScaleFactor(parent.getResources().getDisplayMetrics(), issueSize);
		// Screen sizes are the issue's design sizes times the display scale factor, truncated; for
		// example a height of 1024 with a factor of 0.75 gives 768.
		int issueHeight = (int) (issue.getIssueHeight() * scaleFactor);
		int issueWidth = (int) (issue.getIssueWidth() * scaleFactor);

		int orientation = parent.getResources().getConfiguration().orientation;

		VerticalPagerAdapter adapter = new VerticalPagerAdapter(parent.getChildFragmentManager(), issue, downloadCallback, parent.getActivity().getApplicationContext(), entitlementIdentifier, entitlementIdentifierId);

		int maxViewportDimension = Math.max(issueHeight, issueWidth);
		// The pager becomes a square of the larger scaled side, so it can hold the issue in either
		// orientation; a locked issue in portrait keeps the layout's own pager size.
		if (!(issue.isLocked() && orientation == Configuration.ORIENTATION_PORTRAIT)) {
			ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
			layoutParams.height = maxViewportDimension;
			layoutParams.width = maxViewportDimension;
			pager.setLayoutParams(layoutParams);
		}

		FrameLayout viewportContainer = (FrameLayout) view.findViewById(R.id.issueViewFrame);

		RelativeLayout.LayoutParams containerLayoutParams;
		// In portrait the frame is issueWidth by issueHeight; in landscape the sides swap, so a
		// 768 by 1024 issue gives a frame 1024 wide and 768 high.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			containerLayoutParams = new RelativeLayout.LayoutParams(issueWidth, issueHeight);
		} else {
			// switch dims if in landscape orientation
			containerLayoutParams = new RelativeLayout.LayoutParams(issueHeight, issueWidth);
		}

		viewportContainer.setLayoutParams(containerLayoutParams);

		// The adapter is set before setCurrentItem so that position is applied to pages the
		// adapter already supplies.
		pager.setAdapter(adapter);
		Resources res = pager.getResources();
		pager.setOffscreenPageLimit(res.getInteger(R.integer.offscreenPageLimit));
		pager.setCurrentItem(position);

		// default to adding a scrubber view
		ScrubberDrawer scrubberView = (ScrubberDrawer) inflater.inflate(R.layout.scrubber_view,
				null);

		// Default navigation shows a scrubber only when there is more than one vertical; it is
		// added to the root at full width with the height from the scrubber dimension resource.
		if (issue.getNavigationType() == MIBIssue.NavigationType.Default) {
			if (issue.getVerticals().size() > 1) {
				scrubberView.setMIBIssue(issue);

				int barHeight = (int) parent.getResources().getDimension(R.dimen.default_scrubber_height);
				RelativeLayout.LayoutParams scrubberLayoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, barHeight);

				((RelativeLayout) view).addView(scrubberView, scrubberLayoutParams);

				// align the scrubber below the pager, at the bottom of the view
				scrubberLayoutParams.addRule(RelativeLayout.BELOW, R.id.pager);
				// These rules go onto the params object already handed to addView, so they take
				// effect at the next layout pass.
				scrubberLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				if (!issue.isIssueNavigationIndicatorsDisabled()) {
					RectPageIndicator abIndicator = (RectPageIndicator) view.findViewById(R.id.indicator);

					abIndicator.setViewPager(pager);
					// Rect heights come from the issue's scales, and the scrubber receives page
					// changes through the indicator.
					abIndicator.setRectHeights(issue.getScales());
					abIndicator.setOnPageChangeListener(scrubberView);
				}
			} else {
				scrubberView.setVisibility(View.GONE);
			}
		} else if (issue.getNavigationType() == MIBIssue.NavigationType.Links
				|| issue.getNavigationType() == MIBIssue.NavigationType.LinksNoChrome) {
			// Links types rely on in-issue links, so swiping is turned off when there are several
			// verticals; the scrubber is hidden in both branches.
			if (issue.getVerticals().size() > 1) {
				// disable swipe
				pager.setUserCanSwipe(false);
				scrubberView.setVisibility(View.GONE);
			} else {
				scrubberView.setVisibility(View.GONE);
			}
		} else if (issue.getNavigationType() == MIBIssue.NavigationType.LinksScrubber) {
			// disable swipe
			if (issue.getVerticals().size() > 1) {
				// LinksScrubber is like Default with swiping turned off and no page indicator
				// attached.
				pager.setUserCanSwipe(false);

				scrubberView.setMIBIssue(issue);

				int barHeight = (int) parent.getResources().getDimension(R.dimen.default_scrubber_height);
				RelativeLayout.LayoutParams scrubberLayoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, barHeight);

				((RelativeLayout) view).addView(scrubberView, scrubberLayoutParams);

				// align the scrubber below the pager, at the bottom of the view
				scrubberLayoutParams.addRule(RelativeLayout.BELOW, R.id.pager);
				scrubberLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);


			} else {
				scrubberView.setVisibility(View.GONE);
			}
		} else {
			scrubberView.setVisibility(View.GONE);
		}

		OverlayViewPager overlayPager = (OverlayViewPager) view.findViewById(R.id.overlay);

		// A null or empty overlay list hides the overlay pager.
		if (issue.getOverlays() != null && issue.getOverlays().size() > 0) {
			// The overlay pager shares the child fragment manager, page limit and start position
			// with the main pager, so both open on the same page.
			overlayPager.setAdapter(new IssuePagerAdapter(parent.getChildFragmentManager(), issue));
			overlayPager.setOffscreenPageLimit(res.getInteger(R.integer.offscreenPageLimit));
			overlayPager.setCurrentItem(position);

			// keep overlay and issue sizes in synch
			if (!(issue.isLocked() && orientation == Configuration.ORIENTATION_PORTRAIT)) {
				ViewGroup.LayoutParams layoutParams = overlayPager.getLayoutParams();
				layoutParams.height = maxViewportDimension;
				layoutParams.width = maxViewportDimension;
				overlayPager.setLayoutParams(layoutParams);
			}
		} else {
			overlayPager.setVisibility(View.GONE);
		}

		/*
		 * Send analytics event
		 */
		AnalyticsEvent analyticsEvent = new AnalyticsEvent();
		analyticsEvent.mEventDescription = "Issue Opened";
		// Both the issue and article parameters carry the issue GUID.
		analyticsEvent.mParameters.put("issue", issue.getIssueGUID());
		analyticsEvent.mParameters.put("article", issue.getIssueGUID());
		EventBus.getDefault().post(analyticsEvent);

		// If the issue has no verticals we're going to set the background of the container. We also add a listener
		// that hides and shows the navigation bar
		if (issue.getVerticals().isEmpty()) {
			viewportContainer.setBackgroundColor(Color.BLACK);
			// Tapping the frame posts a ScrubberEvent with action "toggle" on the default bus for
			// subscribers to show or hide the chrome.
			viewportContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggle chrome
					ScrubberEvent scrubberEvent = new ScrubberEvent();
					scrubberEvent.mAction = "toggle";
					EventBus.getDefault().post(scrubberEvent);
				}
			});
		}

		return view;
	}

}
