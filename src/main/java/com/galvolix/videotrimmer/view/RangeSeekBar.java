/*
 * Keeps the selection as two fractions and converts them three ways: to the range's number type
 * with toValue, to pixels with toScreen, and from touch x with toNormalizedFromScreen. A down
 * touch picks the nearer thumb, and moves and the release run track, which clamps that thumb
 * against the other one. Listener calls follow one order: onSeekStart on down, optional value
 * changes while moving, then a value change and onSeekStop on release. Radius and text size come
 * from screen density, and they set both the measured height and the drawing.
 */
package com.galvolix.videotrimmer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.galvolix.videotrimmer.R;

/**
 * Bar with a min and a max thumb choosing a sub range of [absolute min, absolute max]. Values are
 * kept normalized to 0..1 and handed out in the number type of the range. The min thumb never
 * passes the max thumb. Setting values from code notifies no listener.
 */
public class RangeSeekBar<T extends Number> extends View {

    public enum Thumb {
        MIN, MAX
    }

    public interface OnRangeSeekBarChangeListener<T extends Number> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<T> bar, Thumb activeThumb, T minValue, T maxValue);

        void onSeekStart(RangeSeekBar<T> bar, Thumb activeThumb, T minValue, T maxValue);

        void onSeekStop(RangeSeekBar<T> bar, Thumb activeThumb, T minValue, T maxValue);
    }

    /**
     * Until setRangeValues runs, the bounds are Integers 0 and 100 whatever T is, because of the
     * unchecked casts.
     */
    @SuppressWarnings("unchecked")
    private T mAbsoluteMin = (T) Integer.valueOf(0);
    @SuppressWarnings("unchecked")
    private T mAbsoluteMax = (T) Integer.valueOf(100);
    /**
     * Both stay within 0..1, with min never above max.
     */
    private double mNormalizedMin = 0d;
    private double mNormalizedMax = 1d;
    /**
     * When false, the listener hears values only on release.
     */
    private boolean mNotifyWhileDragging;
    private boolean mShowLabelsAbove;
    /**
     * Non-null only while a drag is in progress; onDraw also draws this thumb at full radius.
     */
    private Thumb mPressedThumb;
    private OnRangeSeekBarChangeListener<T> mListener;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mTextSize;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // 12 dp and 12 sp; at density 2 the radius is 24 px.
        mRadius = 12 * density;
        mTextSize = 12 * getResources().getDisplayMetrics().scaledDensity;
        mPaint.setTextSize(mTextSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setRangeValues(T minValue, T maxValue) {
        // The fractions are not rescaled, so the selection keeps its share. A min at 0.25 reads 25
        // in 0..100 and 50 after a change to 0..200.
        mAbsoluteMin = minValue;
        mAbsoluteMax = maxValue;
        invalidate();
    }

    public void setNotifyWhileDragging(boolean flag) {
        mNotifyWhileDragging = flag;
    }

    public void setShowLabelsAbove(boolean show) {
        if (mShowLabelsAbove != show) {
            mShowLabelsAbove = show;
            requestLayout();
        }
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    public T getSelectedMinValue() {
        return toValue(mNormalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(mNormalizedMax);
    }

    public void setSelectedMinValue(T value) {
        // Capped at the max and kept within 0..1. With range 0..100 and max at 0.5, setting 80
        // gives 0.8, which is cut to 0.5.
        mNormalizedMin = Math.max(0d, Math.min(1d, Math.min(toNormalized(value), mNormalizedMax)));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        mNormalizedMax = Math.max(0d, Math.min(1d, Math.max(toNormalized(value), mNormalizedMin)));
        invalidate();
    }

    private double toNormalized(T value) {
        double range = mAbsoluteMax.doubleValue() - mAbsoluteMin.doubleValue();
        // A zero-width range maps every value to 0, so nothing divides by zero and both selected
        // values read as the absolute min.
        return range == 0 ? 0d : (value.doubleValue() - mAbsoluteMin.doubleValue()) / range;
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // The return type follows the class of mAbsoluteMin: Integer and Long round, Float casts,
        // anything else becomes Double. For an Integer range 0..10, 0.25 gives 2.5, which rounds
        // to 3.
        double v = mAbsoluteMin.doubleValue()
                + normalized * (mAbsoluteMax.doubleValue() - mAbsoluteMin.doubleValue());
        if (mAbsoluteMin instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(v));
        } else if (mAbsoluteMin instanceof Long) {
            return (T) Long.valueOf(Math.round(v));
        } else if (mAbsoluteMin instanceof Float) {
            return (T) Float.valueOf((float) v);
        }
        return (T) Double.valueOf(v);
    }

    private float toScreen(double normalized) {
        // Thumb centres are inset by one radius, so thumbs at the ends are drawn whole. With width
        // 200 and radius 24, 0 maps to 24, 0.5 to 100 and 1 to 176.
        return (float) (mRadius + normalized * (getWidth() - 2 * mRadius));
    }

    private double toNormalizedFromScreen(float x) {
        float width = getWidth() - 2 * mRadius;
        // The inverse of toScreen, clamped to 0..1. Before layout, when the width is 0 or less, it
        // returns 0.
        return width <= 0 ? 0d : Math.max(0d, Math.min(1d, (x - mRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Two radii for the thumbs, plus 1.5 text sizes when labels are shown. The width takes
        // whatever the spec offers.
        int height = (int) (2 * mRadius + (mShowLabelsAbove ? mTextSize * 1.5f : 0));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Thumbs are centred one radius above the bottom, which leaves the labels room above them.
        float cy = getHeight() - mRadius;
        float min = toScreen(mNormalizedMin);
        float max = toScreen(mNormalizedMax);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.vtrim_range_track));
        // The track spans all thumb positions and the selected line spans from min to max, each
        // half a radius thick.
        canvas.drawRect(mRadius, cy - mRadius / 4, getWidth() - mRadius, cy + mRadius / 4, mPaint);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.vtrim_range_line));
        canvas.drawRect(min, cy - mRadius / 4, max, cy + mRadius / 4, mPaint);
        // When disabled, the thumbs take the track colour.
        mPaint.setColor(ContextCompat.getColor(getContext(),
                isEnabled() ? R.color.vtrim_range_thumb : R.color.vtrim_range_track));
        canvas.drawCircle(min, cy, mPressedThumb == Thumb.MIN ? mRadius : mRadius * 0.8f, mPaint);
        canvas.drawCircle(max, cy, mPressedThumb == Thumb.MAX ? mRadius : mRadius * 0.8f, mPaint);
        if (mShowLabelsAbove) {
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.vtrim_text));
            canvas.drawText(String.valueOf(getSelectedMinValue()), min, cy - mRadius - 4, mPaint);
            canvas.drawText(String.valueOf(getSelectedMaxValue()), max, cy - mRadius - 4, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // When both thumbs sit at 100 px, a touch at 90 takes the min thumb and a touch at
                // 110 takes the max thumb.
                float dMin = Math.abs(x - toScreen(mNormalizedMin));
                float dMax = Math.abs(x - toScreen(mNormalizedMax));
                // A touch farther than two radii from both thumbs is not consumed, so the rest of
                // its gesture goes elsewhere.
                if (Math.min(dMin, dMax) > mRadius * 2) {
                    return false;
                }
                // Where both thumbs sit together, a touch left of them takes the min thumb.
                mPressedThumb = dMin < dMax || (dMin == dMax && x < toScreen(mNormalizedMin))
                        ? Thumb.MIN : Thumb.MAX;
                setPressed(true);
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    // onSeekStart reports the values from before the touch; track then moves the
                    // thumb to the touch point.
                    mListener.onSeekStart(this, mPressedThumb, getSelectedMinValue(), getSelectedMaxValue());
                }
                track(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != null) {
                    // With notify off, moves only redraw.
                    track(x);
                    if (mNotifyWhileDragging && mListener != null) {
                        mListener.onRangeSeekBarValuesChanged(this, mPressedThumb,
                                getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Both release and cancel apply the last position and report it. The thumb is kept
                // in a local because mPressedThumb is cleared before the listener runs.
                if (mPressedThumb != null) {
                    track(x);
                    Thumb thumb = mPressedThumb;
                    mPressedThumb = null;
                    setPressed(false);
                    if (mListener != null) {
                        mListener.onRangeSeekBarValuesChanged(this, thumb, getSelectedMinValue(), getSelectedMaxValue());
                        mListener.onSeekStop(this, thumb, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void track(float x) {
        double normalized = toNormalizedFromScreen(x);
        if (mPressedThumb == Thumb.MIN) {
            // Each thumb stops at the other one. With max at 0.4, dragging min to 0.6 leaves it at
            // 0.4.
            mNormalizedMin = Math.min(normalized, mNormalizedMax);
        } else {
            mNormalizedMax = Math.max(normalized, mNormalizedMin);
        }
        invalidate();
    }
}
