/*
 * Runs one ffmpeg palettegen pass for each instance and reports the outcome through a single
 * Message. execute shows an optional progress dialog on the calling thread, then starts a worker
 * thread that builds the command, waits for ffmpeg and calls reply. cancel can come from the
 * dialog's button on the UI thread at any moment. Because of that, the two threads share mProcess
 * and mCanceled. reply sends the message at most once and posts the dialog's dismissal back to the
 * UI thread.
 */
package com.galvolix.videotogif.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.ffmpeg.FmpegMgr;
import com.galvolix.fmpegmediaconverter.ffmpeg.ShellCallback;
import com.galvolix.videotogif.R;
import com.galvolix.videotogif.logger.Logger;

import java.io.File;

/**
 * Makes a GIF palette for a part of a video with an ffmpeg palettegen pass, off the main thread,
 * and answers once on the given message: what 1 with the palette's path, 3 when the user cancelled,
 * 2 on any error.
 */
public class PaletteLoader {

    private static final int PALETTE_READY = 1;
    private static final int PALETTE_ERROR = 2;
    private static final int PALETTE_CANCELED = 3;

    /**
     * The one Message that carries the answer; reply fills what and obj and sends it, so it is
     * used exactly once per instance.
     */
    private final Context mContext;
    private final Message mMessage;
    private final String mPath;
    private final long mStartMilli;
    private final long mDurationMilli;
    private final String mScale;

    /**
     * Stays null unless the context was an Activity that was not finishing; a non-null dialog
     * therefore also proves mContext is an Activity, which the cast in reply relies on.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Written on the thread that starts ffmpeg and read by cancel on the UI thread, hence
     * volatile.
     */
    private volatile Process mProcess;
    /**
     * Set only by cancel; once true it decides the answer whatever ffmpeg returned.
     */
    private volatile boolean mCanceled;
    /**
     * Read and written only inside the synchronized reply.
     */
    private boolean mReplied;

    public PaletteLoader(Context context, Message message, String path, long startMilli, long durationMilli, String scale) {
        mContext = context;
        mMessage = message;
        mPath = path;
        mStartMilli = startMilli;
        mDurationMilli = durationMilli;
        mScale = scale;
    }

    public void execute() {
        // The dialog cannot be dismissed by back or an outside tap, so its Cancel button, which
        // calls cancel, is the only way the user ends the pass early.
        if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(mContext.getString(R.string.gif_palette_preparing));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancel();
                        }
                    });
            mProgressDialog.show();
        }
        // The pass runs on its own named thread, so execute returns at once and the answer always
        // arrives later through the message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runPaletteGen();
            }
        }, "PaletteLoader").start();
    }

    /** Stops the palette pass; the message then answers PALETTE_CANCELED. */
    public void cancel() {
        // The flag is set before mProcess is read. If ffmpeg has not started yet, onStartProcess
        // sees the flag and destroys the process itself, so a cancel never slips between the two.
        mCanceled = true;
        Process process = mProcess;
        if (process != null) {
            process.destroy();
        }
    }

    private void runPaletteGen() {
        // Always the same file in the cache dir. Deleting it first keeps a palette left by an
        // earlier run from passing the length check below.
        File palette = new File(mContext.getCacheDir(), "palette.png");
        palette.delete();
        // -y lets ffmpeg overwrite the output and -ss before -i seeks the input. The start 1050 ms
        // becomes "00:00:01.050" and a duration of 2500 ms becomes "-t 2.5". mScale is inserted
        // verbatim as the scale filter's size, followed by palettegen.
        Command command = new Command.Builder()
                .addOption("-y")
                .addCommand("-ss", Utils.formatTime("HH:mm:ss.SSS", mStartMilli))
                .addCommand("-t", "" + (mDurationMilli / 1000d))
                .addCommand("-i", mPath)
                .addCommand("-vf", "scale=" + mScale + ":flags=lanczos,palettegen=stats_mode=diff")
                .addValue(palette.getAbsolutePath())
                .build();
        int result;
        try {
            result = FmpegMgr.getInstance(mContext).runFmpegCommand(command, new ShellCallback() {
                @Override
                public void onStartProcess(Process process) {
                    // Stored so cancel can destroy it. A cancel that came before the process
                    // existed is honoured here at once.
                    mProcess = process;
                    if (mCanceled) {
                        process.destroy();
                    }
                }

                @Override
                public void shellOut(String shellLine) {
                    Logger.d("PaletteLoader", shellLine);
                }

                @Override
                public void processComplete(int retValue) {}
            });
        } catch (Throwable throwable) {
            // Any throwable, errors included, is turned into result -1, which leads to
            // PALETTE_ERROR unless the pass was cancelled.
            Logger.e("PaletteLoader", String.valueOf(throwable.getMessage()));
            result = -1;
        }
        // Cancel is checked first, so a cancelled pass answers 3 even if ffmpeg finished. Success
        // needs both exit code 0 and a palette file that is not empty.
        if (mCanceled) {
            reply(PALETTE_CANCELED, null);
        } else if (result == 0 && palette.length() > 0) {
            reply(PALETTE_READY, palette.getAbsolutePath());
        } else {
            reply(PALETTE_ERROR, null);
        }
    }

    /**
     * Runs on the worker thread. The synchronized check of mReplied lets only the first call send,
     * since the Message is sent once.
     */
    private synchronized void reply(int what, String palettePath) {
        if (mReplied) return;
        mReplied = true;
        if (mProgressDialog != null) {
            final ProgressDialog dialog = mProgressDialog;
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) dialog.dismiss();
                }
            });
        }
        mMessage.what = what;
        // obj is the palette's absolute path for PALETTE_READY and null for the other two answers.
        mMessage.obj = palettePath;
        mMessage.sendToTarget();
    }
}
