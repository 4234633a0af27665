/*
 * Offers static wrappers over android.util.Log that use this class's simple name when the tag is
 * null and an empty string when the message is null. Every method checks loggable() first.
 */
package com.galvolix.fmpegmediaconverter.logger;

import android.util.Log;

public class FMCLogger {
    private static final String TAG = FMCLogger.class.getSimpleName();

    public static void i(String tag, String msg) {
        if (!loggable())
            return;

        Log.i(tag == null ? TAG : tag, msg == null ? "" : msg);
    }

    public static void e(String tag, String msg) {
        if (!loggable())
            return;

        Log.e(tag == null ? TAG : tag, msg == null ? "" : msg);
    }

    public static void v(String tag, String msg) {
        if (!loggable())
            return;

        Log.v(tag == null ? TAG : tag, msg == null ? "" : msg);
    }

    public static void d(String tag, String msg) {
        if (!loggable())
            return;

        Log.d(tag == null ? TAG : tag, msg == null ? "" : msg);
    }

    public static void w(String tag, String msg) {
        if (!loggable())
            return;

        Log.w(tag == null ? TAG : tag, msg == null ? "" : msg);
    }

    /**
     * This returns a constant false, so every logging method returns before reaching Log.
     */
    public static boolean loggable() {
        return false;
    }

}
