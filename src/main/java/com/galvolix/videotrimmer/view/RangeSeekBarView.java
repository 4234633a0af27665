/*
 * Maps thumb values (percent) to pixels with pixelOf and back with valueOf, over a track narrowed
 * by one thumb width on each side. On touch down, hit tests pick a thumb or the band between the
 * thumbs, and moves go through clamp or moveBoth before the listeners hear onSeek or onSeekBoth.
 * seekThumb lets code run the same clamped move with the full start, seek, stop sequence.
 * setThumbValue sets a value with no bounds and no callbacks. The first sizing of the view reports
 * both values through onCreate.
 */
package com.galvolix.videotrimmer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.galvolix.videotrimmer.R;
import com.galvolix.videotrimmer.interfaces.OnRangeSeekBarListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Range bar over the video timeline with a start thumb (index 0) and an end thumb (index 1). Values
 * are percents of the duration. The start thumb sits left of the range start and the end thumb
 * right of the range end, so the track is inset by one thumb width on each side. Dragging a thumb
 * moves it; dragging between the thumbs moves the whole range. The thumbs never cross and never lie
 * further apart than the distance they had when initMaxWidth was called.
 */
public class RangeSeekBarView extends View {

    /**
     * mCurrentThumb is NONE, 0, 1 or BOTH. BOTH never indexes mThumbs.
     */
    private static final int NONE = -1;
    private static final int BOTH = 2;

    private final List<Thumb> mThumbs = new ArrayList<>();
    private final List<OnRangeSeekBarListener> mListeners = new ArrayList<>();
    private final Paint mShadow = new Paint();
    private final Paint mLine = new Paint();
    private final Rect mDst = new Rect();
    private final int mThumbWidth;
    /**
     * 100 percent puts no limit on the range width until initMaxWidth runs.
     */
    private float mMaxWidth = 100f;
    private int mCurrentThumb = NONE;
    /**
     * The gap between the touch and the thumb's range edge at touch down, subtracted on every move
     * so the thumb does not jump under the finger.
     */
    private float mTouchOffset;

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both thumbs share one bitmap; its width sets the track inset and its height sets the
        // measured height.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vtrim_range_thumb);
        mThumbs.add(new Thumb(bitmap));
        mThumbs.add(new Thumb(bitmap));
        // The thumbs start at 0 and 100, so the whole video is selected.
        mThumbs.get(1).setVal(100f);
        mThumbWidth = bitmap.getWidth();
        mShadow.setColor(ContextCompat.getColor(context, R.color.vtrim_range_shadow));
        mLine.setColor(ContextCompat.getColor(context, R.color.vtrim_range_line));
        mLine.setStrokeWidth(4);
    }

    public List<Thumb> getThumbs() {
        return mThumbs;
    }

    public void addOnRangeSeekBarListener(OnRangeSeekBarListener listener) {
        mListeners.add(listener);
    }

    public void setThumbValue(int index, float value) {
        // Not clamped and not reported to listeners.
        mThumbs.get(index).setVal(value);
        invalidate();
    }

    /** Takes the current distance between the thumbs as the largest one allowed. */
    public void initMaxWidth() {
        // Thumbs at 10 and 40 give a width of 30, so the end thumb can later reach at most start +
        // 30. Call it after the thumb values are set.
        mMaxWidth = mThumbs.get(1).getVal() - mThumbs.get(0).getVal();
    }

    /** Moves one thumb as a drag would, within the same bounds, and reports it. */
    public void seekThumb(int index, float value) {
        if (index != 0 && index != 1) {
            return;
        }
        // Each listener gets onSeekStart, onSeek and onSeekStop in turn, all with the clamped
        // value.
        float val = clamp(index, value);
        mThumbs.get(index).setVal(val);
        invalidate();
        for (OnRangeSeekBarListener listener : mListeners) {
            listener.onSeekStart(this, index, val);
            listener.onSeek(this, index, val);
            listener.onSeekStop(this, index, val);
        }
    }

    private float clamp(int index, float value) {
        float start = mThumbs.get(0).getVal();
        float end = mThumbs.get(1).getVal();
        if (index == 0) {
            // The start thumb is kept at 0 or above, no lower than end minus the max width, and
            // never past the end. Because the last min wins, it stays at or below end. With end
            // 60, max width 30 and value 20, the result is 30.
            return Math.min(Math.max(Math.max(value, 0f), end - mMaxWidth), end);
        }
        // The end thumb mirrors this: at most 100, no further than start plus the max width, and
        // never below start. With start 30, max width 30 and value 90, the result is 60.
        return Math.max(Math.min(Math.min(value, 100f), start + mMaxWidth), start);
    }

    private int trackWidth() {
        // At least 1, so pixel and value conversions never divide by zero before layout.
        return Math.max(1, getWidth() - 2 * mThumbWidth);
    }

    private float pixelOf(float value) {
        // Width 300 and thumb 20 give a track of 260, so 50 percent maps to 150 px. valueOf is the
        // unclamped inverse, and callers clamp.
        return mThumbWidth + trackWidth() * value / 100f;
    }

    private float valueOf(float pixel) {
        return (pixel - mThumbWidth) * 100f / trackWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = mThumbs.get(0).getBitmap().getHeight();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs when the view gets a width after having none, which includes its first layout.
        if (oldw == 0) {
            for (OnRangeSeekBarListener listener : mListeners) {
                listener.onCreate(this, 0, mThumbs.get(0).getVal());
                listener.onCreate(this, 1, mThumbs.get(1).getVal());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int start = (int) pixelOf(mThumbs.get(0).getVal());
        int end = (int) pixelOf(mThumbs.get(1).getVal());
        int height = getHeight();
        // Shade lies outside the selection and lines run along its top and bottom edges. The start
        // bitmap ends at the start pixel and the end bitmap begins at the end pixel, each
        // stretched to the view's height.
        canvas.drawRect(0, 0, start, height, mShadow);
        canvas.drawRect(end, 0, getWidth(), height, mShadow);
        canvas.drawLine(start, 2, end, 2, mLine);
        canvas.drawLine(start, height - 2, end, height - 2, mLine);
        mDst.set(start - mThumbWidth, 0, start, height);
        canvas.drawBitmap(mThumbs.get(0).getBitmap(), null, mDst, null);
        mDst.set(end, 0, end + mThumbWidth, height);
        canvas.drawBitmap(mThumbs.get(1).getBitmap(), null, mDst, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float start = pixelOf(mThumbs.get(0).getVal());
        float end = pixelOf(mThumbs.get(1).getVal());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The start thumb is tested first, so when both thumbs touch at one pixel, a tap
                // there takes the start thumb. A touch left of the start thumb or right of the end
                // thumb is not consumed.
                if (x >= start - mThumbWidth && x <= start) {
                    mCurrentThumb = 0;
                    // A touch at 140 with start at 150 gives offset -10, so a later move to 120
                    // aims the edge at 130.
                    mTouchOffset = x - start;
                } else if (x >= end && x <= end + mThumbWidth) {
                    mCurrentThumb = 1;
                    mTouchOffset = x - end;
                } else if (x > start && x < end) {
                    mCurrentThumb = BOTH;
                    mTouchOffset = x - start;
                    // A band drag returns early, so listeners get no onSeekStart for it.
                    return true;
                } else {
                    return false;
                }
                for (OnRangeSeekBarListener listener : mListeners) {
                    listener.onSeekStart(this, mCurrentThumb, mThumbs.get(mCurrentThumb).getVal());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mCurrentThumb == BOTH) {
                    // The target start value minus the current start, recomputed on every move, so
                    // the band follows the finger by its offset.
                    moveBoth(valueOf(x - mTouchOffset) - mThumbs.get(0).getVal());
                } else if (mCurrentThumb != NONE) {
                    float val = clamp(mCurrentThumb, valueOf(x - mTouchOffset));
                    mThumbs.get(mCurrentThumb).setVal(val);
                    invalidate();
                    for (OnRangeSeekBarListener listener : mListeners) {
                        listener.onSeek(this, mCurrentThumb, val);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release reports onStopSeekBoth for a band drag, onSeekStop for a thumb drag, and
                // nothing when no drag was active; then the drag state resets.
                for (OnRangeSeekBarListener listener : mListeners) {
                    if (mCurrentThumb == BOTH) {
                        listener.onStopSeekBoth(this, mThumbs.get(0).getVal(), mThumbs.get(1).getVal());
                    } else if (mCurrentThumb != NONE) {
                        listener.onSeekStop(this, mCurrentThumb, mThumbs.get(mCurrentThumb).getVal());
                    }
                }
                mCurrentThumb = NONE;
                return true;
            default:
                return true;
        }
    }

    /** Shifts the range by delta percent, stopping at either end; index names the leading thumb. */
    private void moveBoth(float delta) {
        float start = mThumbs.get(0).getVal();
        float end = mThumbs.get(1).getVal();
        // Shifts both thumbs by the same amount, so the width and mMaxWidth need no check. With
        // start 10, end 40 and delta -15, the delta becomes -10, and the range ends at 0..30.
        delta = Math.max(-start, Math.min(100f - end, delta));
        mThumbs.get(0).setVal(start + delta);
        mThumbs.get(1).setVal(end + delta);
        invalidate();
        for (OnRangeSeekBarListener listener : mListeners) {
            // Index 0 for a leftward shift and 1 for a rightward or zero shift.
            listener.onSeekBoth(this, delta < 0 ? 0 : 1, start + delta, end + delta);
        }
    }
}
