/*
 * SeekBar that keeps its own reference to the thumb drawable, so getThumb returns whatever was
 * last passed to setThumb.
 */
package com.galvolix.videotrimmer.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public class MySeekBar extends AppCompatSeekBar {

    private Drawable mThumb;

    public MySeekBar(Context context) {
        super(context);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public Drawable getThumb() {
        return mThumb;
    }

    @Override
    public void setThumb(Drawable thumb) {
        // mThumb has no initializer, so a value stored here during the superclass constructor is
        // kept.
        mThumb = thumb;
        super.setThumb(thumb);
    }
}
