package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pagesuite.umcdroid.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A page indicator that draws one rounded rectangle per page, each with its own height.
 */
public class RectPageIndicator extends View implements com.viewpagerindicator.PageIndicator {

	private int rectWidth;
	private int gapWidth;
	private int maxRectHeight;
	private int minRectHeight;
	private float selectedOutlineThickness;
	private float unselectedOutlineThickness;
	private ShapeDrawable selectedDrawable;
	private ShapeDrawable selectedOutlineDrawable;
	private ShapeDrawable unselectedOutlineDrawable;
	/**
	 * Heights in pixels after scaling. Null until set, in which case every rectangle uses
	 * minRectHeight.
	 */
	private ArrayList<Float> rectHeights;
	/** The paint for the unselected portion of the indicator. */
	private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** The paint for the selected portion of the indicator. */
	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** The paint for the outline of each unselected rectangle */
	private final Paint unselectedOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** The paint for the outline of the selected rectangle */
	private final Paint selectedOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Whether or not the indicator indicator should fade out when not in use. */
	private boolean fades;
	/** The time to delay before the indicator indicator starts to fade out. */
	private int fadeDelay;
	/** The length of time in milliseconds it takes the indicator to fade out. */
	private int fadeLength;
	/** The number of alpha points to fade per 30 ms frame. */
	private int fadeAlphaStep;
	/** A runnable responsible for fading all indicator paints out. */
	private final Runnable fadeRunnable = new Runnable() {

		@Override
		public void run() {
			if (fades) {
				int newAlpha = Math.max(selectedPaint.getAlpha() - fadeAlphaStep, 0);
				int newOutlineAlpha = Math.max(unselectedPaint.getAlpha() - fadeAlphaStep, 0);
				int newSelectedOutlineAlpha = Math.max(selectedOutlinePaint.getAlpha()
						- fadeAlphaStep, 0);
				int newUnselectedOutlineAlpha = Math.max(unselectedOutlinePaint.getAlpha()
						- fadeAlphaStep, 0);

				selectedPaint.setAlpha(newAlpha);
				unselectedPaint.setAlpha(newOutlineAlpha);
				selectedOutlinePaint.setAlpha(newSelectedOutlineAlpha);
				unselectedOutlinePaint.setAlpha(newUnselectedOutlineAlpha);
				invalidate();
				// Reposts every 30 ms until every paint reaches zero. Alpha comes back only
				// through setFades(false) or a scroll with a nonzero offset.
				if (newAlpha > 0 || newOutlineAlpha > 0 || newSelectedOutlineAlpha > 0
						|| newUnselectedOutlineAlpha > 0) {
					postDelayed(this, 30);
				}
			}
		}
	};
	/** The view pager. */
	private ViewPager viewPager;
	/** The page change listener. */
	private ViewPager.OnPageChangeListener pageChangeListener;
	/** Whether or not the indicator rectangles should be centered. */
	private boolean centered;
	/**
	 * When true, the current page's rectangle stays in place and the others shift around it.
	 */
	private boolean staticCurrentPageIndicator;
	/** Whether or not auto-scaling is enabled */
	private boolean autoScale;
	private int currentItem;
	/**
	 * Full alphas that fading returns to when it is cancelled.
	 */
	private int selectedAlpha;
	private int unselectedAlpha;
	private int selectedOutlineAlpha;
	private int unselectedOutlineAlpha;

	/**
	 * Instantiates a new rect page indicator.
	 *
	 * @param context the context
	 */
	public RectPageIndicator(Context context) {
		this(context, null);
	}

	/**
	 * Instantiates a new rect page indicator.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public RectPageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/** Set Rect heights from values, scaled so the largest one gets the maximum height */
	public void setRectHeights(ArrayList<Float> heights) {
		// The list is copied so that scaling in place leaves the caller's list untouched. Heights
		// are scaled against maxRectHeight and minRectHeight as they are now. With heights {2, 20,
		// 15}, max 40 and min 8, the result is {8, 40, 30}, because 4 is raised to the minimum.
		this.rectHeights = new ArrayList<Float>(heights);
		float largestRect = 0;
		for (Float rectHeight : rectHeights) {
			largestRect = rectHeight > largestRect ? rectHeight : largestRect;
		}
		int n = rectHeights.size();
		for (int i = 0; i < n; i++) {
			float newHeight = rectHeights.get(i) / largestRect * maxRectHeight;
			if (newHeight < minRectHeight) {
				newHeight = minRectHeight;
			}
			rectHeights.set(i, newHeight);
		}
		invalidate();
	}

	/** Set maximum rectangle height in pixels */
	public void setMaxRectHeight(int maxRectHeight) {
		// Stored heights are not rescaled here. Call setRectHeights again for them to use the new
		// maximum.
		this.maxRectHeight = maxRectHeight;
		invalidate();
	}

	public void setMinRectHeight(int minRectHeight) {
		this.minRectHeight = minRectHeight;
		invalidate();
	}

	/**
	 * Returns whether or not the indicator should fade.
	 *
	 * @return True if fading is enabled, false otherwise.
	 */
	public boolean getFades() {
		return fades;
	}

	/**
	 * Set whether or not the indicator should fade out when not in use.
	 *
	 * @param fades Whether or not the indicator should fade.
	 */
	public void setFades(boolean fades) {
		// Ignoring unchanged values keeps a second fade chain from being posted.
		if (fades != this.fades) {
			this.fades = fades;
			if (fades) {
				// Fading starts at once, without fadeDelay.
				post(fadeRunnable);
			} else {
				removeCallbacks(fadeRunnable);
				// Restores the alphas captured from the colors in the constructor.
				selectedPaint.setAlpha(selectedAlpha);
				unselectedPaint.setAlpha(unselectedAlpha);
				selectedOutlinePaint.setAlpha(selectedOutlineAlpha);
				unselectedOutlinePaint.setAlpha(unselectedOutlineAlpha);
				invalidate();
			}
		}
	}

	/**
	 * Gets the fade delay time in milliseconds.
	 *
	 * @return The fade delay time.
	 */
	public int getFadeDelay() {
		return fadeDelay;
	}

	/**
	 * Sets the fade delay time in milliseconds.
	 *
	 * @param fadeDelay The length of time to delay before fading the indicator.
	 */
	public void setFadeDelay(int fadeDelay) {
		this.fadeDelay = fadeDelay;
	}

	/**
	 * Gets the fade length in milliseconds.
	 *
	 * @return The fade length.
	 */
	public int getFadeLength() {
		return fadeLength;
	}

	/**
	 * Sets the fade out animation length.
	 *
	 * @param fadeLength The length of the fade out animation in milliseconds.
	 */
	public void setFadeLength(int fadeLength) {
		this.fadeLength = fadeLength;
		// Needs fadeLength of at least 30 ms, or the divisor is zero and this throws
		// ArithmeticException. Both divisions truncate: 400 ms gives 400 / 30 = 13 frames and 255
		// / 13 = 19 alpha per frame.
		fadeAlphaStep = 255 / (this.fadeLength / 30);
	}

	/**
	 * Sets whether or not the indicator should be centered.
	 *
	 * @param centered True if it should be centered.
	 */
	public void setCentered(boolean centered) {
		this.centered = centered;
		invalidate();
	}

	/**
	 * Get the currently set autoscaling behaviour.
	 *
	 * @return the auto scaling value
	 */
	public boolean getAutoScale() {
		return autoScale;
	}

	/**
	 * Set the autoscaling behaviour. If set to true and the total width is greater than the current
	 * view size then scaling will be set to true. If set to false, the view width can be greater
	 * than the view size.
	 *
	 * @param autoScale true for scaling
	 */
	public void setAutoScale(boolean autoScale) {
		this.autoScale = autoScale;
	}

	/**
	 * Returns the unselected indicator color.
	 * 
	 * @return The unselected indicator color.
	 */
	public int getUnselectedColor() {
		return unselectedPaint.getColor();
	}

	/**
	 * Sets the color of the unselected rectangle.
	 *
	 * @param unselectedColor The unselected rectangle color.
	 */
	public void setUnselectedColor(int unselectedColor) {
		unselectedPaint.setColor(unselectedColor);
		invalidate();
	}

	/**
	 * Returns the currently selected rectangle's color.
	 *
	 * @return the color of the selected rectangle
	 */
	public int getSelectedColor() {
		return selectedPaint.getColor();
	}

	/**
	 * Sets the color of the selected rectangle.
	 *
	 * @param selectedColor The selected rectangle's color.
	 */
	public void setSelectedColor(int selectedColor) {
		selectedPaint.setColor(selectedColor);
		invalidate();
	}

	/**
	 * Returns the currently set selected outline color
	 *
	 * @return the outline color
	 */
	public int getSelectedOutlineColor() {
		return selectedOutlinePaint.getColor();
	}

	public void setSelectedOutlineColor(int selectedOutlineColor) {
		selectedOutlinePaint.setColor(selectedOutlineColor);
	}

	public void setUnselectedOutlineColor(int unselectedOutlineColor) {
		unselectedOutlinePaint.setColor(unselectedOutlineColor);
	}

	/**
	 * Returns the current value for the StaticCurrentPageIndicator
	 * 
	 * @return true for a static indicator
	 */
	public boolean getStaticCurrentPageIndicator() {
		return staticCurrentPageIndicator;
	}

	/**
	 * Should we move the current page indicator or keep it static and move the rectangles.
	 * 
	 * @param staticCurrentPageIndicator true to keep the indicator static.
	 */
	public void setStaticCurrentPageIndicator(boolean staticCurrentPageIndicator) {
		this.staticCurrentPageIndicator = staticCurrentPageIndicator;
	}

	/**
	 * Returns currently set rectangle width.
	 * 
	 * @return rectangle width in pixels
	 */
	public int getRectWidth() {
		return rectWidth;
	}

	/**
	 * Sets the rectangle width.
	 * 
	 * @param rectWidth in pixels.
	 */
	public void setRectWidth(int rectWidth) {
		this.rectWidth = rectWidth;
		invalidate();
	}

	/** Get gap width between rectangles in pixels */
	public int getGapWidth() {
		return gapWidth;
	}

	/**
	 * Set the gap between each rectangle
	 *
	 * @param gapWidth width in pixels
	 */
	public void setGapWidth(int gapWidth) {
		this.gapWidth = gapWidth;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int count;
		if (viewPager != null) {
			// The adapter was checked at bind time in setViewPager.
			count = viewPager.getAdapter().getCount();
		} else if (isInEditMode()) {
			// The edit-mode preview shows seven pages, matching the seven sample heights.
			count = 7;
		} else {
			return;
		}

		if (count == 0) {
			return;
		}

		// When the adapter has shrunk, the selection is moved to the last page. setCurrentItem
		// invalidates, so drawing happens on the next pass.
		if (currentItem >= count) {
			setCurrentItem(count - 1);
			return;
		}

		int width = getWidth();
		int currentItemWidth = rectWidth;
		int currentGapWidth = gapWidth;
		float scaleFactor = 1;
		// Do we want and need to change the width
		if (autoScale && (count * (rectWidth + gapWidth)) > width) {
			float totalWidth = count * (float) (rectWidth + gapWidth);
			scaleFactor = width / totalWidth;
			currentItemWidth = (int) ((float) currentItemWidth * scaleFactor);
			currentGapWidth = (int) ((float) currentGapWidth * scaleFactor);
		}
		int itemWidth = currentItemWidth + currentGapWidth;

		// Excludes the trailing gap. With the example above, 10 * 16 + 9 * 16 / 2 = 160 + 72 =
		// 232.
		int neededWidth = (count * currentItemWidth) + ((count - 1) * currentGapWidth);
		int paddingTop = getPaddingTop();
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingBottom = getPaddingBottom();

		// Check if we should center the rectangles.
		if (centered && staticCurrentPageIndicator) {
			// In static mode the current item's rectangle is centered, and the other rectangles
			// are placed relative to it below. Earlier pages lie to its left.
			paddingLeft += ((width - paddingLeft - paddingRight) / 2) - (currentItemWidth / 2);
		} else if (centered) {
			paddingLeft += ((width - paddingLeft - paddingRight) / 2) - (neededWidth / 2);
		}

		// Centers a box of maxRectHeight vertically. Every rectangle hangs down from this common
		// top, so shorter ones are top-aligned.
		int posTop = (getHeight() - paddingTop - paddingBottom) / 2 + paddingTop - maxRectHeight
				/ 2;

		boolean currentPosReached = false;
		// The shared drawable's paint is reset on every draw, since the previous draw may have
		// left it set to selected.
		selectedDrawable.getPaint().set(unselectedPaint);
		// Only when have outline do we care about this.
		if (unselectedOutlineThickness > 0) {
			unselectedOutlineDrawable.getPaint().set(unselectedOutlinePaint);
		}
		// Pages beyond the height list are drawn at minRectHeight.
		int nrOfHeights = rectHeights == null ? 0 : rectHeights.size();

		// Draw every rectangle that fits inside the view
		for (int position = 0; position < count; position++) {
			int posLeft;
			int posRight;
			if (staticCurrentPageIndicator) {
				posLeft = ((position - currentItem) * itemWidth) + paddingLeft;
				posRight = posLeft + currentItemWidth;
			} else {
				posLeft = (position * itemWidth) + paddingLeft;
				posRight = posLeft + currentItemWidth;
			}
			int bottomPos;
			if (position < nrOfHeights) {
				bottomPos = posTop + (int) (float) rectHeights.get(position);
			} else {
				bottomPos = posTop + minRectHeight;
			}
			// Rectangles that do not fit fully inside the view are skipped, not clipped. In static
			// mode this hides pages far from the current one.
			if (posLeft < 0 || posRight > width) {
				continue;
			}

			// One drawable is shared by all rectangles. Its paint switches to selected at the
			// current item and back to unselected at the next rectangle drawn, even if rectangles
			// in between were skipped as off-view.
			if (position == currentItem) {
				currentPosReached = true;
				selectedDrawable.getPaint().set(selectedPaint);
			} else if (currentPosReached) {
				currentPosReached = false;
				selectedDrawable.getPaint().set(unselectedPaint);
			}
			selectedDrawable.setBounds(posLeft, posTop, posRight, bottomPos);
			selectedDrawable.draw(canvas);

			if (position == currentItem && selectedOutlineThickness > 0) {
				// Outline thickness follows the auto-scale factor. Bounds grow by the thickness on
				// every side, so the ring's inner edge meets the rectangle.
				int lineThickness = (int) (selectedOutlineThickness * scaleFactor);
				selectedOutlineDrawable.getPaint().set(selectedOutlinePaint);
				selectedOutlineDrawable.setBounds(posLeft - lineThickness, posTop - lineThickness,
						posRight + lineThickness, bottomPos + lineThickness);
				selectedOutlineDrawable.draw(canvas);
			} else if (unselectedOutlineThickness > 0) {
				int lineThickness = (int) (unselectedOutlineThickness * scaleFactor);
				unselectedOutlineDrawable.setBounds(posLeft - lineThickness,
						posTop - lineThickness, posRight + lineThickness, bottomPos
								+ lineThickness);
				unselectedOutlineDrawable.draw(canvas);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	public void setViewPager(ViewPager view) {
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			// setOnPageChangeListener keeps only one listener, so binding replaces any other one
			// on the pager. Others should be passed to this view's setOnPageChangeListener, which
			// forwards events.
			viewPager.setOnPageChangeListener(null);
		}
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}

		viewPager = view;
		viewPager.setOnPageChangeListener(this);
		currentItem = viewPager.getCurrentItem();
		invalidate();
		// Starts fading once the current message is handled, with no fadeDelay.
		post(new Runnable() {

			@Override
			public void run() {
				if (fades) {
					post(fadeRunnable);
				}
			}
		});
	}

	public void setCurrentItem(int item) {
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		// currentItem is also set here, so the indicator updates even if the pager reports no
		// selection change.
		viewPager.setCurrentItem(item);
		currentItem = item;
		invalidate();
	}

	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (fades) {
			// A nonzero offset means the pager is moving, so the indicator is shown at full alpha.
			// Offset zero means it has settled, and fading starts after fadeDelay.
			if (positionOffsetPixels != 0) {
				removeCallbacks(fadeRunnable);
				selectedPaint.setAlpha(selectedAlpha);
				unselectedPaint.setAlpha(unselectedAlpha);
				selectedOutlinePaint.setAlpha(selectedOutlineAlpha);
				unselectedOutlinePaint.setAlpha(unselectedOutlineAlpha);
				invalidate();
			} else {
				postDelayed(fadeRunnable, fadeDelay);
			}
		}

		if (pageChangeListener != null) {
			pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentItem = position;
		invalidate();
		// Runs one fade step right away. If any alpha remains, the step posts the rest of the
		// chain itself.
		fadeRunnable.run();

		if (pageChangeListener != null) {
			pageChangeListener.onPageSelected(position);
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	/**
	 * Instantiates a new rect page indicator.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public RectPageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Load defaults from Resources
		final Resources res = getResources();
		final float defaultCornerRadius = res
				.getDimension(R.dimen.default_rectPageIndicator_cornerRadius);
		final boolean defaultFades = res
				.getBoolean(R.bool.default_rectPageIndicator_fades);
		final int defaultFadeLength = res
				.getInteger(R.integer.default_rectPageIndicator_fadeLength);
		final int defaultFadeDelay = res
				.getInteger(R.integer.default_rectPageIndicator_fadeDelay);
		final float defaultRectWidth = res
				.getDimension(R.dimen.default_rectPageIndicator_rectWidth);
		final float defaultGapWidth = res
				.getDimension(R.dimen.default_rectPageIndicator_gapWidth);
		final boolean defaultCentered = res
				.getBoolean(R.bool.default_rectPageIndicator_centered);
		final boolean defaultStaticPageIndicator = res
				.getBoolean(R.bool.default_rectPageIndicator_staticCurrentPageIndicator);
		final boolean defaultAutoScale = res
				.getBoolean(R.bool.default_rectPageIndicator_autoScale);
		final int defaultUnselectedColor = res
				.getColor(R.color.default_rectPageIndicator_unselectedColor);
		final int defaultSelectedColor = res
				.getColor(R.color.default_rectPageIndicator_selectedColor);
		final int defaultUnselectedOutlineColor = res
				.getColor(R.color.default_rectPageIndicator_unselectedOutlineColor);
		final int defaultSelectedOutlineColor = res
				.getColor(R.color.default_rectPageIndicator_selectedOutlineColor);
		final float defaultMaxRectHeight = res
				.getDimension(R.dimen.default_rectPageIndicator_maxRectHeight);
		final float defaultMinRectHeight = res
				.getDimension(R.dimen.default_rectPageIndicator_minRectHeight);

		// Retrieve styles attributes
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RectPageIndicator, defStyle, 0);

		float cornerRadius = a.getDimension(R.styleable.RectPageIndicator_cornerRadius,
				defaultCornerRadius);
		// Eight values give an x and y radius for each of the four corners.
		float[] innerRadii = new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius,
				cornerRadius, cornerRadius, cornerRadius, cornerRadius };
		selectedDrawable = new ShapeDrawable(new RoundRectShape(innerRadii, null, null));

		selectedOutlineThickness = a.getDimension(
				R.styleable.RectPageIndicator_selectedOutlineThickness, 0.0f);
		// The inset makes a ring whose thickness is the outline thickness, with inner corners as
		// round as the outer ones.
		selectedOutlineDrawable = new ShapeDrawable(new RoundRectShape(innerRadii, new RectF(
				selectedOutlineThickness, selectedOutlineThickness, selectedOutlineThickness,
				selectedOutlineThickness), innerRadii));

		unselectedOutlineThickness = a.getDimension(
				R.styleable.RectPageIndicator_unselectedOutlineThickness, 0.0f);
		unselectedOutlineDrawable = new ShapeDrawable(new RoundRectShape(innerRadii, new RectF(
				unselectedOutlineThickness, unselectedOutlineThickness, unselectedOutlineThickness,
				unselectedOutlineThickness), innerRadii));

		setFades(a.getBoolean(R.styleable.RectPageIndicator_fades, defaultFades));
		setFadeLength(a.getInteger(R.styleable.RectPageIndicator_fadeLength,
				defaultFadeLength));
		fadeDelay = a.getInteger(R.styleable.RectPageIndicator_fadeDelay,
				defaultFadeDelay);

		float currentRectWidth = a.getDimension(R.styleable.RectPageIndicator_rectWidth,
				defaultRectWidth);
		float currentGapWidth = a.getDimension(R.styleable.RectPageIndicator_gapWidth,
				defaultGapWidth);
		centered = a.getBoolean(R.styleable.RectPageIndicator_centered, defaultCentered);
		staticCurrentPageIndicator = a.getBoolean(
				R.styleable.RectPageIndicator_staticCurrentPageIndicator,
				defaultStaticPageIndicator);
		autoScale = a.getBoolean(R.styleable.RectPageIndicator_autoScale,
				defaultAutoScale);

		unselectedPaint.setColor(a.getColor(R.styleable.RectPageIndicator_unselectedColor,
				defaultUnselectedColor));
		selectedPaint.setColor(a.getColor(R.styleable.RectPageIndicator_selectedColor,
				defaultSelectedColor));
		// Alphas taken from the resolved colors, restored whenever fading is cancelled.
		unselectedAlpha = unselectedPaint.getAlpha();
		selectedAlpha = selectedPaint.getAlpha();

		unselectedOutlinePaint.setColor(a.getColor(
				R.styleable.RectPageIndicator_unselectedOutlineColor,
				defaultUnselectedOutlineColor));
		selectedOutlinePaint.setColor(a.getColor(
				R.styleable.RectPageIndicator_selectedOutlineColor,
				defaultSelectedOutlineColor));
		unselectedOutlineAlpha = unselectedOutlinePaint.getAlpha();
		selectedOutlineAlpha = selectedOutlinePaint.getAlpha();

		selectedOutlineDrawable.getPaint().set(unselectedOutlinePaint);
		unselectedOutlineDrawable.getPaint().set(selectedOutlinePaint);

		float rawMaxRectWidth = a.getDimension(R.styleable.RectPageIndicator_maxRectHeight,
				defaultMaxRectHeight);
		float rawMinRectWidth = a.getDimension(R.styleable.RectPageIndicator_minRectHeight,
				defaultMinRectHeight);

		rectHeights = null;
		if (isInEditMode()) {
			Float arr[] = { 10.0f, 20.0f, 15.0f, 12.0f, 10.0f, 20.0f, 19.0f };
			setRectHeights(new ArrayList<Float>(Arrays.asList(arr)));
			// The preview selects the middle of the seven sample pages, index 3.
			currentItem = rectHeights.size() / 2;
		}

		// Dimensions are already in pixels
		rectWidth = (int) currentRectWidth;
		gapWidth = (int) currentGapWidth;
		maxRectHeight = (int) rawMaxRectWidth;
		minRectHeight = (int) rawMinRectWidth;

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	/**
	 * Determines the width of this view
	 *
	 * @param measureSpec A measureSpec packed into an int
	 * @return The width of the view, honoring constraints from measureSpec
	 */
	private int measureWidth(int measureSpec) {
		float result;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// Without a pager the spec size is used as is, even in UNSPECIFIED mode.
		if (specMode == MeasureSpec.EXACTLY || viewPager == null) {
			// We were told how big to be
			result = specSize;
		} else {
			// Calculate the width according the views count
			final int count = viewPager.getAdapter().getCount();
			// Counts count - 1 unselected rectangles and one selected one, each with its outline
			// on both sides, plus the gaps between them. With 5 pages, rect 20, gap 10, unselected
			// outline 2, selected outline 3 and no padding: 4 * 24 + 26 + 40 = 162.
			result = getPaddingLeft()
					+ getPaddingRight()
					+ ((count - 1f) * (this.rectWidth + (this.unselectedOutlineThickness * 2f)))
					+ (this.rectWidth + (this.selectedOutlineThickness * 2f)) + (count - 1)
					* gapWidth;
			// Respect AT_MOST value if that was what is called for by measureSpec
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		// Rounds up so fractional outline thickness never makes the view too small.
		return (int) Math.ceil(result);
	}

	/**
	 * Determines the height of this view
	 *
	 * @param measureSpec A measureSpec packed into an int
	 * @return The height of the view, honoring constraints from measureSpec
	 */
	private int measureHeight(int measureSpec) {
		float result;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Measure the height
			result = this.maxRectHeight
					+ (2 * Math.max(this.selectedOutlineThickness, this.unselectedOutlineThickness))
					+ getPaddingTop() + getPaddingBottom();
			// Respect AT_MOST value if that was what is called for by measureSpec
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return (int) Math.ceil(result);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Assumes the state came from onSaveInstanceState below.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		currentItem = savedState.currentItem;
		// The pager is not touched here. onDraw moves the selection if the restored item is out of
		// range.
		requestLayout();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		savedState.currentItem = currentItem;
		return savedState;
	}

	/**
	 * An internal class implementing Parcelable to save the state of the view. It saves the
	 * current item.
	 */
	static class SavedState extends BaseSavedState {

		int currentItem;

		/**
		 * Instantiates a new saved state.
		 *
		 * @param superState the super state
		 */
		public SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Instantiates a new saved state.
		 *
		 * @param in the parcel to read from
		 */
		private SavedState(Parcel in) {
			super(in);
			// Must read in the same order as writeToParcel: super state first, then currentItem.
			currentItem = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(currentItem);
		}

		/** Required field that makes Parcelables from a Parcel */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
