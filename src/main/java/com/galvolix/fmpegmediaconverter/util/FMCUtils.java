/*
 * Gets ffmpeg's details for several files at once without blocking the caller. A new thread asks
 * FmpegMgr about each path in turn, and the outcome is posted back through a main-looper handler.
 * Any file that comes back unread, or any throwable, turns the whole batch into a single onError,
 * with no partial result.
 */
package com.galvolix.fmpegmediaconverter.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.FmpegMgr;

public class FMCUtils {

    public interface FileInfoListener {
        /** One item per path, in the order given. */
        void onFinished(ClipItem... items);

        /** ffmpeg could not be run, or could not read one of the files as media. */
        void onError();
    }

    /**
     * Reads each file with `ffmpeg -i` through FmpegMgr on a worker thread and answers on the main
     * thread.
     */
    public static void getFileInfo(Context context, final FileInfoListener listener, final String... paths) {
        // Only the application context goes to the worker thread, so a finishing activity is not
        // held by it.
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ClipItem[] items = null;
                try {
                    FmpegMgr fmpegMgr = FmpegMgr.getInstance(appContext);
                    items = new ClipItem[paths.length];
                    // Files are read one after another on this one thread, so the total time grows
                    // with the number of paths.
                    for (int i = 0; i < paths.length; i++) {
                        items[i] = fmpegMgr.getInfo(new ClipItem(paths[i]));
                        // The first unread file ends the loop and discards the items already read.
                        if (!items[i].isRead()) {
                            items = null;
                            break;
                        }
                    }
                } catch (Throwable t) {
                    // Throwable is caught, not just Exception, so even an error while loading
                    // ffmpeg is reported as onError instead of ending the thread silently.
                    items = null;
                }
                final ClipItem[] result = items;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null listener the result is simply dropped.
                        if (listener == null) return;
                        // An empty path list also ends in onError, because it yields a zero-length
                        // array.
                        if (result == null || result.length == 0) {
                            listener.onError();
                        } else {
                            listener.onFinished(result);
                        }
                    }
                });
            }
        }, "FMCUtils-getFileInfo").start();
    }
}
