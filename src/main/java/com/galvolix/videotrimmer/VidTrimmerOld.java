/*
 * Screen that lets the user pick a sub-range of a local video file and returns that range to the
 * caller. onCreate binds the views, disables the controls and calls handleIntent, which reads the
 * path and starts loading the video. Once the player is prepared, or fails, onVideoViewInitiated
 * reads the duration limits, lets setSeekBarPosition choose the starting range and enables the
 * controls. Range drags and nudge buttons update mStartPosition and mEndPosition, capping the span
 * at mMaxDuration. The play seek bar holds the offset inside that range, and a Handler runnable
 * advances it every 100 ms while playing. The cut button enforces the minimum length and returns
 * RESULT_OK with the file URI, start and length. mVideoView is set to null when the player fails,
 * so every path checks it first.
 */
package com.galvolix.videotrimmer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.galvolix.videotrimmer.utils.Resizer;
import com.galvolix.videotrimmer.view.RangeSeekBar;

import java.io.File;
import java.util.Formatter;
import java.util.Locale;

public class VidTrimmerOld extends VidTrimToolBarActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {


    //editor
    LinearLayout mBtnCut;
    ImageView mIcPlay, mVidThumb;
    FrameLayout mVideoViewContainer,mMinLeftSeeking, mMinRightSeeking, mMaxLeftSeeking, mMaxRightSeeking;
    TextView mStartCutTime, mEndCutTime,mCutDuration;
    SeekBar mPlaySeekBar, mDeactiveRegion;
    RangeSeekBar<Integer> mRangeSeekBar;
    VideoView mVideoView;

    //variables
    private String mVideoPath;
    /**
     * All durations and positions are in milliseconds; mVideoPostion is the playback position
     * saved in onPause and sought again in onResume.
     */
    private int mMaxDuration, mMinDuration, mStartPosition, mEndPosition, mTotalDuration, mVideoPostion;
    /**
     * Set by the first onPrepared call, so later prepare callbacks do not run the setup again.
     */
    private boolean mVideoPrepared;
    private Bundle mDataExtras;
    private Handler mHandler;

    /**
     * Step, in milliseconds, by which each nudge button moves a range thumb.
     */
    private static final int SEEK_DURATION = 300;
    /**
     * Lower bound for a usable maximum duration, and the fallback minimum when the supplied one is
     * out of range.
     */
    private static final int MIN_ALLOWED_DURATION_IN_MILLI = 1000;
    /**
     * Smallest position sought at first display and on resume.
     */
    private static final int MIN_PLAY_SEEK = 200;

    /**
     * Polls the player while it plays and reposts itself every 100 ms. Progress is measured from
     * the range start: with start 2000 and current position 3500, the bar shows 1500. Once the
     * position reaches mEndPosition the bar is filled and pauseVideo stops the polling.
     */
    private Runnable mUpdateTimeTask = new Runnable()
    {
        public void run()
        {
            long currentDuration = mVideoView.getCurrentPosition();

            if (currentDuration >= mEndPosition)
            {
                mPlaySeekBar.setProgress(mPlaySeekBar.getMax());
                showSelectedDuration();
                pauseVideo();
            }
            else
            {
                int progress = (int) (currentDuration - mStartPosition);
                mPlaySeekBar.setProgress(progress);
                showSelectedDuration();
                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Reads both thumbs and caps the span by moving only the end, leaving the bar's own max thumb
     * in place. For example, start 1000, max thumb 20000 and max duration 15000 give end 16000. It
     * then seeks the preview to the edge being moved. A null thumb takes the else branch and is
     * treated as the end edge.
     */
    private void onRangeChanged(RangeSeekBar.Thumb thumb)
    {
        mStartPosition = mRangeSeekBar.getSelectedMinValue();
        mEndPosition = mRangeSeekBar.getSelectedMaxValue();
        if (mEndPosition - mStartPosition > mMaxDuration)
        {
            mEndPosition = mStartPosition + mMaxDuration;
        }
        mPlaySeekBar.setMax(mEndPosition - mStartPosition);
        if (thumb == RangeSeekBar.Thumb.MIN)
        {
            if (mVideoView != null)
            {
                mVideoView.seekTo(mStartPosition);
            }
            mPlaySeekBar.setProgress(0);
        }
        else
        {
            if (mVideoView != null)
            {
                mVideoView.seekTo(mEndPosition);
            }
            mPlaySeekBar.setProgress(mPlaySeekBar.getMax());
        }
        showSelectedDuration();
    }

    private RangeSeekBar.OnRangeSeekBarChangeListener<Integer> onRangeSeekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>()
    {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar<Integer> bar, RangeSeekBar.Thumb activeThumb, Integer minValue, Integer maxValue)
        {
            onRangeChanged(activeThumb);
        }

        // Playback is paused and the play icon hidden while a thumb is dragged.
        @Override
        public void onSeekStart(RangeSeekBar<Integer> bar, RangeSeekBar.Thumb activeThumb, Integer minValue, Integer maxValue)
        {
            pauseVideo();

            if (mVideoView != null)
            {
                mIcPlay.setVisibility(View.INVISIBLE);
            }

            mRangeSeekBar.setShowLabelsAbove(true);
        }

        @Override
        public void onSeekStop(RangeSeekBar<Integer> bar, RangeSeekBar.Thumb activeThumb, Integer minValue, Integer maxValue)
        {
            if (mVideoView != null)
            {
                mIcPlay.setVisibility(View.VISIBLE);
            }
            mRangeSeekBar.setShowLabelsAbove(true);
            // The range listener has just capped mEndPosition, so the bar and seek follow it.
            mPlaySeekBar.setMax(mEndPosition - mStartPosition);
            // Seeks the preview to the edge that was released, so the frame shown matches that
            // edge.
            if (activeThumb == RangeSeekBar.Thumb.MAX)
            {
                if (mVideoView != null)
                {
                    mVideoView.seekTo(mEndPosition);
                }
                mPlaySeekBar.setProgress(mPlaySeekBar.getMax());
            }
            else
            {
                if (mVideoView != null)
                {
                    mVideoView.seekTo(mStartPosition);
                }
                mPlaySeekBar.setProgress(0);
            }
            showSelectedDuration();
        }
    };

    /**
     * Each nudge button shifts one thumb by SEEK_DURATION, and onRangeChanged then applies the
     * max-duration cap again. An id that matches no button leaves activeThumb null, which
     * onRangeChanged handles as the end edge.
     */
    private View.OnClickListener mOnSeekClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            RangeSeekBar.Thumb activeThumb = null;
            int id = v.getId();
            if (id == R.id.vtrim_min_left_seeking)
            {
                mRangeSeekBar.setSelectedMinValue(mRangeSeekBar.getSelectedMinValue() - SEEK_DURATION);
                activeThumb = RangeSeekBar.Thumb.MIN;
            }
            else if (id == R.id.vtrim_min_right_seeking)
            {
                mRangeSeekBar.setSelectedMinValue(mRangeSeekBar.getSelectedMinValue() + SEEK_DURATION);
                activeThumb = RangeSeekBar.Thumb.MIN;
            }
            else if (id == R.id.vtrim_max_left_seeking)
            {
                mRangeSeekBar.setSelectedMaxValue(mRangeSeekBar.getSelectedMaxValue() - SEEK_DURATION);
                activeThumb = RangeSeekBar.Thumb.MAX;
            }
            else if (id == R.id.vtrim_max_right_seeking)
            {
                mRangeSeekBar.setSelectedMaxValue(mRangeSeekBar.getSelectedMaxValue() + SEEK_DURATION);
                activeThumb = RangeSeekBar.Thumb.MAX;
            }
            onRangeChanged(activeThumb);
        }
    };

    /**
     * Besides updating the labels, this also caps mEndPosition to mStartPosition plus
     * mMaxDuration, so every caller re-applies that rule. Both labels read 0 while no path is set.
     */
    private void showSelectedDuration()
    {
        int playedDuration = mPlaySeekBar.getProgress();
        if (playedDuration > mMaxDuration)
        {
            playedDuration = mMaxDuration;
        }
        if (mEndPosition - mStartPosition > mMaxDuration)
        {
            mEndPosition = mStartPosition + mMaxDuration;
        }
        mStartCutTime.setText(formatTime(mVideoPath == null ? 0 : playedDuration));
        mEndCutTime.setText(formatTime(mVideoPath == null ? 0 : (mEndPosition - mStartPosition)));
    }

    /**
     * Converts time(in milliseconds) to time(formatted string)
     *
     * @param timeInMillis time in milliseconds
     * @return time formatted as mm:ss, or h:mm:ss when at least one hour
     */
    private String formatTime(int timeInMillis)
    {
        // Milliseconds are truncated to whole seconds, so 1999 ms shows as 00:01. For example,
        // 3,725,000 ms gives 3725 s, which is hour 1, minute 2, second 5, formatted as 1:02:05;
        // 65,000 ms gives 01:05.
        int seconds = timeInMillis / 1000;
        int second = seconds % 60;
        int minute = (seconds / 60) % 60;
        int hour = seconds / 3600;

        Formatter f = new Formatter();
        if (hour > 0)
        {
            return f.format(Locale.US, "%d:%02d:%02d", hour, minute, second).toString();
        }
        else
        {
            return f.format(Locale.US, "%02d:%02d", minute, second).toString();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vt_video_trimmer_old);
        // Cancel is the default result, so any finish before the cut button is pressed reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        mVideoViewContainer = (FrameLayout) findViewById(R.id.video_view_container);

        //initiating views
        mVideoView = (VideoView) findViewById(R.id.surface_view);
        mBtnCut = (LinearLayout) findViewById(R.id.btn_cut);
        mRangeSeekBar = (RangeSeekBar) findViewById(R.id.range_seek_bar);
        mPlaySeekBar = (SeekBar) findViewById(R.id.seek_bar_play);
        mDeactiveRegion= (SeekBar) findViewById(R.id.deactive_region);
        mStartCutTime = (TextView) findViewById(R.id.start_cut);
        mCutDuration= (TextView) findViewById(R.id.cut_duration);
        mEndCutTime = (TextView) findViewById(R.id.end_cut);
        mIcPlay = (ImageView) findViewById(R.id.play_icon);
        mVidThumb = (ImageView) findViewById(R.id.thumb);
        mMinLeftSeeking = (FrameLayout) findViewById(R.id.vtrim_min_left_seeking);
        mMinRightSeeking = (FrameLayout) findViewById(R.id.vtrim_min_right_seeking);
        mMaxLeftSeeking = (FrameLayout) findViewById(R.id.vtrim_max_left_seeking);
        mMaxRightSeeking = (FrameLayout) findViewById(R.id.vtrim_max_right_seeking);

        Resizer.init(this);
        Resizer.ResizeAll(findViewById(R.id.content));

        // Starting position, used by the first seek in onVideoViewInitiated when the range begins
        // at or before MIN_PLAY_SEEK.
        mVideoPostion = MIN_PLAY_SEEK;

        mVideoView.setMediaController(null);
        mRangeSeekBar.setNotifyWhileDragging(true);

        mBtnCut.setOnClickListener(this);
        mVideoViewContainer.setOnClickListener(this);
        mRangeSeekBar.setOnRangeSeekBarChangeListener(onRangeSeekBarChangeListener);
        mPlaySeekBar.setOnSeekBarChangeListener(this);

        mMinLeftSeeking.setOnClickListener(mOnSeekClickListener);
        mMinRightSeeking.setOnClickListener(mOnSeekClickListener);
        mMaxLeftSeeking.setOnClickListener(mOnSeekClickListener);
        mMaxRightSeeking.setOnClickListener(mOnSeekClickListener);

        // The Handler must exist before anything can call pauseVideo, which removes callbacks from
        // it.
        mHandler = new Handler();
        // mVideoPath is still null at this point, so both labels show 00:00.
        showSelectedDuration();

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {

            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // Only the first prepare runs the setup; later prepare callbacks return here.
                if (mVideoPrepared && mVideoView != null)
                {
                    return;
                }
                mVideoPrepared = true;
                mVideoViewContainer.setVisibility(View.VISIBLE);
                onVideoViewInitiated();
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                // The player is set to null before pauseVideo runs, so pauseVideo hides the play
                // icon instead of pausing a failed player. Returning true marks the error as
                // handled, so VideoView shows no error dialog of its own. Setup still runs, which
                // lets a range be picked if a total duration was supplied; otherwise
                // onVideoViewInitiated finishes the activity.
                mVideoView = null;
                pauseVideo();
                mIcPlay.setVisibility(View.GONE);
                mVideoViewContainer.setOnClickListener(null);

                onVideoViewInitiated();
                return true;
            }
        });

        // Controls stay disabled until onVideoViewInitiated enables them, although onFilePicked
        // turns the two seek bars back on right away.
        mRangeSeekBar.setEnabled(false);
        mPlaySeekBar.setEnabled(false);
        mMinLeftSeeking.setEnabled(false);
        mMinRightSeeking.setEnabled(false);
        mMaxLeftSeeking.setEnabled(false);
        mMaxRightSeeking.setEnabled(false);
        mVideoViewContainer.setEnabled(false);

        // Runs last, after every listener is attached, because it starts loading the video that
        // triggers the prepare and error callbacks.
        handleIntent();

    }

    private boolean mVideoViewInitiated = false;

    private void onVideoViewInitiated()
    {
        if (mVideoViewInitiated)
        {
            return;
        }
        mVideoViewInitiated = true;

        // A supplied total duration takes priority; the player's duration is used only when the
        // extra is missing or not positive and the player is still alive.
        mTotalDuration = mDataExtras.getInt("ARG_VIDEO_TOTAL_DURATION");
        if (mTotalDuration <= 0 && mVideoView != null)
        {
            mTotalDuration = mVideoView.getDuration();
        }
        if (mVideoView == null && mTotalDuration <= 0)
        {
            finish();
            return;
        }

        mMinDuration = mDataExtras.getInt("ARG_VIDEO_MIN_DURATION");
        mMaxDuration = mDataExtras.getInt("ARG_VIDEO_MAX_DURATION");

        // A maximum below 1000 ms or above the total becomes the total, and an invalid minimum
        // becomes 1000. With a total of 800, the maximum becomes 800 and the minimum 1000, which
        // setSeekBarPosition then resets to 0 because it exceeds the total.
        if (mMaxDuration < MIN_ALLOWED_DURATION_IN_MILLI || mMaxDuration > mTotalDuration)
        {
            mMaxDuration = mTotalDuration;
        }

        if (mMinDuration < 0 || mMinDuration > mMaxDuration)
        {
            mMinDuration = MIN_ALLOWED_DURATION_IN_MILLI;
        }

        // Must run before the range bar is set up, because it computes mStartPosition and
        // mEndPosition.
        setSeekBarPosition();

        mRangeSeekBar.setRangeValues(0, mTotalDuration);
        mRangeSeekBar.setSelectedMinValue(mStartPosition);
        mRangeSeekBar.setSelectedMaxValue(mEndPosition);
        mPlaySeekBar.setMax(mEndPosition - mStartPosition);
        mPlaySeekBar.setProgress(0);
        showSelectedDuration();


        mRangeSeekBar.setEnabled(true);
        mPlaySeekBar.setEnabled(true);
        mMinLeftSeeking.setEnabled(true);
        mMinRightSeeking.setEnabled(true);
        mMaxLeftSeeking.setEnabled(true);
        mMaxRightSeeking.setEnabled(true);
        mVideoViewContainer.setEnabled(true);
        // When the range starts past 200 ms the preview seeks there. Otherwise it seeks to the
        // saved or initial position, and that position is reset to 200.
        if (mVideoView != null && mStartPosition > MIN_PLAY_SEEK)
        {
            mVideoView.seekTo(mStartPosition);
            mVideoPostion = mStartPosition;
        }
        else if (mVideoView != null)
        {
            mVideoView.seekTo(mVideoPostion);
            mVideoPostion = MIN_PLAY_SEEK;
        }
    }

    private void handleIntent()
    {
        Intent intent = getIntent();
        mDataExtras = intent.getExtras();
        // A missing extras bundle, a missing path key or a null path each show a toast and finish,
        // before any video load.
        if (mDataExtras == null || !mDataExtras.containsKey("ARG_VIDEO_PATH"))
        {
            Toast.makeText(getApplicationContext(), R.string.vtrim_invalid_data, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mVideoPath = mDataExtras.getString("ARG_VIDEO_PATH");
        if (mVideoPath == null)
        {
            Toast.makeText(getApplicationContext(), R.string.vtrim_invalid_data, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String title = mDataExtras.getString("ARG_TRIM_TITLE");
        // Title and button text change only when the extras hold a non-empty value.
        if(!TextUtils.isEmpty(title))
        {
            setTitle(title);
        }

        String trimBtnText = mDataExtras.getString("ARG_BTN_TRIM_TEXT");
        if(!TextUtils.isEmpty(trimBtnText))
        {
            ((TextView) findViewById(R.id.vtrim_convert_textView)).setText(trimBtnText);
        }

        onFilePicked();
    }

    private void onSaveClicked()
    {
        pauseVideo();
        // A selection covering the whole file is replaced by the range from 0 to mMaxDuration.
        if(mStartPosition <= 0 && mEndPosition >= mTotalDuration)
        {
            mStartPosition = 0;
            mEndPosition = mMaxDuration;
        }
        //check time length
        long fileDuration = mTotalDuration;
        long selectedDuration = mEndPosition - mStartPosition;
        int minDuration = mMinDuration;
        // Short selections are extended by the shortfall: first the end is pushed forward if the
        // room after it is strictly greater than the shortfall, otherwise the start is pulled back
        // if it is strictly greater. If neither fits, the range is kept. For example, total 10000,
        // minimum 3000 and range 8000–9000 leave a shortfall of 2000; only 1000 remains after the
        // end, so the start moves to 6000.
        if(selectedDuration < minDuration)   // when selected duration is less than minDuration allowed by user
        {
            if(fileDuration - mEndPosition > minDuration - selectedDuration)  // when not reached to right end of file
            {
                mEndPosition += (minDuration - selectedDuration);
            }
            else if(mStartPosition > minDuration - selectedDuration)
            {
                mStartPosition -= (minDuration - selectedDuration);
            }
        }
        returnResultAndFinish();
    }

    private void returnResultAndFinish()
    {
        final Intent data = new Intent();
        data.putExtra("EXTRA_TRIM_URI", Uri.fromFile(new File(mVideoPath)));
        data.putExtra("EXTRA_TRIM_START_POSITION", mStartPosition);
        // The result holds the start and the length of the range in milliseconds, not the end
        // position.
        data.putExtra("EXTRA_TRIM_TIME", mEndPosition - mStartPosition);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.video_view_container)
        {
            // After a player error, tapping the video only shows a toast.
            if (mVideoView == null)
            {
                Toast.makeText(getApplicationContext(), R.string.vtrim_cannot_play_video, Toast.LENGTH_SHORT).show();
            }
            else
            {
                if (mVideoView.isPlaying())
                {
                    pauseVideo();
                }
                else
                {
                    startVideo();
                }
            }
        }
        else if (id == R.id.btn_cut)
        {
            onSaveClicked();
        }
    }

    private void startVideo()
    {
        if (mVideoView == null)
            pauseVideo();
        else
        {
            mVidThumb.setVisibility(View.INVISIBLE);
            long currentPos = mVideoView.getCurrentPosition();
            long endPos = mEndPosition;
            long startPos = mStartPosition;
            // If the position is at or past the end, or at or before the start, playback restarts
            // from the range start with the bar at 0.
            if (currentPos >= endPos || currentPos <= startPos)
            {
                mPlaySeekBar.setProgress(0);
                mVideoView.seekTo((int) startPos);
            }
            mIcPlay.setVisibility(View.INVISIBLE);
            mVideoView.start();
            // Starts the polling runnable, which keeps the play bar in step with playback.
            updateProgressBar();
        }
    }

    private void pauseVideo()
    {
        if (mVideoView != null)
        {
            mVideoView.pause();
            mIcPlay.setVisibility(View.VISIBLE);
        }
        else
        {
            mIcPlay.setVisibility(View.GONE);
        }
        // Polling is removed on every call, including when the player is gone.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    private void onFilePicked()
    {
        mVidThumb.setVisibility(View.INVISIBLE);
        mRangeSeekBar.setShowLabelsAbove(true);
        mRangeSeekBar.setEnabled(true);
        mPlaySeekBar.setEnabled(true);

        // Only starts the load; the prepare and error listeners set in onCreate continue the flow.
        mVideoView.setVideoURI(Uri.fromFile(new File(mVideoPath)));
    }

    private void setSeekBarPosition()
    {
        Bundle extras = getIntent().getExtras();
        // Without extras the activity finishes and mStartPosition and mEndPosition are left as
        // they were.
        if (extras == null)
        {
            finish();
        }
        else
        {
            if (mMinDuration < 0 || mMinDuration > mTotalDuration)
            {
                mMinDuration = 0;
            }
            if (mMaxDuration < mMinDuration || mMaxDuration > mTotalDuration)
            {
                mMaxDuration = mTotalDuration;
            }

            // Requested positions default to -1 when absent. An invalid start becomes 0, and an
            // invalid end, or one before the start, becomes the total.
            int startPosition = extras.getInt("ARG_START_POS", -1);
            int endPosition = extras.getInt("ARG_END_POS", -1);

            if (startPosition < 0 || startPosition > mTotalDuration)
            {
                startPosition = 0;
            }
            if (endPosition < 0 || endPosition > mTotalDuration)
            {
                endPosition = mTotalDuration;
            }
            if (endPosition < startPosition)
            {
                endPosition = mTotalDuration;
            }

            // Too long a span is cut at start plus the maximum. Too short a span is grown to start
            // plus the minimum, or reset to 0 through the minimum when that would pass the end.
            // With total 60000, minimum 5000, start 58000 and end 59000, the span of 1000 is too
            // short, and 63000 exceeds 60000, so the range becomes 0–5000.
            if (endPosition - startPosition > mMaxDuration)
            {
                if ((startPosition + mMaxDuration) <= mTotalDuration)
                {
                    endPosition = startPosition + mMaxDuration;
                }
                else
                {
                    startPosition = 0;
                    endPosition = mMaxDuration;
                }
            }
            else if (endPosition - startPosition < mMinDuration)
            {
                if ((startPosition + mMinDuration) <= mTotalDuration)
                {
                    endPosition = startPosition + mMinDuration;
                }
                else
                {
                    startPosition = 0;
                    endPosition = mMinDuration;
                }
            }

            mStartPosition = startPosition;
            mEndPosition = endPosition;
            Log.i("TimeRanges::", mStartPosition + ", " + mEndPosition);
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // With no playable video, any move is forced back to 0; that call re-enters with fromUser
        // false and returns here again.
        if (mVideoPath == null || mVideoView == null)
        {
            mPlaySeekBar.setProgress(0);
            return;
        }

        // Only user drags seek the player; updates from the polling runnable are not user changes
        // and are ignored.
        if (fromUser)
        {
            mVideoView.seekTo(mStartPosition + seekBar.getProgress());
            showSelectedDuration();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Polling stops during a drag so the runnable does not move the bar under the finger;
        // onStopTrackingTouch restarts it only if the video is still playing.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        if (mVideoView != null && mVideoView.isPlaying())
            updateProgressBar();
    }

    public void updateProgressBar()
    {
        mHandler.post(mUpdateTimeTask);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mVideoView != null)
        {
            // The position is saved before pausing, so onResume can seek back to it.
            mVideoPostion = mVideoView.getCurrentPosition();
        }
        pauseVideo();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The saved position is raised to at least 200 ms before it is sought again.
        if (mVideoPostion < MIN_PLAY_SEEK)
        {
            mVideoPostion = MIN_PLAY_SEEK;
        }

        if (mVideoView != null)
        {
            mVideoView.seekTo(mVideoPostion);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes any pending poll of the update runnable once the activity is destroyed.
        pauseVideo();
    }
}
