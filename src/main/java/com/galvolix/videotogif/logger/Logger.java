/*
 * Thin wrappers over android.util.Log that prefix each tag with this class's simple name; DEBUG is
 * a constant false, so every method currently logs nothing.
 */
package com.galvolix.videotogif.logger;

import android.util.Log;

public class Logger {

    private static final String TAG = Logger.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static void d(String tag, String msg) {
        // A caller tag such as "Main" is logged under "LoggerMain".
        if (DEBUG) Log.d(TAG + tag, msg);
    }

    public static void w(String tag, String msg) {
        if (DEBUG) Log.w(TAG + tag, msg);
    }

    public static void e(String tag, String msg) {
        if (DEBUG) Log.e(TAG + tag, msg);
    }

    public static void i(String tag, String msg) {
        if (DEBUG) Log.i(TAG + tag, msg);
    }

    public static void v(String tag, String msg) {
        if (DEBUG) Log.v(TAG + tag, msg);
    }

}
