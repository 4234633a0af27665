/*
 * Callbacks that receive a RangeSeekBarView, with a thumb index and value for single-thumb events
 * and both left and right values for paired ones.
 */
package com.galvolix.videotrimmer.interfaces;

import com.galvolix.videotrimmer.view.RangeSeekBarView;

public interface OnRangeSeekBarListener {

    public void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value);

    public void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value);

    public void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value);

    public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value);

    public void onSeekBoth(RangeSeekBarView rangeSeekBarView, int index, float leftValue, float rightValue);

    /**
     * Unlike onSeekBoth, this call carries no index, only the two values.
     */
    public void onStopSeekBoth(RangeSeekBarView rangeSeekBarView, float leftValue, float rightValue);
}
