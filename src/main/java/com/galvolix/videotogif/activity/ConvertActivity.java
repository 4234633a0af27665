/*
 * Lets the user turn a picked video into a GIF. The clip is read through FMCUtils and shown in an
 * EnVideoView with a trimmer, and the user picks output size, frame rate and quality. The Convert
 * button opens a save dialog whose callback stores outFile and calls convert. convert runs
 * PaletteLoader, whose message handler stores mPalette and calls startConvert, which builds an
 * ffmpeg Command and hands it to MultiConvertActivity. Trim results come back through
 * onActivityResult and reset the playback range. The selection indexes, the trim range and
 * mVideoViewPosition are shared by the dialogs, the lifecycle callbacks and the command builders.
 */
package com.galvolix.videotogif.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.galvolix.envideoview.EnVideoView;
import com.galvolix.fmpegmediaconverter.activity.MultiConvertActivity;
import com.galvolix.fmpegmediaconverter.ffmpeg.ClipItem;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.util.FMCUtils;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.savefiledialog.ExportFileDialog;
import com.galvolix.savefiledialog.OutFile;
import com.galvolix.videotogif.R;
import com.galvolix.videotogif.logger.Logger;
import com.galvolix.videotogif.model.Video;
import com.galvolix.videotogif.utils.PaletteLoader;
import com.galvolix.videotogif.utils.Utils;
import com.galvolix.videotrimmer.VidTrimmer;
import com.google.android.gms.ads.MobileAds;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

public class ConvertActivity extends ToolBarActivity {

    private final static int REQUEST_CODE_TRIM = 1001;
    private final static int AD_BANNER_UNIT_ID = R.string.banner_unit_id;
    private final static int INTERSTITIAL_UNIT_ID = R.string.interstitial_unit_id;
    /**
     * Trim bounds handed to the trimmer and the video view; the minimum also rejects clips and
     * trim results that are too short.
     */
    private final static int MAX_ALLOWED_DURATION_IN_MILLI = 30000;
    private final static int MIN_ALLOWED_DURATION_IN_MILLI = 1000;
    /**
     * Parallel to FRAME_DIMENS_USER: the index picked from the label list indexes this array, so
     * both must keep the same length and order. Each value becomes the short side, in pixels, in
     * the scale filter.
     */
    private static final int[] FRAME_DIMENS = new int[]{504, 480, 360, 288, 270, 144};
    private static final String[] FRAME_DIMENS_USER = new String[]{"504p", "480p", "360p", "288p", "270p", "144p"};
    /**
     * Parallel to FRAME_RATE_USER in the same way; the chosen value becomes the fps filter rate,
     * so index 3 gives fps=15.
     */
    private static final int[] FRAME_RATE = new int[]{30, 25, 20, 15, 10, 7, 5, 3};
    private static final String[] FRAME_RATE_USER = new String[]{"30 fps", "25 fps", "20 fps", "15 fps", "10 fps", "7 fps", "5 fps", "3 fps"};
    /**
     * Labels loaded from resources in onCreate; the array needs at least two entries because index
     * 1 is shown by default.
     */
    private String[] QUALITY_USER;
    /**
     * Quality indexes; the builders map HIGH to -q:v 4, MEDIUM to 10 and any other index to 16.
     */
    private final static int HIGH = 0, MEDIUM = 1, LOW = 2;
    @BindView(R.id.frame_size)
    TextView mFrameSize;
    @BindView(R.id.frame_rate)
    TextView mFrameRate;
    @BindView(R.id.quality)
    TextView mQuality;
    @BindView(R.id.spinner_frame_size)
    LinearLayout mSpinnerFrameSize;
    @BindView(R.id.spinner_frame_rate)
    LinearLayout mSpinnerFrameRate;
    @BindView(R.id.spinner_quality)
    LinearLayout mSpinnerQuality;
    @BindView(R.id.btn_convert)
    LinearLayout mConvertBtn;
    @BindView(R.id.layout_surface_view)
    EnVideoView mVideoView;
    /**
     * Playback position in milliseconds that onResume seeks to; it is set on pause, on prepare and
     * after a trim.
     */
    private int mVideoViewPosition = 0;
    private Video mVideo;
    private AlertDialog mErrorDialog;
    private ProgressDialog mPreparingVidoeDialog;
    /**
     * True until the first successful prepare, so the trimmer opens automatically only once.
     */
    boolean mInit = true;
    /**
     * Defaults are a 480 short side, 15 fps and medium quality.
     */
    private int mSelectedFrameSize = 1;
    private int mSelectedFrameRate = 3;
    private int mSelectedQuality = 1;
    /**
     * Palette image made by PaletteLoader; it stays null until the success message arrives.
     */
    private File mPalette;
    /**
     * Output target chosen in the save dialog; convert's handler passes it on once the palette is
     * ready.
     */
    private OutFile outFile;

    private enum GifPaletteSource {
        DEFAULT, SPECIFIC
    }

    /**
     * SPECIFIC ends in buildPaletteFileCommand, which reads the palette file. DEFAULT ends in buildCommand,
     * which uses ffmpeg's own palette.
     */
    private GifPaletteSource gifPaletteSource = GifPaletteSource.SPECIFIC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert);
        ButterKnife.bind(this);

        MobileAds.initialize(this, getString(R.string.admob_app_id));

        TextView hint = (TextView) findViewById(R.id.gif_limit_hint);
        // The hint shows the limit in whole seconds: 30000 / 1000 = 30.
        hint.setText(getString(R.string.max_length_hint, MAX_ALLOWED_DURATION_IN_MILLI / 1000));

        QUALITY_USER = getResources().getStringArray(R.array.quality_options);

        setUpListeners();
        mFrameSize.setText(FRAME_DIMENS_USER[mSelectedFrameSize]);
        mFrameRate.setText(FRAME_RATE_USER[mSelectedFrameRate]);
        mQuality.setText(QUALITY_USER[mSelectedQuality]);
        // Only an intent flagged ARG_RETURN_DATA carries a video to load. Otherwise the picker is
        // opened with ConvertActivity as its target, and this instance closes.
        if (getIntent().getBooleanExtra("ARG_RETURN_DATA", false)) {
            getVideoInfo(getIntent().getDataString());
        } else {
            pickVideoFile();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseVideo();

        // Example: paused at 50 ms in a 10 s clip, the stored position becomes 200, so resume
        // seeks at least 200 ms in whenever the clip is longer than that.
        mVideoViewPosition = mVideoView.getCurrentPosition();
        if (mVideoViewPosition < 200 && mVideoView.getTotalDuration() > 200) {
            mVideoViewPosition = 200;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        mVideoView.seekTo(mVideoViewPosition);
    }

    private void setUpListeners() {
        mVideoView.setOnTrimClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseVideo();
                // The trimmer gets the full length, the 1000 to 30000 ms bounds and the current
                // range; its result comes back under REQUEST_CODE_TRIM.
                Intent intent = VidTrimmer.getStartIntent(ConvertActivity.this, mVideo.getFilePath(),
                        mVideoView.getTotalDuration(),
                        MIN_ALLOWED_DURATION_IN_MILLI,
                        MAX_ALLOWED_DURATION_IN_MILLI,
                        mVideoView.getStartPosition(),
                        mVideoView.getEndPosition(),
                        getString(R.string.next),
                        mVideo.getName());
                startActivityForResult(intent, REQUEST_CODE_TRIM);
            }
        });

        mSpinnerFrameSize.setOnClickListener(mOnFrameSizeClickListener);
        mSpinnerFrameRate.setOnClickListener(mOnFrameRateClickListener);
        mSpinnerQuality.setOnClickListener(mOnQualityClickListener);

        // The debouncing listener suppresses rapid repeat taps, so one press opens one save
        // dialog.
        mConvertBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                showSaveDialog();
            }
        });
    }

    /**
     * Builds the scale argument without the "scale=" prefix that the command builders add. For
     * example, a landscape clip at index 1 gives -2:480: height 480, with the width following the
     * aspect ratio rounded to an even number. A portrait clip gives 480:-2. The palette is always
     * prepared first, and startConvert runs only from the success message.
     */
    private void convert() {
        String landscape = "-2:" + FRAME_DIMENS[mSelectedFrameSize];
        String portrait = FRAME_DIMENS[mSelectedFrameSize] + ":-2";
        String scale = mVideo.getOrientation() != Video.ORIENTATION.PORTRAIT ? landscape : portrait;
        // Receives the palette file path once the loader finishes
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A what of 1 with a String path means success, and 3 means the user canceled. Any
                // other outcome shows the error toast and no conversion starts.
                if (msg.what == 1 && msg.obj instanceof String) {
                    // Must be set before startConvert, because buildPaletteFileCommand reads it.
                    mPalette = new File((String) msg.obj);

                    startConvert(outFile);
                } else if (msg.what == 3){
                    Toast.makeText(getApplicationContext(), getString(R.string.gif_palette_preparing_canceled), Toast.LENGTH_SHORT).show();
                } else
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.gif_palette_preparing_error), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The message's target is the main-looper handler above, so dispatching it runs
        // handleMessage on the UI thread, where the toasts and startConvert run.
        Message message = new Message();
        message.setTarget(handler);
        // The loader gets only the trimmed range: the start position and the trim duration, both
        // in milliseconds.
        new PaletteLoader(this,
                message,
                mVideo.getFilePath(),
                mVideoView.getStartPosition(),
                mVideoView.getTrimDuration(),
                scale).execute();
    }

    /**
     * Builds a default name of at most 15 characters followed by "-" and the current milliseconds.
     * If the video name contains that suffix, everything from it on is stripped first, and an
     * empty name falls back to GIF. Example: a 20-character name is cut to its first 15
     * characters, then the suffix is appended.
     */
    private void showSaveDialog() {
        String timeSuffix = "-"+System.currentTimeMillis();

        String baseName = mVideo.getName();
        int pos = baseName.lastIndexOf(timeSuffix);
        if (pos >= 0) baseName = baseName.substring(0, pos);
        if (baseName.length() > 15) baseName = baseName.substring(0, 15);
        if (baseName.isEmpty()) baseName = "GIF";
        baseName += timeSuffix;

        // Output goes to a VideoToGif folder under the dialog's external directory, with the gif
        // extension.
        File path = new File(ExportFileDialog.EXTERNAL_DIR, "VideoToGif");
        ExportFileDialog.show(this.getFragmentManager(), path.getPath(), "", baseName, "gif", 0, new ExportFileDialog.ExportCallBack() {
            @Override
            public void onFileInfoSet(OutFile file) {
                // Stored before convert so that the palette handler can pass it to startConvert.
                outFile = file;

                convert();
            }
        });
    }

    /**
     * Lets the user choose between ffmpeg's built-in palette and one made from the video, then
     * continues into the save dialog. The two row click handlers keep the radio buttons exclusive,
     * and the video palette starts checked.
     */
    private void showGifOptionsDialog() {

        View layout = LayoutInflater.from(this).inflate(R.layout.gif_options_dialog, null);
        View defaultPaletteVw = layout.findViewById(R.id.gif_default_palette);
        View videoPaletteVw = layout.findViewById(R.id.gif_video_palette);
        final RadioButton rbDefPalette = (RadioButton) layout.findViewById(R.id.rb_default_palette);
        final RadioButton rbVideoPalette = (RadioButton) layout.findViewById(R.id.rb_video_palette);

        defaultPaletteVw.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                rbDefPalette.setChecked(true);
                rbVideoPalette.setChecked(false);
            }
        });
        videoPaletteVw.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                rbVideoPalette.setChecked(true);
                rbDefPalette.setChecked(false);
            }
        });
        rbVideoPalette.setChecked(true);
        rbDefPalette.setChecked(false);

        new AlertDialog.Builder(this)
                .setTitle(R.string.gif_options_dialog_title)
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any state other than the default-palette button being checked selects
                        // SPECIFIC.
                        gifPaletteSource = rbDefPalette.isChecked() ? GifPaletteSource.DEFAULT : GifPaletteSource.SPECIFIC;
                        showSaveDialog();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create().show();
    }

    /**
     * Wraps one ffmpeg job in a ProcessBuilder with the output path, its file name as the title
     * and the trimmed duration. It then starts MultiConvertActivity with this class, a
     * notification icon and the two ad unit ids.
     */
    private void startConvert(OutFile outFile) {
        Command command = gifPaletteSource == GifPaletteSource.DEFAULT? buildCommand(outFile): buildPaletteFileCommand(outFile);

        String outPath = outFile.path;

        // The duration is in milliseconds and is cast to int for addFfmpegProcess.
        long duration = mVideoView.getTrimDuration();

        String notifyTitle = FileUtils.getNameWithExtension(outPath);

        MultiConvertActivity.ProcessBuilder builder = MultiConvertActivity.ProcessBuilder.obtain();
        builder.addFfmpegProcess(command, outPath, notifyTitle, (int) duration);

        Intent intent = MultiConvertActivity.getStartIntent(ConvertActivity.this, ConvertActivity.class,
                R.drawable.video_to_gif_notification,
                getString(AD_BANNER_UNIT_ID),
                getString(INTERSTITIAL_UNIT_ID),
                builder);
        startActivity(intent);
    }

    // Uses the palette prepared beforehand as the second input
    private Command buildPaletteFileCommand(OutFile outFile) {
        String landscape = "-2:" + FRAME_DIMENS[mSelectedFrameSize];
        String portrait = FRAME_DIMENS[mSelectedFrameSize] + ":-2";
        String scale = "scale=" + (mVideo.getOrientation() != Video.ORIENTATION.PORTRAIT ? landscape : portrait);
        String fps = FRAME_RATE[mSelectedFrameRate] + "";
        // With the defaults on a landscape clip, this yields
        // [0:v]fps=15,scale=-2:480:flags=lanczos[v];[v][1:v]paletteuse=dither=bayer:bayer_scale=3.
        // Frames are resampled and scaled first, then the palette file, input 1, maps their
        // colors.
        String inputFilterSource = "[0:v]" + "fps=" + fps + "," + scale + ":flags=lanczos[v]";
        String mergeSource = inputFilterSource + ";[v][1:v]paletteuse=dither=bayer:bayer_scale=3";

        // Because -ss and -t come before the first -i, they apply only to the video input: it
        // seeks to the trim start and reads the trim length in seconds, so 4500 ms becomes 4.5.
        // The palette input is read whole. -loop 0 makes the GIF repeat forever, and -y overwrites
        // an existing output.
        return new Command.Builder()
                .addOption("-y")
                .addCommand("-threads", "" + Runtime.getRuntime().availableProcessors())
                .addCommand("-ss", Utils.formatTime("HH:mm:ss.SSS", mVideoView.getStartPosition()))
                .addCommand("-t", "" + (mVideoView.getTrimDuration() / 1000d))
                .addCommand("-i", mVideo.getFilePath())
                .addCommand("-i", mPalette.getAbsolutePath())
                .addCommand("-filter_complex", mergeSource)
                .addCommand("-q:v", mSelectedQuality == HIGH ? "4" : mSelectedQuality == MEDIUM ? "10" : "16")
                .addCommand("-metadata", "title=" + outFile.title)
                .addCommand("-metadata", "artist=" + outFile.artist)
                .addCommand("-metadata", "album=" + outFile.album)
                .addCommand("-strict", "experimental")
                .addCommand("-loop", "0")
                .addValue(outFile.path)
                .build();
    }

    // Generates the palette and applies it in a single pass
    private Command buildSplitPaletteCommand(OutFile outFile) {
        String landscape = "-2:" + FRAME_DIMENS[mSelectedFrameSize];
        String portrait = FRAME_DIMENS[mSelectedFrameSize] + ":-2";
        String scale = "scale=" + (mVideo.getOrientation() != Video.ORIENTATION.PORTRAIT ? landscape : portrait);
        String fps = FRAME_RATE[mSelectedFrameRate] + "";
        String sourceFilter = "fps=" + fps + "," + scale + ":flags=lanczos";
        // split feeds two copies of the input. One goes through palettegen with stats_mode=full,
        // the other through the same fps and scale filters, and paletteuse joins them. The fifo
        // filters buffer frames because palettegen emits its palette only after reading the whole
        // stream.
        String filterComplex = "[0:v]split[v1][v2];[v1]fifo," + sourceFilter + ",palettegen=stats_mode=full[p];[v2]fifo,"
                + sourceFilter + "[v];[v][p]paletteuse=dither=bayer:bayer_scale=3";

        // Uses the same input seeking, trim length and quality values as buildPaletteFileCommand,
        // but with a single input and no -loop option.
        return new Command.Builder()
                .addOption("-y")
                .addCommand("-threads", "" + Runtime.getRuntime().availableProcessors())
                .addCommand("-ss", Utils.formatTime("HH:mm:ss.SSS", mVideoView.getStartPosition()))
                .addCommand("-t", "" + (mVideoView.getTrimDuration() / 1000d))
                .addCommand("-i", mVideo.getFilePath())
                .addCommand("-filter_complex", filterComplex)
                .addCommand("-q:v", mSelectedQuality == HIGH ? "4" : mSelectedQuality == MEDIUM ? "10" : "16")
                .addCommand("-metadata", "title=" + outFile.title)
                .addCommand("-metadata", "artist=" + outFile.artist)
                .addCommand("-metadata", "album=" + outFile.album)
                .addCommand("-strict", "experimental")
                .addValue(outFile.path)
                .build();
    }

    /**
     * A single-pass command with only the fps and scale filters and no palette filters. -an drops
     * audio. Here -t follows -i, so it limits the output duration, while -ss before -i still seeks
     * the input to the trim start.
     */
    private Command buildCommand(OutFile file) {
        String landscape = "-2:" + FRAME_DIMENS[mSelectedFrameSize];
        String portrait = FRAME_DIMENS[mSelectedFrameSize] + ":-2";
        String scale = "scale=" + (mVideo.getOrientation() != Video.ORIENTATION.PORTRAIT ? landscape : portrait);
        String fps = FRAME_RATE[mSelectedFrameRate] + "";
        String sourceFilter = "fps=" + fps + "," + scale + ":flags=lanczos";

        return new Command.Builder()
                .addOption("-y")
                .addCommand("-threads", "" + Runtime.getRuntime().availableProcessors())
                .addCommand("-ss", Utils.formatTime("HH:mm:ss.SSS", mVideoView.getStartPosition()))
                .addCommand("-i", mVideo.getFilePath())
                .addOption("-an")
                .addCommand("-filter:v", sourceFilter)
                .addCommand("-q:v", mSelectedQuality == HIGH ? "4" : mSelectedQuality == MEDIUM ? "10" : "16")
                .addCommand("-t", "" + (mVideoView.getTrimDuration() / 1000d))
                .addCommand("-metadata", "title=" + file.title)
                .addCommand("-metadata", "artist=" + file.artist)
                .addCommand("-metadata", "album=" + file.album)
                .addCommand("-strict", "experimental")
                .addValue(file.path)
                .build();
    }

    private void pauseVideo() {
        mVideoView.pause();
    }

    private void playVideo() {
        mVideoView.play();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pauseVideo();

        // Dismissing here keeps the dialogs from outliving the activity's window.
        if (mErrorDialog != null) mErrorDialog.dismiss();

        if (mPreparingVidoeDialog != null) mPreparingVidoeDialog.dismiss();
    }

    /**
     * Reads clip metadata for the data string and uses only the first returned item. A non-video,
     * or a clip shorter than 1000 ms, shows an error that finishes the activity; no upper length
     * is checked here.
     */
    private void getVideoInfo(String data) {
        FMCUtils.getFileInfo(this, new FMCUtils.FileInfoListener() {
            @Override
            public void onFinished(ClipItem... items) {
                ClipItem clipItem = items[0];
                if (!clipItem.isVideo()) {
                    showFailedMessageDialog(getString(R.string.read_file_failed), true);
                    return;
                }

                if (clipItem.durationInMilli < MIN_ALLOWED_DURATION_IN_MILLI) {
                    showFailedMessageDialog(getString(R.string.read_file_failed), true);
                    return;
                }

                // mVideo must be set before filePicked, which reads its path and duration.
                mVideo = Video.createFrom(ConvertActivity.this, clipItem);
                filePicked();
            }

            @Override
            public void onError() {
                showFailedMessageDialog(getString(R.string.read_file_failed), true);
            }
        }, data);
    }

    /**
     * Posts to the UI thread, so it can be called from the file-info callbacks on any thread. Any
     * earlier error dialog is dismissed first. When finish is true, both the OK button and any
     * dismissal close the activity. Nothing is shown once the activity is finishing.
     */
    private void showFailedMessageDialog(final String message, final boolean finish) {
        ConvertActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mErrorDialog != null) mErrorDialog.dismiss();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ConvertActivity.this,  R.style.customAlert);
                alertDialog.setMessage(message).
                        setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (finish) finish();
                            }
                        }).setCancelable(true);
                mErrorDialog = alertDialog.create();
                mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (finish) finish();
                    }
                });
                if (!isFinishing())
                    mErrorDialog.show();
            }
        });
    }

    /**
     * Shows a non-cancelable spinner until the video view prepares or fails, then either seeks
     * near the start or opens the trimmer. A missing path closes the activity at once.
     */
    private void filePicked() {
        mPreparingVidoeDialog = new ProgressDialog(this);
        mPreparingVidoeDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mPreparingVidoeDialog.setMessage(getString(R.string.progress_dialog_preparing_video));
        mPreparingVidoeDialog.setIndeterminate(true);
        mPreparingVidoeDialog.setCancelable(false);
        if (!isFinishing())
            mPreparingVidoeDialog.show();

        String path = mVideo != null? mVideo.getFilePath(): null;

        if (path == null) {
            mPreparingVidoeDialog.dismiss();
            finish();
            return;
        }

        // Passes the clip length together with 0 and the 30000 ms maximum.
        mVideoView.init((int) mVideo.getDuration(), 0, MAX_ALLOWED_DURATION_IN_MILLI);
        mVideoView.addOnPrepareListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mPreparingVidoeDialog.dismiss();
                // Seeks to 200 ms, or to 0 when the clip is 200 ms long or shorter.
                mVideoViewPosition = mVideoView.getTotalDuration() <= 200 ? 0 : 200;
                mVideoView.seekTo(mVideoViewPosition);
                // Only the first prepare opens the trimmer; clearing mInit keeps later prepares
                // from opening it again.
                if (mInit) {
                    mVideoView.onTrim();
                }

                mInit = false;
            }
        });
        mVideoView.addOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                mPreparingVidoeDialog.dismiss();

                // On a playback error the trimmer is still opened. Returning true marks the error
                // as handled, so MediaPlayer does not also report completion.
                mVideoView.onTrim();

                return true;
            }
        });
        mVideoView.setVideoPath(path);
    }

    private void pickVideoFile() {
        // The picker is given ConvertActivity as its target class and the banner ad unit id.
        Intent intent = MediaPickActivity.getMediaPickIntent(this,
                0,
                0,
                ConvertActivity.class, null,
                getString(R.string.banner_unit_id));
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Dismissing also fires the dialog's dismiss listener, so an error dialog created with
        // finish set closes the activity when it stops.
        if (mErrorDialog != null) mErrorDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_TRIM:
                if (resultCode == RESULT_OK
                        && data != null) {
                    // Missing extras default to -1, which the check below rejects.
                    int startMilli = data.getIntExtra("EXTRA_TRIM_START_POSITION", -1);
                    int timeMilli = data.getIntExtra("EXTRA_TRIM_TIME", -1);

                    // A negative start or a length under 1000 ms leaves the current range
                    // untouched.
                    if (startMilli < 0 || timeMilli < MIN_ALLOWED_DURATION_IN_MILLI) return;

                    // Example: start 3000 and length 5000 reset the range to 3000 through 8000 and
                    // store 3000, while start 0 stores 200. onActivityResult runs before onResume,
                    // which then seeks to the stored position.
                    mVideoViewPosition = startMilli >= 200 ? startMilli : 200;
                    mVideoView.reset(startMilli, startMilli + timeMilli);

                    Logger.i("TrimData::", startMilli + ", " + timeMilli);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void setVideoURI(Uri uri) {}

    /**
     * Opens a single-choice dialog with the current index preselected. Picking an entry closes the
     * dialog, stores the index the scale filter reads and updates the label. The two listeners
     * below follow the same pattern.
     */
    private View.OnClickListener mOnFrameSizeClickListener = new DebouncingOnClickListener() {
        @Override
        public void doClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ConvertActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
            builder.setTitle(getString(R.string.frame_size_title))
                    .setSingleChoiceItems(FRAME_DIMENS_USER, mSelectedFrameSize, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mSelectedFrameSize = which;
                            mFrameSize.setText(FRAME_DIMENS_USER[which]);
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    };

    /**
     * Stores the FRAME_RATE index that the fps filter reads.
     */
    private View.OnClickListener mOnFrameRateClickListener = new DebouncingOnClickListener() {
        @Override
        public void doClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ConvertActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
            builder.setTitle(getString(R.string.frame_rate_title))
                    .setSingleChoiceItems(FRAME_RATE_USER, mSelectedFrameRate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mSelectedFrameRate = which;
                            mFrameRate.setText(FRAME_RATE_USER[which]);
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    };

    /**
     * The stored index selects the -q:v value in every command builder.
     */
    private View.OnClickListener mOnQualityClickListener = new DebouncingOnClickListener() {
        @Override
        public void doClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ConvertActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);

            builder.setTitle(getString(R.string.quality_title))
                    .setSingleChoiceItems(QUALITY_USER, mSelectedQuality, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mSelectedQuality = which;
                            mQuality.setText(QUALITY_USER[which]);
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    };
}
