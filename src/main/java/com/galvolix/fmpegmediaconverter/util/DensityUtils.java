/*
 * Converts density-independent pixels to pixels using the display's density, rounding to the
 * nearest whole pixel: 10 dp at density 2.0 gives 20.
 */
package com.galvolix.fmpegmediaconverter.util;

import android.content.Context;
import android.util.TypedValue;

public class DensityUtils {

    public static int convertDpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
