/*
 * Lets the user choose a start and end point inside a local video file and returns that choice to
 * the caller as an activity result. Callers build the launch intent with getStartIntent. onCreate
 * wires the views and listeners, then hands the path to the VideoView and the timeline. Once the
 * player is prepared, or fails, onVideoViewInitiated reads the durations, clamps the selection and
 * enables the controls. Range-bar drags and the nudge buttons rewrite mStartPosition and
 * mEndPosition, which the playback indicator, the time labels and the result all read. While the
 * video plays, a Handler polls its position every 10 ms and pauses at the end point.
 */
package com.galvolix.videotrimmer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.galvolix.videotrimmer.interfaces.OnProgressVideoListener;
import com.galvolix.videotrimmer.interfaces.OnRangeSeekBarListener;
import com.galvolix.videotrimmer.utils.BackgroundExecutor;
import com.galvolix.videotrimmer.utils.UiThreadExecutor;
import com.galvolix.videotrimmer.view.MySeekBar;
import com.galvolix.videotrimmer.view.RangeSeekBarView;
import com.galvolix.videotrimmer.view.Thumb;
import com.galvolix.videotrimmer.view.TimeLineView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class VidTrimmer extends VidTrimToolBarActivity {
    
    /**
     * Keys of the result extras: start in ms, selected length in ms (end minus start), and the
     * file URI.
     */
    public static final String EXTRA_TRIM_START_POSITION = "EXTRA_TRIM_START_POSITION";
    public static final String EXTRA_TRIM_TIME = "EXTRA_TRIM_TIME";
    public static final String EXTRA_TRIM_URI = "EXTRA_TRIM_URI";
  
    /**
     * Keys of the launch extras read in handleIntent, onVideoViewInitiated and setSeekBarPosition;
     * durations and positions are in milliseconds.
     */
    static final String ARG_VIDEO_PATH = "ARG_VIDEO_PATH";
    static final String ARG_VIDEO_TOTAL_DURATION = "ARG_VIDEO_TOTAL_DURATION";
    static final String ARG_VIDEO_MIN_DURATION = "ARG_VIDEO_MIN_DURATION";
    static final String ARG_VIDEO_MAX_DURATION = "ARG_VIDEO_MAX_DURATION";
    static final String ARG_START_POS = "ARG_START_POS";
    static final String ARG_END_POS = "ARG_END_POS";
    static final String ARG_BTN_TRIM_TEXT = "ARG_BTN_TRIM_TEXT";
    static final String ARG_TRIM_TITLE = "ARG_TRIM_TITLE";

    private static final String TAG = VidTrimmer.class.getSimpleName();
    /**
     * The only message code MessageHandler is sent, used both to start and to cancel progress
     * polling.
     */
    private static final int SHOW_PROGRESS = 2;

    /**
     * Milliseconds a nudge button moves a thumb, converted to a percentage of mTotalDuration
     * before it is applied.
     */
    private static final long SEEK_DURATION = 300L;
    /**
     * Smallest initial seek: if the start position is at or below this, the player is positioned
     * here instead.
     */
    private static final int MIN_PLAY_SEEK = 200;
    private static final int OLD_DESIGN_REQUEST_CODE = 1001;
    /**
     * Default minimum selection length. It is also the floor below which a requested maximum is
     * treated as absent and replaced by the full duration.
     */
    private static final int MIN_ALLOWED_DURATION_IN_MILLI = 1000;

    /**
     * Created in the field initializer, so it is bound to the thread that constructs the activity,
     * and its messages run there.
     */
    private final MessageHandler mMessageHandler = new MessageHandler(this);
    /**
     * Positions and durations in ms; mEndPosition - mStartPosition is the selection length that is
     * returned.
     */
    private int mTotalDuration = 0;
    private int mStartPosition = 0;
    private int mEndPosition = 0;

    /**
     * Player position saved in onPause and restored in onResume; also set to the initial seek
     * point.
     */
    private int mVideoViewPosition = 0;

    private String mVideoPath;

    /**
     * Sanitized in onVideoViewInitiated so that mMaxDuration never exceeds mTotalDuration; the
     * drag handlers use mMaxDuration to cap the selection.
     */
    private int mMaxDuration;
    private int mMinDuration;

    /**
     * Holds the single listener added in setUpListeners; notifyProgressUpdate(false) calls only
     * the last entry.
     */
    private List<OnProgressVideoListener> mListeners;

    /**
     * Set by the first prepared callback; until then, drags on the playback indicator are ignored.
     */
    private boolean mPrepared;

    /**
     * When true, the next playVideo seeks back to mStartPosition before starting. It is set after
     * reaching or dragging to the end, and cleared when the start is moved.
     */
    private boolean mResetSeekBar = true;

    private AlertDialog mErrorDialog;
    private Bundle mDataExtras;

    MySeekBar mHolderTopView;
    RangeSeekBarView mRangeSeekBarView;
    RelativeLayout mLinearVideo;
    RelativeLayout mCutControls;
    VideoView mVideoView;
    ImageView mPlayView;
    TextView mTimeRanges;
    TextView mTimeMin;
    TextView mTimeMax;
    TextView mPlayTime;
    TimeLineView mTimeLineView;
    LinearLayout mBtnCut;

    FrameLayout mMinLeftSeeking;
    FrameLayout mMinRightSeeking;
    FrameLayout mMaxLeftSeeking;
    FrameLayout mMaxRightSeeking;

    /**
     * Each nudge button moves one thumb by SEEK_DURATION. The new position is expressed as a
     * percentage of the total, e.g. start 5000, total 60000, left button gives (4700)*100/60000 =
     * 7.83. Index 0 is the start thumb and index 1 the end thumb. The buttons are enabled only in
     * onVideoViewInitiated, after mTotalDuration is set.
     */
    private View.OnClickListener mOnSeekClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int target = -1;
            float scale = 0.0f;

            if (v.getId() == R.id.vtrim_min_left_seeking) {
                target = 0;
                scale = (mStartPosition-SEEK_DURATION)*100.0f/mTotalDuration;
            } else if (v.getId() == R.id.vtrim_min_right_seeking) {
                target = 0;
                scale = (mStartPosition+SEEK_DURATION)*100.0f/mTotalDuration;
            } else if (v.getId() == R.id.vtrim_max_left_seeking) {
                target = 1;
                scale = (mEndPosition-SEEK_DURATION)*100.0f/mTotalDuration;
            } else if (v.getId() == R.id.vtrim_max_right_seeking) {
                target = 1;
                scale = (mEndPosition+SEEK_DURATION)*100.0f/mTotalDuration;
            }

            mRangeSeekBarView.seekThumb(target, scale);
        }
    };

    /**
     * Throws IllegalArgumentException for a null or empty path. A start or end of -1, or any
     * out-of-range value, is replaced later by 0 or the full duration in setSeekBarPosition.
     */
    public static Intent getStartIntent(Activity activity, String path, int totalDuration, int minAllowedDuration, int maxAllowedDuration,
                                        int startPos, int endPos, String btnTxt, String title) {
        if (TextUtils.isEmpty(path))
            throw new IllegalArgumentException(TAG + ": path = null");

        Intent intent = new Intent(activity, VidTrimmer.class);
        intent.putExtra(ARG_VIDEO_PATH, path);
        intent.putExtra(ARG_VIDEO_TOTAL_DURATION, totalDuration);
        intent.putExtra(ARG_VIDEO_MIN_DURATION, minAllowedDuration);
        intent.putExtra(ARG_VIDEO_MAX_DURATION, maxAllowedDuration);
        intent.putExtra(ARG_START_POS, startPos);
        intent.putExtra(ARG_END_POS, endPos);
        intent.putExtra(ARG_BTN_TRIM_TEXT, btnTxt);
        intent.putExtra(ARG_TRIM_TITLE, title);
        return intent;
    }

    /**
     * Leaves start and end unset (-1), so the whole video is preselected, subject to the min and
     * max limits.
     */
    public static Intent getStartIntent(Activity activity, String path, int totalDuration, int minAllowedDuration, int maxAllowedDuration, String btnTxt, String title) {
        return getStartIntent(activity, path, totalDuration, minAllowedDuration, maxAllowedDuration, -1, -1, btnTxt, title);
    }

    /**
     * A max of -1 is below MIN_ALLOWED_DURATION_IN_MILLI, so onVideoViewInitiated replaces it with
     * the full duration, meaning no length cap.
     */
    public static Intent getStartIntent(Activity activity, String path, int totalDuration, String btnTxt, String title) {
        return getStartIntent(activity, path, totalDuration, MIN_ALLOWED_DURATION_IN_MILLI, -1, btnTxt, title);
    }

    public static Intent getStartIntent(Activity activity, String path, int totalDuration) {
        return getStartIntent(activity, path, totalDuration, MIN_ALLOWED_DURATION_IN_MILLI, -1, null, null);
    }

    public static Intent getStartIntent(Activity activity, String path, int totalDuration, int minAllowedfDuration) {
        return getStartIntent(activity, path, totalDuration, minAllowedfDuration, -1, null, null);
    }

    /**
     * RESULT_CANCELED is set first, so any exit other than a save or a forwarded result reports a
     * cancel. The view fields must be bound before listeners and margins use them. handleIntent
     * runs last because it starts loading the video, whose callbacks rely on those listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vt_video_trimmer);
        setResult(RESULT_CANCELED);

        initViews();

        // The video area and nudge buttons stay disabled and the controls hidden until
        // onVideoViewInitiated knows the duration.
        mLinearVideo.setEnabled(false);
        mMinLeftSeeking.setEnabled(false);
        mMinRightSeeking.setEnabled(false);
        mMaxLeftSeeking.setEnabled(false);
        mMaxRightSeeking.setEnabled(false);
        mCutControls.setVisibility(View.INVISIBLE);
        setUpListeners();
        setUpMargins();
        handleIntent();
    }

    /**
     * Without extras or a path, it shows a toast and finishes. Title and button text are applied
     * only when they are non-empty.
     */
    private void handleIntent() {
        mDataExtras = getIntent().getExtras();
        if (mDataExtras == null || !mDataExtras.containsKey(ARG_VIDEO_PATH)) {
            Toast.makeText(getApplicationContext(), R.string.vtrim_invalid_data, Toast.LENGTH_SHORT).show();
            VidTrimmer.this.finish();
        } else {
            mVideoPath = mDataExtras.getString(ARG_VIDEO_PATH);
            String title = mDataExtras.getString(ARG_TRIM_TITLE);
            if(!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
            String btnTxt = mDataExtras.getString(ARG_BTN_TRIM_TEXT);
            if(!TextUtils.isEmpty(btnTxt)) {
                TextView convertTxt = ((TextView) findViewById(R.id.vtrim_convert_textView));
                convertTxt.setText(btnTxt);
            }
            filePicked();
        }
    }

    /**
     * Binds all view fields. The range bar and indicator start hidden, and setSeekBarPosition
     * reveals them.
     */
    private void initViews() {
        mHolderTopView = (MySeekBar) findViewById(R.id.vtrim_handlerTop);
        mRangeSeekBarView = (RangeSeekBarView) findViewById(R.id.vtrim_timeLineBar);
        mLinearVideo = (RelativeLayout) findViewById(R.id.vtrim_layout_surface_view);
        mCutControls = (RelativeLayout) findViewById(R.id.vtrim_controls);
        mVideoView = (VideoView) findViewById(R.id.vtrim_video_loader);
        mPlayView = (ImageView) findViewById(R.id.vtrim_icon_video_play);
        mTimeRanges = (TextView) findViewById(R.id.vtrim_time_ranges);
        mTimeMin = (TextView) findViewById(R.id.vtrim_time_range_min);
        mTimeMax = (TextView) findViewById(R.id.vtrim_time_range_max);
        mPlayTime = (TextView) findViewById(R.id.vtrim_play_time);
        mTimeLineView = (TimeLineView) findViewById(R.id.vtrim_timeLineView);
        mBtnCut = (LinearLayout) findViewById(R.id.vtrim_btn_cut);

        mMinLeftSeeking = (FrameLayout) findViewById(R.id.vtrim_min_left_seeking);
        mMinRightSeeking = (FrameLayout) findViewById(R.id.vtrim_min_right_seeking);
        mMaxLeftSeeking = (FrameLayout) findViewById(R.id.vtrim_max_left_seeking);
        mMaxRightSeeking = (FrameLayout) findViewById(R.id.vtrim_max_right_seeking);

        mRangeSeekBarView.setVisibility(View.INVISIBLE);
        mHolderTopView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // mVideoView can be null after a playback error, hence the check before reading the
        // position.
        pauseVideo();
        if (mVideoView != null)
            mVideoViewPosition = mVideoView.getCurrentPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mVideoView != null)
            mVideoView.seekTo(mVideoViewPosition);
    }

    /**
     * ******************* Listeners ******************
     */
    private void setUpListeners() {
        mListeners = new ArrayList<>();
        mListeners.add(new OnProgressVideoListener() {
            @Override
            public void updateProgress(int time, int max, float scale) {
                updateVideoProgress(time);
            }
        });

        mBtnCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        GestureDetector gestureDetector = new GestureDetector(VidTrimmer.this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onClickVideoPlayPause();
                return true;
            }
        });


        /** on a VideoView error, hide the player and continue without preview */
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Setting mVideoView to null switches every other method into no-preview mode,
                // since each one checks it. onVideoViewInitiated still runs so trimming works with
                // the duration from the extras, or finishes when none was given. Returning true
                // marks the error as handled, so MediaPlayer does not also report completion.
                if (mVideoView!=null) {
                    mVideoView.setVisibility(View.INVISIBLE);
                }
                mVideoView=null;
                mMessageHandler.removeMessages(SHOW_PROGRESS);
                mHolderTopView.setVisibility(View.INVISIBLE);
                mHolderTopView.setEnabled(false);
                mPlayView.setVisibility(View.INVISIBLE);
                mLinearVideo.setOnClickListener(null);
                onVideoViewInitiated();
                return true;
            }
        });

        mLinearVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickVideoPlayPause();
            }
        });

        // Thumb index 0 is the start and index 1 the end; values are percentages of the total
        // duration.
        mRangeSeekBarView.addOnRangeSeekBarListener(new OnRangeSeekBarListener() {
            @Override
            public void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value) {
                // Do nothing
            }

            @Override
            public void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value) {
                onSeekThumbs(index, value);
            }

            @Override
            public void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value) {
                // Playback stops and the indicator is hidden while a thumb is dragged.
                pauseVideo();
                mHolderTopView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value) {
                onStopSeekThumbs();
                // The indicator reappears only if it is enabled; the error path disables it so it
                // stays hidden.
                if(mHolderTopView.isEnabled())
                    mHolderTopView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopSeekBoth(RangeSeekBarView rangeSeekBarView, float leftValue, float rightValue) {
                if(mHolderTopView.isEnabled())
                    mHolderTopView.setVisibility(View.VISIBLE);
                pauseVideo();
            }

            @Override
            public void onSeekBoth(RangeSeekBarView rangeSeekBarView, int index, float leftValue, float rightValue) {
                onSeekBothThumbs(index, leftValue, rightValue);
            }
        });

        // Only the progress change matters; programmatic setProgress calls arrive with fromUser
        // false and are ignored downstream.
        mHolderTopView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onPlayerIndicatorSeekChanged(progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onVideoPrepared(mp);
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onVideoCompleted();
            }
        });
        mMinLeftSeeking.setOnClickListener(mOnSeekClickListener);
        mMinRightSeeking.setOnClickListener(mOnSeekClickListener);
        mMaxLeftSeeking.setOnClickListener(mOnSeekClickListener);
        mMaxRightSeeking.setOnClickListener(mOnSeekClickListener);
    }

    /**
     * Insets the indicator so its thumb centre lines up with the range bar's inner thumb edge. For
     * example, a 40 px range thumb and a 20 px indicator thumb give 30 px margins. The timeline is
     * inset by the full thumb width so it spans only the space between thumbs.
     */
    private void setUpMargins() {
        int marge = mRangeSeekBarView.getThumbs().get(0).getWidthBitmap();
        int widthSeek = mHolderTopView.getThumb().getMinimumWidth();

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mHolderTopView.getLayoutParams();
        lp.setMargins(marge - widthSeek / 2, 0, marge - widthSeek / 2, 0);
        mHolderTopView.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) mTimeLineView.getLayoutParams();
        lp.setMargins(marge, 0, marge, 0);
        mTimeLineView.setLayoutParams(lp);
    }

    /**
     * Reached from both the prepared and the error callbacks; the flag makes the body run at most
     * once.
     */
    private boolean mVideoViewInitiated = false;
    private void onVideoViewInitiated() {
        if(mVideoViewInitiated)
            return;
        mVideoViewInitiated = true;

        // The duration from the extras is preferred; the player's own duration is used only when
        // the extra is missing or not positive.
        mTotalDuration = mDataExtras.getInt(ARG_VIDEO_TOTAL_DURATION);
        if(mTotalDuration<=0 && mVideoView!=null) {
            mTotalDuration = mVideoView.getDuration();
        }
        if(mVideoView==null && mTotalDuration<=0) {
            finish();
            return;
        }
        mHolderTopView.setMax(mTotalDuration);
        mMinDuration = mDataExtras.getInt(ARG_VIDEO_MIN_DURATION);
        mMaxDuration = mDataExtras.getInt(ARG_VIDEO_MAX_DURATION);
        // For example, a max of -1 or one above the total becomes the total; a min that is
        // negative or above the max becomes 1000.
        if(mMaxDuration<MIN_ALLOWED_DURATION_IN_MILLI || mMaxDuration>mTotalDuration) {
            mMaxDuration = mTotalDuration;
        }
        if(mMinDuration<0 || mMinDuration>mMaxDuration) {
            mMinDuration = MIN_ALLOWED_DURATION_IN_MILLI;
        }
        setSeekBarPosition();
        // The player and the saved resume position are both set to the start, or to MIN_PLAY_SEEK
        // when the start is at or below 200 ms.
        if(mVideoView!=null && mStartPosition>MIN_PLAY_SEEK) {
            mVideoView.seekTo(mStartPosition);
            mVideoViewPosition = mStartPosition;
        } else if(mVideoView!=null) {
            mVideoView.seekTo(MIN_PLAY_SEEK);
            mVideoViewPosition = MIN_PLAY_SEEK;
        }
        mTimeRanges.setText(String.format(Locale.US, "%s - %s", stringForTime(mStartPosition), stringForTime(mEndPosition)));
        mTimeMin.setText(String.format(Locale.US, "%s", stringForTime(mStartPosition)));
        mTimeMax.setText(String.format(Locale.US, "%s", stringForTime(mEndPosition)));
        mLinearVideo.setEnabled(true);
        mMinLeftSeeking.setEnabled(true);
        mMinRightSeeking.setEnabled(true);
        mMaxLeftSeeking.setEnabled(true);
        mMaxRightSeeking.setEnabled(true);
        mCutControls.setVisibility(View.VISIBLE);
    }

    /**
     * A selection covering the whole video becomes 0..mMaxDuration, which equals the total when
     * there is no cap. A selection shorter than mMinDuration is widened by the shortfall. The end
     * is pushed later if the space after it is strictly larger than the shortfall; otherwise the
     * start is pulled earlier if it is larger; otherwise it is kept. Example: total 10000,
     * 4000..4500, min 1000 gives a shortfall of 500, and since 5500 > 500 the end becomes 5000.
     */
    private void onSaveClicked() {
        pauseVideo();
        if(mStartPosition<=0 && mEndPosition>=mTotalDuration) {
            mStartPosition = 0;
            mEndPosition = mMaxDuration;
        }
        if (mEndPosition - mStartPosition < mMinDuration) {
            if (mTotalDuration - mEndPosition > (mMinDuration - (mEndPosition - mStartPosition))) {
                mEndPosition = mEndPosition + (mMinDuration - (mEndPosition - mStartPosition));
            } else if (mStartPosition > (mMinDuration - (mEndPosition - mStartPosition))) {
                mStartPosition = mStartPosition - (mMinDuration - (mEndPosition - mStartPosition));
            }
        }
        returnResultAndFinish(null);
    }

    /**
     * With a null bundle the result is built from this activity's fields. Otherwise the bundle
     * returned by the alternate trimmer is passed through unchanged.
     */
    private void returnResultAndFinish(Bundle dataBundle) {
        final Intent intent = new Intent();
        if(dataBundle==null) {
            intent.putExtra(EXTRA_TRIM_URI, Uri.fromFile(new File(mVideoPath)));
            intent.putExtra(EXTRA_TRIM_START_POSITION, mStartPosition);
            intent.putExtra(EXTRA_TRIM_TIME, mEndPosition - mStartPosition);
        } else {
            intent.putExtras(dataBundle);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Acts only while playing. It shows the play icon and removes pending polls so the handler
     * loop stops with playback.
     */
    private void pauseVideo() {
        if (mVideoView!=null && mVideoView.isPlaying()) {
            mPlayView.setVisibility(View.VISIBLE);
            mMessageHandler.removeMessages(SHOW_PROGRESS);
            mVideoView.pause();
        }
    }

    /**
     * The poll message is queued before start() but handled later on the same looper, so by then
     * the player is running and the loop keeps rescheduling itself.
     */
    private void playVideo() {
        if(mVideoView == null)
            return;

        mPlayView.setVisibility(View.GONE);
        if (mResetSeekBar) {
            mResetSeekBar = false;
            mVideoView.seekTo(mStartPosition);
        }
        mMessageHandler.sendEmptyMessage(SHOW_PROGRESS);
        mVideoView.start();
    }

    /**
     * Does nothing in no-preview mode; otherwise toggles between playVideo and pauseVideo.
     */
    private void onClickVideoPlayPause() {
        if(mVideoView == null)
            return;

        if (mVideoView.isPlaying()) {
            pauseVideo();
        } else {
            playVideo();
        }
    }

    /**
     * Invoked from onDestroy to release the player's playback.
     */
    private void onCancelClicked() {
        if (mVideoView!=null) {
            mVideoView.stopPlayback();
        }
    }

    /**
     * Inflates the menu holding the alternate-design action; its visibility is decided in
     * onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOpMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.vid_trimmer_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The action is offered only after initialization and only when the max length covers the
        // whole video. setSeekBarPosition calls supportInvalidateOptionsMenu so this runs again
        // once that is known.
        if(mVideoViewInitiated && mMaxDuration>=mTotalDuration) {
            MenuItem menuItem = menu.findItem(R.id.old_design_action);
            menuItem.setVisible(true);
        } else {
            MenuItem menuItem = menu.findItem(R.id.old_design_action);
            menuItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.old_design_action) {
            // Copies every original launch extra, then overrides the start and end with the
            // current selection so the other screen opens on it.
            Bundle dataBundle = new Bundle();
            dataBundle.putAll(mDataExtras);
            dataBundle.putInt(ARG_START_POS, mStartPosition);
            dataBundle.putInt(ARG_END_POS, mEndPosition);
            Intent intent = new Intent(this, VidTrimmerOld.class);
            intent.putExtras(dataBundle);
            startActivityForResult(intent, OLD_DESIGN_REQUEST_CODE);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clamps a user drag to the selection. At or before the start it snaps to the start; at or
     * after the end it snaps to the end and sets the reset flag so the next play restarts from the
     * start. The player is then seeked, and only the last listener (updateVideoProgress) is
     * notified.
     */
    private void onPlayerIndicatorSeekChanged(int progress, boolean fromUser) {
        if(!mPrepared)
            return;

        if(fromUser) {
            if (progress<=mStartPosition) {
                setProgressBarPosition(mStartPosition);
                progress = mStartPosition;
                mResetSeekBar = false;
            } else if(progress>=mEndPosition) {
                setProgressBarPosition(mEndPosition);
                progress = mEndPosition;
                mResetSeekBar = true;
            } else {
                mResetSeekBar = false;
            }

            if(mVideoView!=null) {
                mVideoView.seekTo(progress);
            }
            notifyProgressUpdate(false);
        }
    }

    /**
     * Repeated prepared callbacks are ignored while the player exists; the first one shows the
     * play icon and runs initialization.
     */
    private void onVideoPrepared(@NonNull MediaPlayer mp) {
        if (mPrepared && mVideoView != null) {
            return;
        }
        mPrepared = true;

        mPlayView.setVisibility(View.VISIBLE);
        onVideoViewInitiated();
    }

    /**
     * Requested positions are sanitized: a start outside 0..total becomes 0, and an end outside
     * that range or before the start becomes the total. The length is then forced into min..max,
     * and the start resets to 0 if the window would pass the end. Example: total 60000, start
     * 50000, min 15000: 50000+15000 > 60000, so the selection is 0..15000.
     */
    private void setSeekBarPosition() {
        int startPos = mDataExtras.getInt(ARG_START_POS, -1);
        int endPos = mDataExtras.getInt(ARG_END_POS, -1);
        if(startPos<0 || startPos>mTotalDuration)
            startPos = 0;
        if(endPos<0 || endPos>mTotalDuration)
            endPos = mTotalDuration;
        if(endPos<startPos)
            endPos = mTotalDuration;
        int selectedDurationMs = endPos-startPos;
		if (selectedDurationMs > mMaxDuration) {
            if(startPos+mMaxDuration > mTotalDuration)
                startPos = 0;
			endPos=startPos+mMaxDuration;
		} else if (selectedDurationMs < mMinDuration) {
            if(startPos+mMinDuration > mTotalDuration)
                startPos = 0;
            endPos=startPos+mMinDuration;
		}
        mStartPosition = startPos;
        mEndPosition = endPos;
        setProgressBarPosition(mStartPosition);

        if (mVideoView!=null) {
            mVideoView.seekTo(mStartPosition);
        }

        // The thumbs are first spread exactly mMaxDuration apart so initMaxWidth runs on that
        // span; the real selection is applied afterwards, as percentages such as 5000*100/60000 =
        // 8.33.
        mRangeSeekBarView.setThumbValue(0, 0.0f);
        mRangeSeekBarView.setThumbValue(1, mMaxDuration*100f/mTotalDuration);
        mRangeSeekBarView.initMaxWidth();
        mRangeSeekBarView.setThumbValue(0, mStartPosition * 100f / mTotalDuration);
        mRangeSeekBarView.setThumbValue(1, mEndPosition * 100f / mTotalDuration);
        mRangeSeekBarView.setVisibility(View.VISIBLE);
        if(mVideoView!=null) {
            mHolderTopView.setVisibility(View.VISIBLE);
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Integer division truncates, so 59999 ms gives "00:59". The hour field appears only when
     * non-zero and is not padded, e.g. 3725000 ms gives "1:02:05".
     */
    @SuppressLint("DefaultLocale")
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        Formatter formatter = new Formatter();
        if (hours > 0) {
            return formatter.format(Locale.US,"%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format(Locale.US,"%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Converts the dragged thumb's percentage to ms and reads the other edge from the other thumb.
     * If the length exceeds mMaxDuration, the dragged edge is pulled back. Example: total 60000,
     * end at 50% (30000), max 10000, start dragged to 25% (15000) gives a start of 20000. Only the
     * fields are clamped here, not the thumb itself.
     */
    private void onSeekThumbs(int index, float value) {
        pauseVideo();
        switch (index) {
            case 0: {
                mStartPosition = (int) (mTotalDuration * (value / 100f));

                mEndPosition = (int) (mTotalDuration * (mRangeSeekBarView.getThumbs().get(1).getVal() / 100f));
                if (mEndPosition - mStartPosition>mMaxDuration) {
                    mStartPosition = mEndPosition - mMaxDuration;
                }

                break;
            }
            case 1: {
                mEndPosition = (int) (mTotalDuration * (value / 100f));

                mStartPosition =  (int) (mTotalDuration * (mRangeSeekBarView.getThumbs().get(0).getVal() / 100f));
                if (mEndPosition - mStartPosition>mMaxDuration) {
                    mEndPosition = mStartPosition + mMaxDuration;
                }

                break;
            }
        }
        // The player and indicator follow the dragged edge. Dragging the end sets the reset flag
        // so the next play starts from the start.
        switch (index) {
            case 0: {
                if(mVideoView!=null) {
                    mVideoView.seekTo(mStartPosition);
                }
                setProgressBarPosition(mStartPosition);
                mResetSeekBar = false;
                break;
            }
            case 1: {
                if(mVideoView!=null) {
                    mVideoView.seekTo(mEndPosition);
                }
                setProgressBarPosition(mEndPosition);
                mResetSeekBar = true;
                break;
            }
        }
        Log.i("Times::", mStartPosition +", "+ mEndPosition +", "+ (mTotalDuration *0.006750000000000001));
        mTimeRanges.setText(String.format(Locale.US, "%s - %s",  stringForTime(mStartPosition), stringForTime(mEndPosition)));
        mTimeMin.setText(String.format(Locale.US, "%s",  stringForTime(mStartPosition)));
        mTimeMax.setText(String.format(Locale.US, "%s",  stringForTime(mEndPosition)));
    }

    /**
     * Both thumbs move together. Only the end is clamped to mMaxDuration, and the indicator is
     * reset to the start only when a player exists.
     */
    private void onSeekBothThumbs(int index, float leftValue, float rightValue) {
        pauseVideo();

        Log.i("Scale::", leftValue +", "+ rightValue +", "+ mTotalDuration);
        mStartPosition = (int) (mTotalDuration * (leftValue / 100f));
        mEndPosition = (int) (mTotalDuration * (rightValue / 100f));
        if (mEndPosition - mStartPosition > mMaxDuration) {
            mEndPosition = mStartPosition + mMaxDuration;
        }
        if(mVideoView!=null) {
            mVideoView.seekTo(mStartPosition);
            setProgressBarPosition(mStartPosition);
            mResetSeekBar = false;
        }
        mTimeRanges.setText(String.format(Locale.US, "%s - %s",  stringForTime(mStartPosition), stringForTime(mEndPosition)));
        mTimeMin.setText(String.format(Locale.US, "%s",  stringForTime(mStartPosition)));
        mTimeMax.setText(String.format(Locale.US, "%s",  stringForTime(mEndPosition)));
    }

    private void onStopSeekThumbs() {
        pauseVideo();
    }

    /**
     * Stops playback, closes any dialog, and cancels executor and timeline work so nothing runs
     * after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        pauseVideo();
        if (mErrorDialog!=null) {
            mErrorDialog.dismiss();
        }
        onCancelClicked();
        cancelBackgroundTasks();
    }

    /**
     * Marks that the next play must seek back to the start.
     */
    private void onVideoCompleted() {
        mPlayView.setVisibility(View.VISIBLE);
        mResetSeekBar = true;
    }

    /**
     * Called every poll. Reaching or passing the end pauses playback and flags a restart from the
     * start; otherwise the indicator moves.
     */
    private void updateVideoProgress(int currentPosition) {
        if (mVideoView == null) {
            return;
        }
        if (currentPosition>=mEndPosition) {
            pauseVideo();
            mResetSeekBar = true;
            return;
        }
        if (mHolderTopView != null) {
            setProgressBarPosition(currentPosition);
        }
    }

    /**
     * The label shows elapsed time within the selection and the selection length. For example,
     * start 5000, end 20000 and current 8000 give "00:03 - 00:15". The indicator moves only for
     * positions inside the range, and elapsed is clamped at 0.
     */
    private void setProgressBarPosition(int currentPosition) {
        int elapsed = currentPosition - mStartPosition;
        int rangeLength = mEndPosition-mStartPosition;
        if(elapsed<0) {
            elapsed = 0;
        }
        if (mTotalDuration > 0) {
            if(currentPosition>=mStartPosition && currentPosition<=mEndPosition)
                mHolderTopView.setProgress(currentPosition);
            mPlayTime.setText(String.format(Locale.US, "%s - %s",  stringForTime(elapsed), stringForTime(rangeLength)));
        }
    }

    /**
     * Cancels queued work in both executors and stops the timeline view's own work.
     */
    private void cancelBackgroundTasks() {
        BackgroundExecutor.cancelAll("", true);
        UiThreadExecutor.cancelAll("");
        mTimeLineView.cancel();
    }

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity reachable.
     */
    private static class MessageHandler extends Handler {

        @NonNull private final WeakReference<VidTrimmer> mView;

        MessageHandler(@NonNull VidTrimmer view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            // Polling stops when the activity is gone or in no-preview mode. It reschedules every
            // 10 ms only while the player reports it is playing.
            VidTrimmer view = mView.get();
            if (view == null || view.mVideoView == null) {
                return;
            }

            view.notifyProgressUpdate(true);
            if (view.mVideoView.isPlaying()) {
                sendEmptyMessageDelayed(SHOW_PROGRESS, 10);
            }
        }
    }

    /**
     * The player receives a file URI built from the path, while the timeline receives Uri.parse of
     * the raw path.
     */
    private void setVideoURI(final String path) {
        mVideoView.setVideoURI(Uri.fromFile(new File(path)));
        if(mVideoView!=null) {
            mVideoView.requestFocus();
        }
        mTimeLineView.setVideo(Uri.parse(path));
    }

    /**
     * Posts to the UI thread and replaces any open dialog. When finish is true, both the OK button
     * and any dismissal close the activity. The dialog is not shown if the activity is already
     * finishing.
     */
    private void showFailedMessageDialog(final String message, final boolean finish) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mErrorDialog != null) {
                    mErrorDialog.dismiss();
                }
                AlertDialog.Builder alertDialogBuild = new AlertDialog.Builder(VidTrimmer.this,
                        android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
                alertDialogBuild
                        .setMessage(message)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (finish) VidTrimmer.this.finish();
                            }
                        })
                        .setCancelable(true);
                mErrorDialog = alertDialogBuild.create();
                mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (finish) VidTrimmer.this.finish();
                    }
                });
                if (!isFinishing()) mErrorDialog.show();
            }
        });
    }

    /**
     * Loads the video only when a path was read from the extras.
     */
    private void filePicked() {
        if (mVideoPath == null) {
            return;
        }
        setVideoURI(mVideoPath);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mErrorDialog!=null) {
            mErrorDialog.dismiss();
        }
    }

    /**
     * Skipped when the duration is 0 (it is a divisor) or in no-preview mode. The scale is an
     * integer percentage, e.g. 30000 of 60000 gives 50. all=true notifies every listener; false
     * notifies only the last one.
     */
    private void notifyProgressUpdate(boolean all) {
        if (mTotalDuration == 0 || mVideoView == null) return;
        int position = mVideoView.getCurrentPosition();
        if (all) {
            for (OnProgressVideoListener item : mListeners) {
                item.updateProgress(position, mTotalDuration, ((position * 100) / mTotalDuration));
            }
        } else {
            mListeners.get(mListeners.size()-1).updateProgress(position, mTotalDuration, ((position * 100) / mTotalDuration));
        }
    }

    /**
     * A successful result with extras from the alternate trimmer is forwarded as this activity's
     * result. Any other outcome of that request finishes the activity with the RESULT_CANCELED set
     * in onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == OLD_DESIGN_REQUEST_CODE) {
            if(RESULT_OK == resultCode && data!=null && data.getExtras()!=null) {
                returnResultAndFinish(data.getExtras());
                return;
            } else {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
