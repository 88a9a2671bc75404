/*
 * A custom View that draws a row of evenly spaced dots and highlights progress by colour. XML
 * attributes give the two colours and pick one of two draw styles. The continuous style fills
 * every dot up to the current index, and the skip style highlights only that dot. Callers call
 * setNums with the dot count, then setIndexCurrent, which redraws; onMeasure stores the size that
 * onDraw uses to centre the dots vertically.
 */
package com.xiaomi.reader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotProgressBar extends View {
    /**
     * The reference density at which the dip values below are used as-is.
     */
    private final static float N1_DENSITY = 1.5f;

    // All lengths are measured in dip and will
    // be multiplied with this factor before
    // further usage.
    private static final int N_SPLIT_SIZE = 12;
    private static final int N_POINT_RADIUS = 3;
    static public final int N_POINT_COUNT = 27;

    private static final int DEFAULT_NORMAL_COLOR = 0xFFdddddd;
    private static final int DEFAULT_HIGHLIGHT_COLOR = 0xFFa06327;

    private static interface DrawStyle {
        void draw(Canvas canvas);
    }

    /**
     * Highlights only the dot at nIndex. Dots before and after it keep the normal colour.
     */
    private class SkipDrawStyle implements DrawStyle {
        public void draw(Canvas canvas) {
            float offx = getPaddingLeft();

            mPaint.setAntiAlias(true);
            // An index of -1 means no progress, so every dot is drawn in the normal colour.
            if (nIndex == -1) {
                mPaint.setColor(mNormalColor);
                drawContinousDot(canvas, offx, 0, nNums);
            } else {
                mPaint.setColor(mNormalColor);
                drawContinousDot(canvas, offx, 0, nIndex);
                mPaint.setColor(mHighlightColor);
                drawContinousDot(canvas, offx, nIndex, nIndex + 1);
                mPaint.setColor(mNormalColor);
                drawContinousDot(canvas, offx, nIndex + 1, nNums);
            }
        }
    }

    /**
     * Highlights every dot from 0 through nIndex. With nIndex 3 and 10 dots, 4 dots are
     * highlighted and 6 are normal.
     */
    private class ContinousDrawStyle implements DrawStyle {
        public void draw(Canvas canvas) {
            float offx = getPaddingLeft();

            mPaint.setAntiAlias(true);
            if (nIndex == -1) {
                mPaint.setColor(mNormalColor);
                drawContinousDot(canvas, offx, 0, nNums);
            } else {
                mPaint.setColor(mHighlightColor);
                drawContinousDot(canvas, offx, 0, nIndex + 1);
                mPaint.setColor(mNormalColor);
                drawContinousDot(canvas, offx, nIndex + 1, nNums);
            }
        }
    }

    private Paint mPaint = new Paint();
    private int mNormalColor;
    private int mHighlightColor;

    private int nNums;
    /**
     * Ranges from -1 to nNums-1, where -1 means nothing is highlighted.
     */
    private int nIndex;
    private int nScreenWidth;
    private int nScreenHeight;

    private DrawStyle mDrawStyle;

    private final float mRaduis;
    private final float mSpliteSize;

    /**
     * Draws the dots in the half-open range [from, to) using the current paint colour. Dot i is
     * centred at offx + radius + i*spacing on the vertical middle, so they never overlap while
     * spacing exceeds twice the radius.
     */
    private void drawContinousDot(Canvas canvas, float offx, int from, int to) {
        for (int i = from; i < to; ++i) {
            canvas.drawCircle(offx + mRaduis + i * mSpliteSize,
                    (float) nScreenHeight / 2,
                    mRaduis,
                    mPaint);
        }
    }

    public DotProgressBar(Context context) {
        this(context, null);
    }

    public DotProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        final float density = context.getResources().getDisplayMetrics().density;
        // At density 3.0 the radius is 3*3/1.5 = 6 pixels and the spacing is 24, so dot 2 is
        // centred 54 pixels past the left padding.
        mRaduis = N_POINT_RADIUS * density / N1_DENSITY;
        mSpliteSize = N_SPLIT_SIZE * density / N1_DENSITY;

        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.DotProgressBar);
        mHighlightColor = typedArray.getColor(R.styleable.DotProgressBar_highlight_color,
                DEFAULT_HIGHLIGHT_COLOR);
        mNormalColor = typedArray.getColor(R.styleable.DotProgressBar_normal_color,
                DEFAULT_NORMAL_COLOR);

        // Continuous drawing is the default when the attribute is absent.
        boolean isDrawContinous = typedArray.getBoolean(R.styleable.DotProgressBar_draw_continous,
                true);
        if (isDrawContinous) {
            mDrawStyle = new ContinousDrawStyle();
        } else {
            mDrawStyle = new SkipDrawStyle();
        }

        // Recycling returns the attribute array for reuse, and it must not be read after this
        // call.
        typedArray.recycle();
    }

    /**
     * Resets the index to the first dot but does not redraw; setIndexCurrent triggers the redraw.
     */
    public void setNums(int nums) {
        nNums = nums;
        nIndex = 0;
    }

    public void setIndexCurrent(int index) {
        // With nNums 0, only -1 passes, so setNums must come first.
        if (index < -1 || index >= nNums) {
            throw new IllegalArgumentException("index is not valid: " + nNums + " " + index);
        }
        nIndex = index;
        // postInvalidate makes this callable from a non-UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Nothing is drawn until onMeasure has recorded a non-zero size.
        if (nScreenWidth == 0 || nScreenHeight == 0) return;
        mDrawStyle.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as given whatever the measure mode is. The view therefore fills
        // whatever size its parent offers.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        nScreenWidth = widthSize;
        nScreenHeight = heightSize;

        setMeasuredDimension(widthSize, heightSize);
    }
}
