/*
 * Measures as a normal image view first, then, while the ratio is on, keeps the measured width and
 * replaces the height. Both setters call requestLayout, so a change shows on the next layout pass.
 */
package com.galvolix.appspromoad;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that, when its ratio is enabled, takes its height from its measured width divided by
 * the ratio (width / height).
 */
public class AspectRatioImageView extends AppCompatImageView {

    /**
     * Off by default, so the view measures like a plain image view until it is turned on.
     */
    private boolean aspectRatioEnabled;
    private float aspectRatio = 1f;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectRatioEnabled(boolean enabled) {
        aspectRatioEnabled = enabled;
        requestLayout();
    }

    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A ratio of zero or below would divide by zero or give a negative height, so it leaves
        // the normal measurement in place.
        if (aspectRatioEnabled && aspectRatio > 0f) {
            int width = getMeasuredWidth();
            // Example: a width of 300 with a ratio of 1.5 gives a height of 200; the height the
            // parent offered is overridden.
            setMeasuredDimension(width, Math.round(width / aspectRatio));
        }
    }
}
