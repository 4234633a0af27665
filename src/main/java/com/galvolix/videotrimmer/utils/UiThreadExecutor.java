/*
 * Wraps one main-looper Handler shared by all callers, with each task posted under its id as the
 * token.
 */
package com.galvolix.videotrimmer.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Posts tasks to the UI thread under an id, so all tasks of one id that have not run yet can be
 * dropped together.
 */
public final class UiThreadExecutor {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private UiThreadExecutor() {
    }

    public static void runTask(String id, Runnable task, long delay) {
        // The id is interned because the Handler matches tokens by identity, so equal ids must be
        // the same object for cancelAll to find them. A null id throws here.
        HANDLER.postAtTime(task, id.intern(), SystemClock.uptimeMillis() + delay);
    }

    public static void cancelAll(String id) {
        HANDLER.removeCallbacksAndMessages(id.intern());
    }
}
