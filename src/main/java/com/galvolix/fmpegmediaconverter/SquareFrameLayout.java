/*
 * Frame layout that measures itself square by passing one incoming measure spec as both width and
 * height. The sfl_fixed attribute chooses whether width or height sets the side.
 */
package com.galvolix.fmpegmediaconverter;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    private static final int WIDTH = 1, HEIGHT = 2;

    /**
     * Width decides the side unless the sfl_fixed attribute is set.
     */
    private int mFixed = WIDTH;

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareFrameLayout, 0, 0);
        if (a.hasValue(R.styleable.SquareFrameLayout_sfl_fixed)) {
            // This fallback never takes effect, because hasValue has already confirmed the
            // attribute is present.
            mFixed = a.getInt(R.styleable.SquareFrameLayout_sfl_fixed, HEIGHT);
        }
        a.recycle();
    }

    public SquareFrameLayout(Context context) {
        this(context, null);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // Uses the fixed dimension's spec for both sides to keep the view square
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mFixed == WIDTH) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        }
    }
}
