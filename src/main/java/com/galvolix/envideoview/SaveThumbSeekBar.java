/*
 * A seek bar that remembers its thumb drawable and refuses touches while disabled, without
 * changing the base enabled state.
 */
package com.galvolix.envideoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class SaveThumbSeekBar extends AppCompatSeekBar {
    private boolean mEnabled = true;
    private Drawable mThumb;

    public SaveThumbSeekBar(Context context) {
        super(context);
    }

    public SaveThumbSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public SaveThumbSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the drawable last passed to setThumb.
     */
    @Override
    public Drawable getThumb() {
        return mThumb;
    }

    @Override
    public void setThumb(Drawable thumb) {
        mThumb = thumb;
        super.setThumb(thumb);
    }

    /**
     * Only stores the flag; super.setEnabled is not called, so the drawing state is left as it
     * was.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * While disabled, every touch is refused without reaching the base handler.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mEnabled && super.onTouchEvent(event);
    }
}
