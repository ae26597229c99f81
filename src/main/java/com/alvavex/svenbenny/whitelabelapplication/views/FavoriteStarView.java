/*
 * Draws a checkbox as a five-pointed star. Ten vertices given as fractions of the view are scaled
 * into the padded area on every size change and joined into a closed path. The outline is always
 * stroked, and the same path is filled on top when the box is checked. Colours come from styled
 * attributes with resource defaults, or fixed colours in the layout editor, and toggle and
 * setChecked request a redraw so the fill follows the state.
 */
package com.alvavex.svenbenny.whitelabelapplication.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.pagesuite.umcdroid.R;

public class FavoriteStarView extends CheckBox{

    private static final String TAG = FavoriteStarView.class.getSimpleName();

    /**
     * Fractions of width and height, clockwise from the top tip; even indices are outer tips and
     * odd ones inner corners.
     */
    private final PointF[] starPoints = {
            new PointF(0.5f, 0.0f),
            new PointF(0.63f, 0.36f),
            new PointF(1.0f, 0.4f),
            new PointF(0.71f, 0.65f),
            new PointF(0.79f, 1.0f),
            new PointF(0.5f, 0.76f),
            new PointF(0.22f, 1.0f),
            new PointF(0.32f, 0.65f),
            new PointF(0.0f, 0.4f),
            new PointF(0.36f, 0.36f)
    };

    /**
     * Filled with PointF objects in the constructor so that onSizeChanged can update them in place
     * without allocating.
     */
    private final PointF[] scaledPoints = new PointF[starPoints.length];

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();

    public FavoriteStarView(Context context) {
        this(context, null);
    }

    public FavoriteStarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FavoriteStarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (isInEditMode()) {
            outlinePaint.setColor(Color.LTGRAY);
            fillPaint.setColor(Color.BLUE);
        } else {
            int defaultFillColor = getResources().getColor(R.color.default_favoritestarcolor_fillColor);
            int defaultOutlineColor = getResources().getColor(R.color.default_favoritestarcolor_outlineColor);

            TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                    com.alvavex.svenbenny.whitelabelapplication.R.styleable.FavoriteStarColor, defStyle, 0);
            // Indices 0 and 1 are positions in the FavoriteStarColor styleable array: the first
            // sets the fill and the second the outline, each falling back to its resource default
            // when absent.
            fillPaint.setColor(styledAttributes.getColor(0, defaultFillColor));
            outlinePaint.setColor(styledAttributes.getColor(1, defaultOutlineColor));
            styledAttributes.recycle();
        }

        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1);
        fillPaint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < starPoints.length; i++) {
            scaledPoints[i] = new PointF();
        }

        // Clears the no-draw flag so that onDraw is called for this view.
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        for (int i = 0; i < starPoints.length; i++) {
            // Example: width 100 with 10 px padding on each side leaves an 80 px span, so the
            // right tip at 1.0 lands at x 90 and the top tip at 0.5 lands at x 50.
            scaledPoints[i].set(starPoints[i].x * (w - getPaddingLeft() - getPaddingRight()) + getPaddingLeft(),
                    starPoints[i].y * (h - getPaddingTop() - getPaddingBottom()) + getPaddingTop());
        }

        // Rebuilt from scratch on each resize; until the first size change the path is empty and
        // onDraw paints nothing of the star.
        starPath.reset();
        starPath.moveTo(scaledPoints[0].x, scaledPoints[0].y);
        for (int i = 1; i < scaledPoints.length; i++) {
            starPath.lineTo(scaledPoints[i].x, scaledPoints[i].y);
        }
        starPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(starPath, outlinePaint);
        if (isChecked()) {
            canvas.drawPath(starPath, fillPaint);
        }
    }

    @Override
    public void toggle(){
        super.toggle();
        // postInvalidate can be called from any thread and schedules a redraw, so the fill matches
        // the new checked state.
        postInvalidate();
    }

    @Override
    public void setChecked(boolean b){
        super.setChecked(b);
        postInvalidate();
    }
}
