/*
 * Draws one circle per page of a bound DeckViewPager in a row or column, with a filled circle
 * marking the current page. setDeckViewPager makes the indicator the pager's page-change listener,
 * replacing whatever listener it had. As a result it also receives the pager's first-layout and
 * end-of-transition onPageSelected calls. Each callback updates the drawing state and is then
 * passed on to an optional second listener. Without snap, scroll callbacks move the marker
 * smoothly between dots; with snap, it moves only on onPageSelected.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.pagesuite.umcdroid.R;

public class DeckViewSlideIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final String TAG = DeckViewSlideIndicator.class.getSimpleName();
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DeckViewPager viewPager;
    private int orientation;
    /**
     * The page index at the scroll position, updated by both scroll and select callbacks. Together
     * with positionOffset it places the marker when snap is off.
     */
    private int currentItem = 0;
    private float radius;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Set only by onPageSelected; when snap is on it alone decides where the marker sits.
     */
    private int selectedPosition;
    private float positionOffset;
    private boolean snap;

    public DeckViewSlideIndicator(Context context) {
        this(context, null);
    }

    public DeckViewSlideIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeckViewSlideIndicator(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);

        //Load defaults from resources
        final Resources res = getResources();
        final int defaultPageColor = res.getColor(
                R.color.default_deckViewIndicator_pageColor);
        final int defaultFillColor = res.getColor(
                R.color.default_deckViewIndicator_fillColor);
        final int defaultOrientation = res.getInteger(
                R.integer.default_deckViewIndicator_orientation);
        final int defaultStrokeColor = res.getColor(
                R.color.default_deckViewIndicator_strokeColor);
        final float defaultStrokeWidth = res.getDimension(
                R.dimen.default_deckViewIndicator_strokeWidth);
        final float defaultRadius = res.getDimension(
                R.dimen.default_deckViewIndicator_radius);
        final boolean defaultSnap = res.getBoolean(
                R.bool.default_deckViewIndicator_snap);

        //Retrieve styles attributes
        TypedArray a =
                context.obtainStyledAttributes(attrs,
                        R.styleable.DeckViewSlideIndicator, defStyle, 0);


        // Each styled attribute falls back to the matching resource default when the layout does
        // not set it.
        orientation = a.getInt(
                R.styleable.DeckViewSlideIndicator_android_orientation,
                defaultOrientation);

        //Retrieve the page color and assign to the paint
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(a.getColor(
                R.styleable.DeckViewSlideIndicator_pageColor,
                defaultPageColor));

        //Retrieve the viewIndicator's stroke color and assign to the paint
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(a.getColor(
                R.styleable.DeckViewSlideIndicator_strokeColor,
                defaultStrokeColor));

        //Retrieve the viewIndicator's stroke width and assign to the paint
        strokePaint.setStrokeWidth(a.getDimension(
                R.styleable.DeckViewSlideIndicator_strokeWidth,
                defaultStrokeWidth));

        //Retrieve the viewIndicator's fill color and assign to the paint
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(a.getColor(
                R.styleable.DeckViewSlideIndicator_fillColor,
                defaultFillColor));

        //Retrieve the viewIndicator's radius
        radius = a.getDimension(
                R.styleable.DeckViewSlideIndicator_radius,
                defaultRadius);

        snap = a.getBoolean(
                R.styleable.DeckViewSlideIndicator_snap,
                defaultSnap);

        //Retrieve the viewIndicator's background
        Drawable background = a.getDrawable(
                R.styleable.DeckViewSlideIndicator_android_background);
        if (background != null) {
            // setBackground exists only from API 16, so earlier versions use the older setter.
            if (Build.VERSION.SDK_INT < 16) {
                setBackgroundDrawable(background);
            } else {
                setBackground(background);
            }
        }
        // The TypedArray is recycled only after every attribute has been read from it.
        a.recycle();
    }

    public void setPageColor(int pageColor) {
        pagePaint.setColor(pageColor);
        invalidate();
    }

    public int getPageColor() {
        return pagePaint.getColor();
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public int getFillColor() {
        return fillPaint.getColor();
    }

    /**
     * Any value other than 0 or 1 throws. A valid change requests layout, because the measured
     * width and height swap roles.
     */
    public void setOrientation(int orientation) {
        // 0 is horizontal, 1 is vertical
        switch (orientation) {
            case 0:
            case 1:
                this.orientation = orientation;
                requestLayout();
                break;

            default:
                throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    public int getStrokeColor() {
        return strokePaint.getColor();
    }

    public void setStrokeWidth(float strokeWidth) {
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public float getRadius() {
        return this.radius;
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In the layout editor no pager is bound, so three placeholder dots are drawn instead of
        // returning.
        if (viewPager == null && !isInEditMode()) {
            return;
        }
        final int count;
        if (isInEditMode()) {
            count = 3;
        } else {
            count = viewPager.getCount();
        }
        // A single page or none draws nothing.
        if (count <= 1) {
            return;
        }
        // A current index past the end (for example after the page count shrinks) is clamped
        // through setCurrentItem, which also moves the pager and invalidates. Drawing then happens
        // on the next pass.
        if (currentItem >= count) {
            setCurrentItem(count - 1);
            return;
        }
        final float longOffset, shortOffset;
        if (orientation == 0) {
            longOffset = getPaddingLeft();
            shortOffset = getPaddingTop();
        } else {
            longOffset = getPaddingTop();
            shortOffset = getPaddingLeft();
        }
        // Dot centres are 3 × radius apart, so each dot is followed by a gap of one radius. For
        // example, radius 4 and left padding 10 put the centres at 14, 26 and 38.
        final float diameter = radius * 3;
        final float shortEdge = shortOffset + radius;
        final float longEdge = longOffset + radius;
        float dRadius = radius;
        // The page fill shrinks by half the stroke width so the ring sits on its edge. For
        // example, radius 4 and stroke 2 give a fill radius of 3. The ring is drawn only when the
        // stroke width is above 0.
        if (strokePaint.getStrokeWidth() > 0)
            dRadius -= (strokePaint.getStrokeWidth() / 2f);
        //Draw background circles with pagePaint & stroke framing circles
        for (int i = 0; i < count; i++) {
            final float divisor = i * diameter;
            final float longDelta = longEdge + divisor;
            final float x, y;
            if (orientation == 0) {
                x = longDelta;
                y = shortEdge;
            } else {
                x = shortEdge;
                y = longDelta;
            }
            if (pagePaint.getAlpha() > 0) {
                canvas.drawCircle(x, y, dRadius, pagePaint);
            }
            if (dRadius != radius) {
                canvas.drawCircle(x, y, radius, strokePaint);
            }
        }
        final float deltaOffset = (snap ? selectedPosition : currentItem)
                * diameter;
        // Without snap the marker is placed at a fraction of the way to the next dot. For example,
        // currentItem 1, positionOffset 0.5 and radius 4 give 12 + 6 = 18, so the centre is at 32,
        // halfway between the dots at 26 and 38.
        final float selectionOffset = deltaOffset + (snap ? 0 : positionOffset * diameter);
        //Draw the filled circle according to the current scroll
        final float cx, cy;
        if (orientation == 0) {
            cx = longEdge + selectionOffset;
            cy = shortEdge;
        } else {
            cx = shortEdge;
            cy = longEdge + selectionOffset;

        }
        // The marker is drawn last, at the full radius, so it covers the page dot and its ring.
        canvas.drawCircle(cx, cy, radius, fillPaint);

    }

    /**
     * The old pager's listener is cleared before binding the new one. After binding, the current
     * page is read at once so the first draw is correct.
     */
    public void setDeckViewPager(DeckViewPager view) {
        if (viewPager != view) {
            if (viewPager != null) {
                viewPager.setOnPageChangeListener(null);
            }
            viewPager = view;
            viewPager.setOnPageChangeListener(this);
            currentItem = viewPager.getCurrentItem();
            invalidate();
        }
    }

    /**
     * Throws until a pager is bound. Moving through the pager means a call before its first layout
     * is also recorded as its requested item.
     */
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("DeckView has not been bound.");
        }
        viewPager.setCurrentItem(item);
        currentItem = item;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        currentItem = position;
        this.positionOffset = positionOffset;
        invalidate();
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset,
                    positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentItem = position;
        // Updates selectedPosition, the only value snap mode reads, before the forwarded listener
        // runs.
        selectedPosition = currentItem;
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    public void setOnPageChangedListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Along the orientation the extent of the whole row, across it that of a single circle
        int desiredWidth = orientation == 0 ? measureWidth(widthMeasureSpec) : measureHeight(widthMeasureSpec);
        // In vertical mode the specs are swapped, so the long axis gets the count-based measure
        // and the short axis gets the one-circle measure.
        int desiredHeight = orientation == 0 ? measureHeight(heightMeasureSpec) : measureWidth(heightMeasureSpec);
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    /**
     * Gives the size across the dots: top and bottom padding plus 3 × radius, capped by an AT_MOST
     * limit and rounded up. For example, radius 4 with 2 px padding on each side gives 16.
     */
    private int measureHeight(int measureSpec) {
        float result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            result = getPaddingTop() + getPaddingBottom()
                    + (radius * 3);
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }
        return (int) Math.ceil(result);
    }

    private int measureWidth(int measureSpec) {
        float result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // The editor preview sizes for three dots: 9 × radius plus padding.
            if (isInEditMode()) {
                result = getPaddingLeft() + getPaddingRight()
                        + (radius * 3 * 3);
                if (specMode == MeasureSpec.AT_MOST) {
                    // Respect AT_MOST value if that was what is called for by
                    // measureSpec
                    result = Math.min(result, specSize);
                }
            } else if (viewPager != null) {
                // Reserves 3 × radius for each page plus one extra slot. For example, 5 pages with
                // radius 4 give 6 × 12 = 72 px plus padding. With no pager bound, a non-exact spec
                // measures 0.
                final int count = viewPager.getCount() + 1;
                result = getPaddingLeft() + getPaddingRight()
                        + (count * (radius * 3));
                if (specMode == MeasureSpec.AT_MOST) {
                    result = Math.min(result, specSize);
                }
            }
        }
        return (int) Math.ceil(result);
    }
}
