/*
 * Draws a horizontal track with a filled progress segment and a round thumb, and turns touches
 * into a progress value between 0 and the max. init reads sizes and colours from the theme and XML
 * attributes. onDraw maps progress to an x position, and trackTouchEvent maps a touch x back to
 * progress; both are mirrored when isArabic reports a right-to-left locale. onTouchEvent decides
 * when a drag starts, delaying it past the touch slop inside scrolling parents. It reports only
 * the start and stop of tracking to the SeekBar listener, not the progress changes themselves.
 */
package com.galvolix.fmpegmediaconverter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;

public class MySeekBar extends View {

    /**
     * Receives only start and stop tracking callbacks, each called with a null SeekBar argument
     * because this view is not a SeekBar.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;

    private int mMax;
    /**
     * Thumb diameter in pixels before scaling; onDraw uses half of it as the radius, or three
     * quarters when pressed.
     */
    private int mThumbSize = 20;
    private int mTrackWidth = 10;
    /**
     * Not clamped to the range 0 to mMax; setProgress stores any value it is given.
     */
    private int mProgress;
    /**
     * Holds a theme attribute id until init replaces it with the resolved colour.
     */
    private int mProgressColor = R.attr.colorAccent;
    private int mBackgroundColor = R.attr.colorControlNormal;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mDrawRect = new Rect();

    public MySeekBar(Context context) {
        super(context);
        init(context, null);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MySeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Distance a move must exceed before a drag starts inside a scrolling parent.
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The defaults are theme attributes; the colours they hold in the theme are drawn.
        TypedArray theme = context.obtainStyledAttributes(new int[]{mProgressColor, mBackgroundColor});
        mProgressColor = theme.getColor(0, 0);
        mBackgroundColor = theme.getColor(1, 0);
        theme.recycle();
        // XML attributes override the theme colours and the default sizes; without attrs the theme
        // values stay.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MySeekBar);
            mThumbSize = a.getDimensionPixelSize(R.styleable.MySeekBar_msb_thumb_size, mThumbSize);
            mTrackWidth = a.getDimensionPixelSize(R.styleable.MySeekBar_msb_track_width, mTrackWidth);
            mProgressColor = a.getInteger(R.styleable.MySeekBar_msb_progress_color, mProgressColor);
            mBackgroundColor = a.getInteger(R.styleable.MySeekBar_msb_background_color, mBackgroundColor);
            a.recycle();
        }
    }

    public void setProgressColor(int color) {
        mProgressColor = color;
        invalidate();
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mOnSeekBarChangeListener = listener;
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        mMax = max;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Redraws only when the value changes; no listener is notified.
     */
    public void setProgress(int progress) {
        if (mProgress != progress) {
            mProgress = progress;
            invalidate();
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {

        final int w = getWidth();
        final int left_p = getPaddingLeft();
        final int right_p = getPaddingRight();

        final int s = w - left_p - right_p;

        final int thumbSize;

        if (isPressed()) {
            // With a thumb size of 20 px the pressed radius is 15 px, against 10 px when released.
            thumbSize = mThumbSize * 3 / 4;
        } else {
            thumbSize = mThumbSize / 2;
        }

        // Thumb centre offset from the left padding, kept one radius inside each end. Example:
        // width 220 and padding 10 on each side give s = 200; radius 10 and progress 50 of 100
        // give 10 + 0.5 * 180 = 100. A max of 0 or less puts the thumb at the start.
        final int currentValue = thumbSize + (int) ((getMax() > 0 ? ((float) getProgress()) / getMax() : 0) * (s - 2 * thumbSize));

        int startX;

        // Right-to-left measures the offset from the right padding instead; the example gives 220
        // - 100 - 10 = 110. Edit mode skips the locale check so the layout preview still draws.
        if (!isInEditMode() && isArabic()) {
            startX = w - currentValue - right_p;
        }else{
            startX = currentValue + left_p;
        }


        // Vertical centre of the padded content area.
        final int y = getPaddingTop() + ((getHeight() - getPaddingTop() - getPaddingBottom()) / 2);

        mPaint.setColor(mBackgroundColor);
        mPaint.setStyle(Paint.Style.FILL);
        // Background track spans the full view width, padding included.
        mDrawRect.set(0, y - mTrackWidth / 2, getWidth(), y + mTrackWidth / 2);
        canvas.drawRect(mDrawRect, mPaint);

        mPaint.setColor(mProgressColor);
        if (!isInEditMode() && isArabic()) {
                // Right-to-left fills from the thumb to the right padding edge; otherwise the fill
                // runs from the left padding edge to the thumb.
                mDrawRect.set(startX, y - mTrackWidth / 2, w - right_p, y + mTrackWidth / 2);
        } else {
                mDrawRect.set(left_p, y - mTrackWidth / 2, startX, y + mTrackWidth / 2);
        }

        canvas.drawRect(mDrawRect, mPaint);
        // Thumb is drawn in the progress colour, with thumbSize as its radius.
        canvas.drawCircle(startX, y, thumbSize, mPaint);

    }

    private int mScaledTouchSlop;
    private boolean mIsDragging;
    private float mTouchDownX;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Disabled views do not consume touches, so they pass to the parent.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Inside a scrolling parent only the down position is kept, so a scroll is not
                // taken for a seek; the drag then starts in ACTION_MOVE.
                if (isInsideScrollingContainer()) {
                    mTouchDownX = event.getX();
                } else {
                    setPressed(true);
                    invalidate();
                    onStartTrackingTouch();
                    trackTouchEvent(event);
                    // Stops the parent from intercepting the rest of this gesture.
                    attemptClaimDrag();
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (mIsDragging) {
                    trackTouchEvent(event);
                } else {
                    final float x = event.getX();
                    // Horizontal movement beyond the slop starts the drag; smaller moves still
                    // update progress but do not mark the view pressed.
                    if (Math.abs(x - mTouchDownX) > mScaledTouchSlop) {
                        setPressed(true);
                        invalidate();
                        onStartTrackingTouch();
                        trackTouchEvent(event);
                        attemptClaimDrag();
                    } else {
                        trackTouchEvent(event);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                    setPressed(false);
                } else {
                    onStartTrackingTouch();
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                }
                invalidate();
                break;

            // Cancel leaves progress where the last tracked event put it.
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    onStopTrackingTouch();
                    setPressed(false);
                }
                invalidate();
                break;
        }

        // Consuming every event while enabled keeps the rest of the gesture coming to this view.
        return true;
    }

    void onStartTrackingTouch() {
        // Setting this flag makes later moves track directly, with no slop check.
        mIsDragging = true;
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStartTrackingTouch(null);
        }
    }

    void onStopTrackingTouch() {
        mIsDragging = false;
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStopTrackingTouch(null);
        }
    }

    private void attemptClaimDrag() {
        ViewParent p = getParent();
        if (p != null) {
            p.requestDisallowInterceptTouchEvent(true);
        }
    }

    private boolean isInsideScrollingContainer() {
        // shouldDelayChildPressedState does not exist before Ice Cream Sandwich, so those versions
        // assume a scrolling parent.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return true;
        }

        ViewParent p = getParent();
        // Walks every ancestor; any one that asks to delay the pressed state counts as scrolling.
        while (p != null && p instanceof ViewGroup) {
            if (((ViewGroup) p).shouldDelayChildPressedState()) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }

    private void trackTouchEvent(MotionEvent event) {
        final int width = getWidth();

        final int left_p = getPaddingLeft();
        final int right_p = getPaddingRight();

        final int available = width - left_p - right_p;
        int x = (int)event.getX();
        float scale;
        float progress = 0;
        // Example: width 220, padding 10 and x 60 give a scale of (60 - 10) / 200 = 0.25 left to
        // right, or (200 - 60 + 10) / 200 = 0.75 right to left; with max 100 that is 25 or 75.
        if (isArabic()) {
            // Touches past either padding edge clamp the scale to 0 or 1.
            if (x > width-right_p) {
                scale = 0.0f;
            } else if (x < left_p) {
                scale = 1.0f;
            } else {
                scale = (float)(available-x+left_p)/(float)available;
            }
        } else {
            if (x < left_p) {
                scale = 0.0f;
            } else if (x > width - right_p) {
                scale = 1.0f;
            } else {
                scale = (float)(x - left_p)/(float)available;
            }
        }

        progress += scale * getMax();

        // The cast truncates toward zero, so 24.9 becomes 24.
        setProgress((int)progress);
    }

    private boolean isArabic() {
        // From Jelly Bean MR1 on, a locale whose layout direction is not right-to-left returns
        // false at once; otherwise only the language code decides.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
                && TextUtils.getLayoutDirectionFromLocale(getResources().getConfiguration().locale) != View.LAYOUT_DIRECTION_RTL) {
            return false;
        }
        final String lang = getResources().getConfiguration().locale.getLanguage();
        return "ar".equals(lang) || "fa".equals(lang) || "iw".equals(lang) || "he".equals(lang);
    }
}
