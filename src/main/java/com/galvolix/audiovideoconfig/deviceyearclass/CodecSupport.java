package com.galvolix.audiovideoconfig.deviceyearclass;

import android.content.Context;
import android.graphics.Point;

import com.facebook.device.yearclass.YearClass;

/**
 * A class for determining codec support.
 * It is based on the pixel count of a video resolution, compared with
 * 270p, 360p, 480p, 720p, 1080p, 4K and 8K.
 */

public class CodecSupport {

    /**
     * Returned when no class can be computed, e.g. for a missing or empty resolution.
     */
    public static final int CLASS_UNKNOWN = -1;

    public static final int CLASS_270 = 0;
    public static final int CLASS_360 = 1;
    public static final int CLASS_480 = 2;
    public static final int CLASS_HD = 3;
    public static final int CLASS_FHD = 4;
    public static final int CLASS_4K = 5;
    public static final int CLASS_8K = 6;

    private static final long GB = 1024L * 1024L * 1024L;

    private static final int[] HEIGHTS = {270, 360, 480, 720, 1080, 2160, 4320};
    private static final int[] WIDTHS = {480, 640, 854, 1280, 1920, 3840, 7680};

    /**
     * Calculate the class of a video from its resolution.
     * A pixel count above a class is rounded to the next higher class
     * unless it is at most 1.5 times the pixel count of that class.
     */
    public static int videoClass(Point frameSize) {
        if (frameSize == null)
            return CLASS_UNKNOWN;

        int resolution = frameSize.x * frameSize.y;
        if (resolution <= 0)
            return CLASS_UNKNOWN;

        for (int i = WIDTHS.length - 1; i >= 0; i--) {
            int divisor = WIDTHS[i] * HEIGHTS[i];
            if (resolution == divisor)
                return i;

            if (resolution > divisor) {
                // The highest class has nothing above it to round up to.
                if (i == WIDTHS.length - 1)
                    return i;

                if ((float) resolution / divisor <= 1.5f)
                    return i;

                return i + 1;
            }
        }

        // Resolutions below 480x270 still count as CLASS_270, not CLASS_UNKNOWN.
        return CLASS_270;
    }

    /**
     * Returns true if the device year class is 2014 or later.
     */
    public static boolean isDeviceSupportH264(Context context) {
        if (YearClass.get(context) < 2014) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true if the video class is 4K or higher, or if the device supports H.264.
     */
    public static boolean shouldUseH264(Context context, Point frameSize) {
        boolean useH264 = true;

        boolean is4KOrAbove = videoClass(frameSize) >= CLASS_4K;
        if (!is4KOrAbove) {
            useH264 = isDeviceSupportH264(context);
        }

        return useH264;
    }

}
