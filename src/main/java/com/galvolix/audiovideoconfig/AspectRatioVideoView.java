/*
 * Video view whose measured size is shrunk along one axis to match the width-to-height ratio given
 * through setVideoDimens.
 */
package com.galvolix.audiovideoconfig;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that keeps the aspect ratio of the video dimensions set through
 * {@link #setVideoDimens(int, int)} when it is measured.
 */
public class AspectRatioVideoView extends VideoView {
    private int mVideoWidth;
    private int mVideoHeight;

    public AspectRatioVideoView(final Context context) {
        super(context);
    }

    public AspectRatioVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioVideoView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Read only while measuring, so the values apply at the next measure pass; zero or negative
     * values turn the ratio adjustment off.
     */
    public void setVideoDimens(final int videoWidth, final int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Starts from the size the parent offers, or the video size when the spec is unspecified.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Cross-multiplying compares the ratios without division; a 1920x1080 video in a
            // 1000x1000 space gives 1920*1000 > 1000*1080, so height becomes 1000*1080/1920 = 562.
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else if (mVideoWidth * height < width * mVideoHeight) {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

}
