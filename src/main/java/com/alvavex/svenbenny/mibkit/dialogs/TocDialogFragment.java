/*
 * Shows an issue's table of contents as a dialog. newInstance packs the cover element, the issue
 * and TOC sizes, the source path, the GUID, the version and the lock flag into the arguments.
 * onCreateView parses the cover's vertical.xml to build a deck pager and a tower view sized to the
 * TOC. If no TOC size is declared, the vertical is parsed once to derive a size from its content,
 * clamped to 90% of the display, and then parsed again for rendering. The fragment is registered
 * on the default EventBus only between onStart and onStop, and it dismisses itself on a JumpEvent.
 */
package com.alvavex.svenbenny.mibkit.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.mibkit.adapters.SlideAdapter;
import com.alvavex.svenbenny.mibkit.adapters.TowerScrollAdapter;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.parser.VerticalParser;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.ViewportOffsets;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.TowerContentView;
import com.alvavex.svenbenny.mibkit.views.TowerScrollView;
import com.alvavex.svenbenny.mibkit.views.VerticalView;

import de.greenrobot.event.EventBus;

import org.xml.sax.SAXException;

import java.util.List;

public class TocDialogFragment extends DialogFragment {
	private static final String TAG = TocDialogFragment.class.getSimpleName();

	/**
	 * The cover element's id selects which verticals/<id>/vertical.xml file is rendered. The
	 * issue's lock state is stored as compact and later passed to the tower layout.
	 */
	public static TocDialogFragment newInstance(MIBIssue issue) {
		TocDialogFragment f = new TocDialogFragment();

		// The style must be set before the dialog is created in onCreateDialog, so it is applied
		// here at construction.
		f.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TOCDialogStyle);

		Bundle args = new Bundle();

		args.putParcelable("toc", issue.getCoverElement());
		args.putParcelable("issue_size", new IssueSize(issue.getIssueHeight(), issue.getIssueWidth()));
		args.putParcelable("toc_size", new IssueSize(issue.getTocHeight(), issue.getTocWidth()));
		args.putString("guid", issue.getIssueGUID());
		args.putString("path", issue.getSourceUrl());
		args.putString("version", issue.getVersion());
		args.putBoolean("compact", issue.isLocked());

		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Sets a custom enter/exit animation and a transparent window background, so only the
		// inflated content shows. A tap outside the dialog cancels it.
		dialog.getWindow().getAttributes().windowAnimations = R.style.TOCAnimationStyle;
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();

		Vertical vertical;

		int orientation = getResources().getConfiguration().orientation;
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		String assetsBasePath = getArguments().getString("path");
		String issueGUID = getArguments().getString("guid");

		// Example: base path P and cover id 12 give P/verticals/12/vertical.xml.
		String path = assetsBasePath + "/verticals/" + ((VerticalListElement) args.getParcelable("toc")).getId() + "/vertical.xml";

		// This factor later turns tocSize into pixels.
		float scale = RenderUtils.getScaleFactor(displayMetrics, (IssueSize) args.getParcelable("issue_size"));

		IssueSize tocSize = (IssueSize) args.getParcelable("toc_size");
		// if we don't have a declared TOC size, parse the vertical model to obtain it
		if (tocSize.height < 0 || tocSize.width < 0) {
			try {
				// This sizing parse passes false as the third argument, while the render parse
				// below passes true. If parsing fails or returns null, onCreateView returns null
				// and the dialog has no content view.
				vertical = VerticalParser.parseVertical(path, orientation, false, scale, assetsBasePath, issueGUID);
			} catch (SAXException e) {
				e.printStackTrace();
				vertical = null;
			}
			if (vertical == null) {
				return null;
			}

			int towerHeight = 0;
			int towerWidth = 0;
			int decksHeight = 0;
			int decksWidth = 0;

			if (vertical.getCurrentTower() != null) {
				List<Block> towerBlocks = vertical.getCurrentTower().getBlocks();
				for (Block towerElement : towerBlocks) {
					// Only blocks whose anchor is -1 add to the tower height. The width is that of
					// the widest block, whatever its anchor.
					if (towerElement.getAnchor() == -1) {
						towerHeight += towerElement.getHeight();
					}

					int elementWidth = towerElement.getWidth();
					if (towerWidth < elementWidth) {
						towerWidth = elementWidth;
					}
				}
			}

			if (vertical.getCurrentDeck() != null) {
				List<Slide> deckElements = vertical.getCurrentDeck().getSlides();

				for (Slide deckElement : deckElements) {
					// The deck height is the sum of all slide heights. The deck width is that of
					// the widest block across all slides.
					int deckHeight = deckElement.getHeight();
					decksHeight += deckHeight;

					List<Block> slideElements = deckElement.getBlocks();
					for (Block deckItem : slideElements) {
						int elementWidth = deckItem.getWidth();
						if (decksWidth < elementWidth) {
							decksWidth = elementWidth;
						}
					}
				}


			}

			int maxDisplayWidth = displayMetrics.widthPixels;
			int maxDisplayHeight = displayMetrics.heightPixels;

			// Assume TOC if deck supplied, but make sure to constrain such that the full TOC can display on screen
			int contentHeight = decksHeight > 0 ? decksHeight : towerHeight;
			// set content height to the *smaller* of the tower and decks content
			if (towerHeight > 0) {
				// Example: a tower of 3000 and decks of 1200 end at 1200. A tower of 3000 alone
				// stays 3000. With neither, the height is 0.
				contentHeight = towerHeight;
			}
			if (decksHeight > 0) {
				contentHeight = Math.min(contentHeight, decksHeight);
			}

			// constrain width to 90% of display
			int constrainedWidth = (int) (0.9f * maxDisplayWidth);
			// constrain height to 90% of display
			int constrainedHeight = (int) (0.9f * maxDisplayHeight);

			// calculate actual TOC dimensions
			int tocHeight = Math.min(constrainedHeight, contentHeight);
			// The width is the wider of the tower and deck content, capped at 90% of the display.
			// Example: a 1080x1920 display with 1200x1200 content gives width min(972,1200)=972
			// and height min(1728,1200)=1200.
			int tocWidth = Math.min(constrainedWidth, Math.max(towerWidth, decksWidth));

			// These values replace the negative sizes from the arguments, so the scaling below
			// uses the derived size.
			tocSize.height = tocHeight;
			tocSize.width = tocWidth;

		}

		// The IssueSize constructor takes height first, then width, as in newInstance. The scaled
		// values are truncated to int.
		IssueSize scaledTocSize = new IssueSize((int) (tocSize.height * scale), (int) (tocSize.width * scale));

		Logger.log(TAG, "tocSize[" + scaledTocSize.width + "," + scaledTocSize.height + "] scaled from [" +
				tocSize.width + ',' + tocSize.height + "] using scaleFactor: " + scale);

		try {
			// This second parse, with true as the third argument, builds the model that is
			// actually rendered. A parse failure again returns a null view.
			vertical = VerticalParser.parseVertical(path, orientation, true, scale, assetsBasePath, issueGUID);
		} catch (SAXException e) {
			e.printStackTrace();
			return null;
		}

		FrameLayout frame = (FrameLayout) inflater.inflate(R.layout.toc_dialog, container, false);
		VerticalView verticalView = (VerticalView) frame.findViewById(R.id.verticalFrame);
		// The offsets come from the display and the scaled TOC size and are then zeroed. As a
		// result, the topMargin addition below adds 0.
		ViewportOffsets offsets = new ViewportOffsets(displayMetrics, orientation, scaledTocSize.height, scaledTocSize.width);
		offsets.topOffset = 0;
		offsets.leftOffset = 0;
		DeckViewPager deckViewPager = (DeckViewPager) verticalView.findViewById(R.id.deckViewPager);
		// The deck and tower views are both put in TOC mode. The deck receives an adapter only
		// when the vertical has a deck.
		deckViewPager.setTOC(true);
		if (vertical.getCurrentDeck() != null) {
			deckViewPager.setAdapter(new SlideAdapter(vertical.getCurrentDeck().getSlides(), getActivity(), scaledTocSize, scale));
		}

		Tower tower = vertical.getCurrentTower();
		TowerScrollView towerView = (TowerScrollView) verticalView.findViewById(R.id.TowerView);
		towerView.setTOC(true);
		// The tower receives the scaled size, the compact (lock) flag, the GUID and a 0 argument.
		// This runs even when there is no tower and the view is hidden below.
		towerView.setIssueLayout(scaledTocSize, args.getBoolean("compact"), args.getString("guid"), 0.0f);
		if (tower != null) {
			FrameLayout.LayoutParams towerLayoutParams = (FrameLayout.LayoutParams) towerView.getLayoutParams();
			// honor offset
			towerLayoutParams.topMargin += offsets.topOffset;
			// The tower height is the scaled TOC height, capped at the screen height.
			towerLayoutParams.height = Math.min(displayMetrics.heightPixels, scaledTocSize.height);
			towerView.setLayoutParams(towerLayoutParams);

			// The third argument is null. The version defaults to an empty string when absent.
			TowerScrollAdapter towerAdapter = new TowerScrollAdapter(getActivity(), scale, null, tower.getBlocks(), offsets, args.getString("version", ""));

			TowerContentView towerContentView = (TowerContentView) inflater.inflate(R.layout.tower, towerView, false);
			towerContentView.setTowerModel(tower);
			// apply minimum height based on maxBottom calculated by adapter
			towerContentView.setMinimumHeight(towerAdapter.getMaxBottom());

			towerView.addView(towerContentView);
			towerView.setAdapter(towerAdapter);
		} else {
			towerView.setVisibility(View.GONE);
		}

		// The container is sized to exactly the scaled TOC, which sets the size of the dialog
		// content.
		FrameLayout.LayoutParams containerLayoutParams = (FrameLayout.LayoutParams) verticalView.getLayoutParams();
		containerLayoutParams.height = scaledTocSize.height;
		containerLayoutParams.width = scaledTocSize.width;
		verticalView.setLayoutParams(containerLayoutParams);

		return frame;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Events arrive only while the dialog is started. onStop unregisters before calling super.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * Any JumpEvent closes the TOC. Under EventBus's naming convention, the onEventMainThread name
	 * makes it deliver this event on the main thread, where dismiss must run.
	 */
	public void onEventMainThread(JumpEvent jumpEvent) {
		dismiss();
	}

}
