/*
 * Loads frames only when both a video and a positive size are known, as checked by loadFrames. It
 * runs from setVideo and from every size change. Frames are read on a BackgroundExecutor thread
 * using the size captured at the start, then handed to the UI thread through UiThreadExecutor. The
 * mCancelled flag and a check of the current uri drop results that are stale or cancelled.
 */
package com.galvolix.videotrimmer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.galvolix.videotrimmer.utils.BackgroundExecutor;
import com.galvolix.videotrimmer.utils.UiThreadExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Strip of frames along the video: square cells as tall as the view, each showing the frame at its
 * share of the duration. Frames are read off the main thread once both the video and the view's
 * size are known.
 */
public class TimeLineView extends View {

    private static final String TAG = TimeLineView.class.getSimpleName();

    private Uri mVideoUri;
    /**
     * Null until a load finishes, and after setVideo or cancel.
     */
    private List<Bitmap> mFrames;
    /**
     * Written on the UI thread and read by the worker between frames, hence volatile.
     */
    private volatile boolean mCancelled;

    public TimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVideo(Uri uri) {
        mVideoUri = uri;
        // If the view is not laid out yet, no load starts here, and onSizeChanged starts it later.
        mFrames = null;
        loadFrames();
    }

    /** Stops a frame load in progress and drops the frames. */
    public void cancel() {
        // The worker stops before its next frame and posts nothing.
        mCancelled = true;
        mFrames = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The number and size of cells depend on the view's size, so any change reloads.
        if (w != oldw || h != oldh) {
            loadFrames();
        }
    }

    private void loadFrames() {
        final int width = getWidth();
        final int height = getHeight();
        final Uri uri = mVideoUri;
        if (uri == null || width <= 0 || height <= 0) {
            return;
        }
        // Each load starts with the flag cleared.
        mCancelled = false;
        BackgroundExecutor.execute(new BackgroundExecutor.Task("") {
            @Override
            public void execute() {
                final List<Bitmap> frames = new ArrayList<>();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(getContext(), uri);
                    // The duration metadata is in milliseconds and getFrameAtTime takes
                    // microseconds. Missing metadata makes parseLong throw, and the catch below
                    // ends the load.
                    long durationUs = Long.parseLong(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
                    // Ceiling division, so the cells cover the whole width. Width 1000 and height
                    // 120 give 9 cells, the last one partly clipped.
                    int count = (width + height - 1) / height;
                    for (int i = 0; i < count && !mCancelled; i++) {
                        // Cell i shows the sync frame closest to i/count of the duration. For a 90
                        // s video in 9 cells, that is 0, 10, 20 and so on up to 80 s.
                        Bitmap frame = retriever.getFrameAtTime(durationUs * i / count,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        // A frame that cannot be read stays as a null placeholder, so later cells
                        // keep their places. Every frame is scaled to a height-by-height square,
                        // ignoring aspect.
                        frames.add(frame == null ? null : Bitmap.createScaledBitmap(frame, height, height, false));
                    }
                } catch (RuntimeException e) {
                    // Frames read before the failure are still posted.
                    Log.e(TAG, "cannot read frames of " + uri, e);
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
                if (mCancelled) {
                    return;
                }
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        // Drops the result if cancel ran or setVideo chose another uri during the
                        // load.
                        if (!mCancelled && uri.equals(mVideoUri)) {
                            mFrames = frames;
                            invalidate();
                        }
                    }
                }, 0L);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFrames == null) {
            return;
        }
        int x = 0;
        for (Bitmap frame : mFrames) {
            if (frame != null) {
                canvas.drawBitmap(frame, x, 0, null);
            }
            // Cells step by the view's height, matching the square frames, and null cells stay
            // blank.
            x += getHeight();
        }
    }
}
