/*
 * Holds a bitmap and a value. Only this package can create a Thumb or set its value, while getVal
 * and getWidthBitmap are public.
 */
package com.galvolix.videotrimmer.view;

import android.graphics.Bitmap;

/**
 * One handle of RangeSeekBarView: index 0 is the start thumb, 1 the end thumb. Its value is a
 * percent of the video's duration.
 */
public class Thumb {

    private final Bitmap mBitmap;
    private float mVal;

    Thumb(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public float getVal() {
        return mVal;
    }

    void setVal(float val) {
        mVal = val;
    }

    Bitmap getBitmap() {
        return mBitmap;
    }

    public int getWidthBitmap() {
        return mBitmap.getWidth();
    }
}
