/*
 * Builds a popover dialog from a Block. newInstance copies the block's padding, size and popup
 * flags into the fragment arguments, along with the parcelled block itself. onCreateView unparcels
 * the block and passes it to createLayout, which stacks one child per block item in a FrameLayout,
 * raises the clickable areas above the rest and can add a close button. The arguments bundle is
 * the only state the lifecycle methods share, so the fragment must be created through newInstance.
 */
package com.alvavex.svenbenny.mibkit.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Dialog fragment to show popovers
 */
public class BlockDialogFragment extends DialogFragment {

	/**
	 * The padding values are stored under margin-* keys, and onCreateView reads them back to
	 * compute the popover area. block.getPopup() must be non-null, or the calls that read popup
	 * fields throw. The offline flag is stored under dual-layout and is read only by onCreate.
	 */
	public static BlockDialogFragment newInstance(Block block, boolean offline) {
		BlockDialogFragment f = new BlockDialogFragment();

		Bundle args = new Bundle();

		args.putString("id", block.getPopupId());
		args.putInt("margin-left", block.getPaddingLeft());
		args.putInt("margin-top", block.getPaddingTop());
		args.putInt("margin-right", block.getPaddingRight());
		args.putInt("margin-bottom", block.getPaddingBottom());
		args.putInt("height", block.getHeight());
		args.putInt("width", block.getWidth());
		args.putString("path", block.getPopup().getUrl());
		args.putBoolean("centered", block.getPopup().isCentered());
		args.putBoolean("closebox-enabled", block.getPopup().isCloseBoxEnabled());
		args.putBoolean("initially-visible", block.getPopup().isInitiallyVisible());
		args.putParcelable("block", block);
		args.putBoolean("dual-layout", offline);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the fragment is being recreated from saved state and dual-layout was set, the
		// restored dialog is dismissed at once. dismissAllowingStateLoss allows the dismissal to
		// be committed even after state has been saved.
		if (savedInstanceState != null && getArguments() != null && getArguments().getBoolean("dual-layout", false)) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Block block = getArguments().getParcelable("block");

		View v = createLayout(block);
		// A colour with alpha 0 leaves the default background. Any other ARGB value from
		// getPopupOffset is painted behind the popover.
		if (Color.alpha(block.getPopupOffset()) != 0) {
			v.setBackgroundColor(block.getPopupOffset());
		}

		if (getDialog() != null) {
			getDialog().setCanceledOnTouchOutside(true);
		}

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		// Example: a 1080x1920 screen gives 2073600, so the threshold is 1036800. A 1000x1200
		// block with 50 px on every side gives (1000-100)*(1200-100)=990000, which adds no tap
		// listener. Only popovers larger than half the screen close when their own content is
		// tapped.
		int screenSize = displayMetrics.widthPixels * displayMetrics.heightPixels;
		int popoverSize = (getArguments().getInt("width", 0) - getArguments().getInt("margin-left", 0) - getArguments().getInt("margin-right", 0)) * (getArguments().getInt("height", 0) - getArguments().getInt("margin-top", 0) - getArguments().getInt("margin-bottom", 0));

		if ((screenSize / 2) < popoverSize) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissAllowingStateLoss();
				}
			});
		}

		return v;
	}

	/**
	 * Creates the view for the popover
	 *
	 * @param block the block for the pop over
	 * @return the view
	 */
	private View createLayout(Block block) {
		// Items are added in list order, so later items draw over earlier ones. Clickable areas
		// are collected so they can be raised afterwards.
		FrameLayout contentView = new FrameLayout(getActivity());

		ArrayList<View> clickableAreas = new ArrayList<View>();

		for (AbstractBlockItem blockItem : block.getItems()) {
			if (ImageBlock.class.isInstance(blockItem)) {
				ImageBlock imageBlock = (ImageBlock) blockItem;
				ImageView imageView = imageBlock.createImageView(getActivity());

				// The inner size is the block size minus both paddings, and a pin to an outer side
				// subtracts that side's padding once more. Example: width 800, left padding 20,
				// right padding 30 and pin OUTER_SIDE_RIGHT give 800-20-30-30=720.
				int width = block.getWidth() - block.getPaddingLeft() - block.getPaddingRight();
				int height = block.getHeight() - block.getPaddingTop() - block.getPaddingBottom();

				if (block.getHorizontalPin() == Block.OUTER_SIDE_RIGHT) {
					width = width - block.getPaddingRight();
				} else if (block.getHorizontalPin() == Block.OUTER_SIDE_LEFT) {
					width = width - block.getPaddingLeft();
				}

				if (block.getVerticalPin() == Block.OUTER_SIDE_BOTTOM) {
					height = height - block.getPaddingBottom();
				} else if (block.getVerticalPin() == Block.OUTER_SIDE_TOP) {
					height = height - block.getPaddingTop();
				}

				FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(width, height);

				// addView throws IllegalStateException for a view that already has a parent, so
				// the view is detached first.
				if (imageView.getParent() != null) {
					((ViewGroup) imageView.getParent()).removeView(imageView);
				}
				contentView.addView(imageView, frameLayoutParams);
				// FIT_XY stretches the image to exactly the computed frame and ignores aspect
				// ratio. ImageLoader fills the view from the item's URI.
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				ImageLoader.getInstance().displayImage(blockItem.getUri().toString(), imageView);
			} else if (ClickableAreaBlock.class.isInstance(blockItem)) {
				ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) blockItem;
				View clickableArea = clickableAreaBlock.createView(getActivity());

				// A clickable area keeps its own size. Its x/y become margins from the frame's
				// top-left corner.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(clickableAreaBlock.getWidth(), clickableAreaBlock.getHeight());

				params.leftMargin = clickableAreaBlock.getX();
				params.topMargin = clickableAreaBlock.getY();

				if (clickableArea.getParent() != null) {
					((ViewGroup) clickableArea.getParent()).removeView(clickableArea);
				}
				contentView.addView(clickableArea, params);

				clickableAreas.add(clickableArea);
			} else {
				// Other item types use the same inner-size rule as images. Here the params are set
				// on the view before it is added.
				View view = blockItem.createView(getActivity());

				int width = block.getWidth() - block.getPaddingLeft() - block.getPaddingRight();
				int height = block.getHeight() - block.getPaddingTop() - block.getPaddingBottom();

				if (block.getHorizontalPin() == Block.OUTER_SIDE_RIGHT) {
					width = width - block.getPaddingRight();
				} else if (block.getHorizontalPin() == Block.OUTER_SIDE_LEFT) {
					width = width - block.getPaddingLeft();
				}

				if (block.getVerticalPin() == Block.OUTER_SIDE_BOTTOM) {
					height = height - block.getPaddingBottom();
				} else if (block.getVerticalPin() == Block.OUTER_SIDE_TOP) {
					height = height - block.getPaddingTop();
				}

				FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(width, height);

				view.setLayoutParams(frameLayoutParams);
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				contentView.addView(view);
			}
		}

		// Raising the clickable areas after every item has been added puts them above images and
		// other views, whatever the item order.
		for (View clickableArea : clickableAreas) {
			clickableArea.bringToFront();
		}

		if (getArguments().getBoolean("closebox-enabled")) {
			Button closeButton = new Button(getActivity());
			closeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_cancel));
			closeButton.setText(R.string.popup_close);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissAllowingStateLoss();
				}
			});
			// The button is a fixed 64x64 pixels, not dp. RIGHT gravity with FrameLayout's default
			// top places it in the top-right corner. It is added last, so it draws above
			// everything else.
			FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(64, 64);
			frameLayoutParams.gravity = Gravity.RIGHT;
			contentView.addView(closeButton, frameLayoutParams);
		}

		return contentView;
	}
}
