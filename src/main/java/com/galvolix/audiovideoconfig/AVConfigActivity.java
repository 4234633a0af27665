/*
 * Shows a read-only summary of either video or audio encoding settings and lets the user open an
 * editor, then returns the final settings as JSON to the caller. The static config methods copy a
 * string map into Intent extras and start the activity. onCreate binds the views, checks the media
 * type and runs validateVideoConfigs (which chains into validateAudioConfigs) or
 * validateAudioConfigs alone. Both validators normalize values through MediaConfigHelper, write
 * them to the TextViews and record them in mMainConfigs. An editor result arrives as a JSON string
 * in the Intent data, is turned into a Bundle by parseJson and is validated again. handleOkPress
 * rebuilds JSON from the displayed text and returns it with RESULT_OK.
 */
package com.galvolix.audiovideoconfig;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity responsible for providing a view of the selected media type's settings (Audio or video)
 * Allowing the user to edit the displayed settings via a separate activity
 */
public class AVConfigActivity extends AVCToolBarActivity {

    /**
     * Whether the editor may change the format; the edit button reads it back with a default of
     * true and forwards it unchanged to AVUpdateConfigActivity.
     */
    static final String ARG_FORMAT_EDITABLE = "ARG_FORMAT_EDITABLE";
    /**
     * Set to true when the launch request code is -1; onCreate then hides the edit controls and
     * relabels cancel as the system OK string.
     */
    private static final String ARG_VIEW_ONLY= "ARG_VIEW_ONLY";

    /**
     * Only results with this code are handled in onActivityResult; any other request code is
     * passed to the superclass.
     */
    private static final int EDIT_SETTINGS_REQUEST_CODE = 100;
    /**
     * Must be either audio or video
     */
    private int mMediaType;
    /**
     * The last validated audio and video settings of a media
     */
    Bundle mMainConfigs;
    /**
     * Read from the launch extras with a default of true and only passed through to the editor,
     * not used to change this screen.
     */
    private boolean mCanHasAudio;



    /**
     * Video value TextViews filled by validateVideoConfigs; the edit and save handlers read their
     * text back and cut it at spaces, so the displayed text is what the output is built from.
     */
    TextView mVideoFormat, mVideoCodec, mVideoFrameSize, mVideoQuality, mVideoFrameRate, mVideoRotation;
    /**
     * Both boxes are disabled in the init methods; only mAudioCheck's checked state matters, as it
     * decides whether audio settings go to the editor and into the saved JSON.
     */
    CheckBox mVideoCheck, mAudioCheck;
    /**
     * mAudioBitrate holds either the CBR bitrate or the VBR quality, whichever the bitrate mode
     * selects; mAudioCodec holds the audio format name.
     */
    TextView mAudioCodec, mAudioBitrateMode, mAudioBitrate, mAudioBitDepth, mAudioSampleRate, mAudioChannels;
    /**
     * Container for all audio rows, hidden when a video is validated without audio.
     */
    LinearLayout mAudioSettings;


    /**
     * Starts a new Activity to show the configs of the selected {@link MediaType}
     * (either audio or video not both)
     *
     * @param callerActivity used to start the Activity
     * @param mediaType      either {@code 1} for video or {@code 2} for audio
     * @param hasAudio       indicating whether the video has audio stream or only consist of video frames
     * @param canHasAudio    indicating whether the audio option is disabled or not
     * @param audioInVideoIsLocked whether audio is locked or not in case of disabled audio option
     * @param configs        provided to initialize the UI views,
     *                       if empty the UI will set some default settings
     * @param formatEditable whether the format may be changed when editing the settings
     * @param requestCode    if different than (-1) the activity will be called with
     *                       {@link Activity#startActivityForResult(Intent, int)},
     *                       otherwise it is started in view only mode
     */
    public static void config(Activity callerActivity, int mediaType, boolean hasAudio, boolean canHasAudio,boolean audioInVideoIsLocked, Map<String, String> configs, boolean formatEditable, int requestCode) {

        // A null caller is rejected before any extras are built.
        if (callerActivity == null) {
            throw new IllegalArgumentException();
        }

        Bundle args = new Bundle();
        // A null map is treated as empty, so every lookup below yields null and the validators
        // later substitute defaults.
        if (configs == null) {
            configs = new HashMap<>();
        }
        args.putInt("ARG_MEDIA_TYPE", mediaType);
        args.putBoolean(ARG_FORMAT_EDITABLE, formatEditable);
        args.putBoolean("ARG_VIDEO_HAS_AUDIO", hasAudio);
        args.putBoolean("ARG_VIDEO_Can_HAS_AUDIO", canHasAudio);
        // Each setting is copied under the same key it has in the map; a missing key becomes a
        // null string extra.
        args.putString("ARG_VIDEO_FORMAT", configs.get("ARG_VIDEO_FORMAT"));
        args.putString("ARG_VIDEO_CODEC", configs.get("ARG_VIDEO_CODEC"));
        args.putString("ARG_VIDEO_FRAME_SIZE", configs.get("ARG_VIDEO_FRAME_SIZE"));
        args.putString("ARG_ORIGINAL_VIDEO_FRAME_SIZE", configs.get("ARG_ORIGINAL_VIDEO_FRAME_SIZE"));
        args.putString("ARG_VIDEO_QUALITY", configs.get("ARG_VIDEO_QUALITY"));
        args.putString("ARG_VIDEO_MAIN_BITRATE", configs.get("ARG_VIDEO_MAIN_BITRATE"));
        args.putString("ARG_VIDEO_FRAME_RATE", configs.get("ARG_VIDEO_FRAME_RATE"));
        args.putString("ARG_ORIGINAL_VIDEO_FRAME_RATE", configs.get("ARG_ORIGINAL_VIDEO_FRAME_RATE"));
        args.putString("ARG_VIDEO_ROTATION", configs.get("ARG_VIDEO_ROTATION"));
        // The lock flag comes from the parameter, not from the map.
        args.putBoolean("ARG_AUDIO_IN_VIDEO_IS_LOCKED", audioInVideoIsLocked);
        args.putString("ARG_AUDIO_CODEC", configs.get("ARG_AUDIO_CODEC"));
        args.putString("ARG_AUDIO_FORMAT", configs.get("ARG_AUDIO_FORMAT"));
        args.putString("ARG_BITRATE_MODE", configs.get("ARG_BITRATE_MODE"));
        args.putString("ARG_BITRATE", configs.get("ARG_BITRATE"));
        args.putString("ARG_AUDIO_QUALITY", configs.get("ARG_AUDIO_QUALITY"));
        args.putString("ARG_AUDIO_BIT_DEPTH", configs.get("ARG_AUDIO_BIT_DEPTH"));
        args.putString("ARG_AUDIO_SAMPLE_RATE", configs.get("ARG_AUDIO_SAMPLE_RATE"));
        args.putString("ARG_AUDIO_CHANNEL", configs.get("ARG_AUDIO_CHANNEL"));


        Intent intent = new Intent(callerActivity, AVConfigActivity.class);
        // View-only mode is derived from the request code: -1 starts the activity without
        // expecting a result.
        args.putBoolean(ARG_VIEW_ONLY,requestCode==-1);
        intent.putExtras(args);
        if (requestCode != -1) {
            callerActivity.startActivityForResult(intent, requestCode);
        }else {
            callerActivity.startActivity(intent);
        }


    }

    /**
     * Assumes the video has audio, may have audio and is not locked, and respects the given
     * request code.
     */
    public static void config(Activity callerActivity, int mediaType, Map<String, String> currConfig, boolean formatEditable, int requestCode) {
        config(callerActivity, mediaType,  true, true, false, currConfig, formatEditable, requestCode);
    }

    /**
     * Same defaults as above, always started in view-only mode.
     */
    public static void config(Activity callerActivity, int mediaType, Map<String, String> currConfig, boolean formatEditable) {
        config(callerActivity, mediaType,  true, true, false, currConfig, formatEditable, -1);
    }

    /**
     * View-only mode with an editable format.
     */
    public static void config(Activity callerActivity, int mediaType, Map<String, String> currConfig) {
        config(callerActivity, mediaType,  true, true, false, currConfig, true, -1);
    }

    /**
     * Editable format, started for a result whenever requestCode is not -1.
     */
    public static void config(Activity callerActivity, int mediaType, Map<String, String> currConfig, int requestCode) {
        config(callerActivity, mediaType, true, true, false,  currConfig, true, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.avc_media_config);
        // Cancelled is the default result, so leaving through back, home or cancel returns
        // RESULT_CANCELED unless handleOkPress has run.
        setResult(RESULT_CANCELED);
        //Set start submenu that holds the back arrow
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Views must be bound before validation below, because both validators write into them.
        initVideoViews();
        initAudioViews();
        mCanHasAudio = getIntent().getBooleanExtra("ARG_VIDEO_Can_HAS_AUDIO",true);
        mMediaType = getIntent().getIntExtra("ARG_MEDIA_TYPE",-1);
        // A missing media type reads as -1 and fails this check like any other unknown value,
        // showing a toast and closing.
        if (mMediaType != MediaConfigHelper.VIDEO_TYPE && mMediaType != MediaConfigHelper.AUDIO_TYPE){
            showToast(getString(R.string.avc_invalid_media_type_format));
            finish();
            return;
        }


        findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.done_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOkPress();
            }
        });
        findViewById(R.id.edit_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor input is built from the displayed text, not from mMainConfigs.
                Bundle args = new Bundle();
                if (mMediaType == MediaConfigHelper.VIDEO_TYPE) {
                    args.putString("ARG_VIDEO_FORMAT",mVideoFormat.getText().toString());
                    args.putString("ARG_VIDEO_CODEC",mVideoCodec.getText().toString());
                    // The displayed quality is uppercased and mapped back to a Quality constant;
                    // validateVideoConfigs always displays a Quality constant's string.
                    args.putString("ARG_VIDEO_QUALITY",MediaConfigHelper.Quality.valueOf(mVideoQuality.getText().toString().toUpperCase().trim()).toString());
                    // Only the text before the first space is sent, so any trailing unit on the
                    // displayed frame rate or size is dropped.
                    args.putString("ARG_VIDEO_FRAME_RATE",mVideoFrameRate.getText().toString().split(" ")[0]);
                    args.putString("ARG_VIDEO_FRAME_SIZE",mVideoFrameSize.getText().toString().split(" ")[0]);
                    // Original size, original frame rate, the audio lock and the main bitrate are
                    // forwarded unchanged from the launch extras.
                    args.putString("ARG_ORIGINAL_VIDEO_FRAME_SIZE",getIntent().getStringExtra("ARG_ORIGINAL_VIDEO_FRAME_SIZE"));
                    args.putString("ARG_ORIGINAL_VIDEO_FRAME_RATE",getIntent().getStringExtra("ARG_ORIGINAL_VIDEO_FRAME_RATE"));
                    args.putBoolean("ARG_AUDIO_IN_VIDEO_IS_LOCKED",getIntent().getBooleanExtra("ARG_AUDIO_IN_VIDEO_IS_LOCKED",false));
                    args.putString("ARG_VIDEO_MAIN_BITRATE",getIntent().getStringExtra("ARG_VIDEO_MAIN_BITRATE"));
                    // The current checkbox state, not the launch extra, tells the editor whether
                    // the video keeps audio.
                    args.putBoolean("ARG_VIDEO_HAS_AUDIO", mAudioCheck.isChecked());
                    args.putBoolean("ARG_VIDEO_Can_HAS_AUDIO", mCanHasAudio);
                }
                // Sent for both media types; the audio codec TextView actually holds the format
                // name.
                args.putString("ARG_AUDIO_FORMAT",mAudioCodec.getText().toString());
                    args.putString("ARG_BITRATE_MODE",mAudioBitrateMode.getText().toString());

                args.putBoolean(ARG_FORMAT_EDITABLE,getIntent().getBooleanExtra(ARG_FORMAT_EDITABLE,true));
                // The editor's result comes back through onActivityResult with
                // EDIT_SETTINGS_REQUEST_CODE.
                AVUpdateConfigActivity.config(AVConfigActivity.this,mMediaType,args,EDIT_SETTINGS_REQUEST_CODE);
            }
        });

        // Save stays hidden until an edit result arrives; onActivityResult makes it and its
        // divider visible.
        findViewById(R.id.done_action).setVisibility(View.GONE);
        findViewById(R.id.done_divider).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.done_action)).setText(getString(R.string.avc_save));

        // View-only launches cannot edit, and the cancel button becomes the only way to close.
        if (getIntent().getBooleanExtra(ARG_VIEW_ONLY,false)){
            findViewById(R.id.edit_divider).setVisibility(View.GONE);
            findViewById(R.id.edit_action).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.cancel_action)).setText(getString(android.R.string.ok));
        }


        // Video validation also runs audio validation on the same extras, while audio-only mode
        // hides the video section and forces the audio rows visible.
        if (mMediaType == MediaConfigHelper.VIDEO_TYPE) {
            setTitle(getString(R.string.avc_video_settings));
            validateVideoConfigs(getIntent().getExtras());
        } else {
            setTitle(getString(R.string.avc_audio_settings));
            findViewById(R.id.video_settings).setVisibility(View.GONE);

            validateAudioConfigs(getIntent().getExtras());
            mAudioCheck.setChecked(true);
            mAudioSettings.setVisibility(View.VISIBLE);

        }
    }



    /**
     * Maps empty or null to false, "1" to true and "0" to false; anything else is true only if it
     * reads "true" ignoring case and spaces, e.g. "yes" gives false.
     */
    private boolean getBooleanFromString(String booleanStr){
        if (TextUtils.isEmpty(booleanStr))
            return false;
        else if ("1".equalsIgnoreCase((booleanStr.trim())))
            return true;
        else if ("0".equalsIgnoreCase((booleanStr.trim())))
            return false;
        else return Boolean.valueOf(booleanStr.toLowerCase().trim());
    }



    /**
     * Normalizes the audio settings in configs, shows them and stores the validated values in
     * mMainConfigs. Keys are only overwritten, never removed, so after switching from CBR to VBR
     * an older ARG_BITRATE stays in mMainConfigs.
     */
    private void validateAudioConfigs(Bundle configs){
        // Created lazily here or in validateVideoConfigs, whichever runs first, and shared by
        // both.
        if (mMainConfigs == null){
            mMainConfigs = new Bundle();
        }
        if (configs == null){
            configs = new Bundle();
        }
        String audioFormat = configs.getString("ARG_AUDIO_FORMAT"),
                bitrateMode = configs.getString("ARG_BITRATE_MODE"),
                bitrate = configs.getString("ARG_BITRATE"),
                bitDepth = configs.getString("ARG_AUDIO_BIT_DEPTH"),
                sampleRate= configs.getString("ARG_AUDIO_SAMPLE_RATE"),
                channels = configs.getString("ARG_AUDIO_CHANNEL");

        String audioQuality= configs.getString("ARG_AUDIO_QUALITY");

        // Nulls become empty strings so the trimming below cannot throw; the helpers then receive
        // "" and choose their own values.
        if (audioFormat == null){
            audioFormat = "";
        }
        if (bitrateMode == null){
            bitrateMode = "";
        }
        if (bitrate == null){
            bitrate = "";
        }
        if (sampleRate == null){
            sampleRate = "";
        } if (channels == null){
            channels = "";
        }
        if (bitDepth == null){
            bitDepth = "";
        }
        if (audioQuality == null){
            audioQuality = "";
        }




        audioFormat = audioFormat.toLowerCase().trim();
        bitrateMode = bitrateMode.toLowerCase().trim();
        bitrate = bitrate.toLowerCase().trim();
        sampleRate = sampleRate.toLowerCase().trim();
        channels = channels.toLowerCase().trim();
        bitDepth = bitDepth.toLowerCase().trim();

        // Any format the helper does not accept is replaced by "aac".
        if (!MediaConfigHelper.AudioSettings.isValidAudioFormat(audioFormat)){
            audioFormat="aac";
        }

        // For video, the format must be one the displayed video format and codec support, so
        // mVideoFormat and mVideoCodec must already be set, as validateVideoConfigs does before
        // calling here. If the list is non-empty but lacks the format, the list's first entry is
        // taken; if the list is empty, "m4a" alone is remapped to "aac".
        if (mMediaType == MediaConfigHelper.VIDEO_TYPE) {
            //Fall back to an audio format supported by the video format and codec
            String videoCodec = mVideoCodec.getText().toString();

            List<String> supportedAudioFormats = MediaConfigHelper.VideoSettings.getSupportedAudioFormats(mVideoFormat.getText().toString(),videoCodec);

                if (!supportedAudioFormats.isEmpty()){
                    if (!supportedAudioFormats.contains(audioFormat.toLowerCase().trim())){
                        audioFormat = supportedAudioFormats.get(0);
                    }
                } else if ("m4a".equalsIgnoreCase(audioFormat)){
                    audioFormat="aac";
                }
        }


        // Lossless formats only get a bit depth; lossy formats get a bitrate mode and then either
        // a CBR bitrate or a VBR quality.
        boolean isLooslessAudioFormat = MediaConfigHelper.AudioSettings.isLooslessAudioFormat(audioFormat);
        if (isLooslessAudioFormat){
            bitDepth = MediaConfigHelper.getValidAudioBitDepth(audioFormat,bitDepth);
        } else {
            bitrateMode = MediaConfigHelper.getValidAudioBitrateMode(audioFormat,bitrateMode);
            // The row label switches between bitrate and quality so the single value TextView
            // below can serve both modes.
            if (bitrateMode.equalsIgnoreCase("cbr")){
                ((TextView) findViewById(R.id.audio_bitrate_txt)).setText(getString(R.string.avc_audio_bitrate));
                bitrate = MediaConfigHelper.getValidAudioBitrate(audioFormat,bitrate,"cbr");
                // The unused value is cleared so the display picks the other one; in VBR, bitrate
                // is emptied and quality is shown instead.
                audioQuality = "";

            } else {
                ((TextView) findViewById(R.id.audio_bitrate_txt)).setText(getString(R.string.avc_audio_quality));
                audioQuality = MediaConfigHelper.getValidAudioBitrate(audioFormat, audioQuality,"vbr");
                bitrate = "";
            }
        }

        // Sample rate and channels are validated for every format, lossless or not.
        sampleRate = MediaConfigHelper.getValidAudioSampleRate(audioFormat, sampleRate);

        channels = MediaConfigHelper.getValidAudioChannel(audioFormat, channels);
        mAudioCodec.setText(audioFormat);
        mAudioSampleRate.setText(sampleRate);
        mAudioChannels.setText(channels);
        // Exactly one of the bit-depth container and the lossy bitrate settings is visible,
        // matching the branch taken above.
        if (isLooslessAudioFormat){
            mAudioBitDepth.setText(bitDepth);
            findViewById(R.id.bit_depth_container).setVisibility(View.VISIBLE);
            findViewById(R.id.lossy_bitrate_settings).setVisibility(View.GONE);
        } else {
            mAudioBitrateMode.setText(bitrateMode.toUpperCase());
            // An empty bitrate means VBR here, so the quality value is displayed in the bitrate
            // TextView.
            mAudioBitrate.setText((TextUtils.isEmpty(bitrate))?audioQuality:bitrate);

            findViewById(R.id.bit_depth_container).setVisibility(View.GONE);
            findViewById(R.id.lossy_bitrate_settings).setVisibility(View.VISIBLE);
        }

        // Stored values keep only the text before the first space, while the TextViews may show
        // the full helper output.
        mMainConfigs.putString("ARG_AUDIO_FORMAT",audioFormat);
        if (isLooslessAudioFormat){
            mMainConfigs.putString("ARG_AUDIO_BIT_DEPTH",bitDepth.split(" ")[0]);
        } else {
            mMainConfigs.putString("ARG_BITRATE_MODE",bitrateMode);
            if ("cbr".equalsIgnoreCase(bitrateMode)){
                mMainConfigs.putString("ARG_BITRATE",bitrate.split(" ")[0]);
            } else {
                mMainConfigs.putString("ARG_AUDIO_QUALITY",audioQuality.split(" ")[0]);
            }
        }

        mMainConfigs.putString("ARG_AUDIO_SAMPLE_RATE",sampleRate.split(" ")[0]);
        // Channels are stored whole, without splitting, unlike the other audio values.
        mMainConfigs.putString("ARG_AUDIO_CHANNEL",channels);
    }

    /**
     * Normalizes the video settings in configs, shows them, records them in mMainConfigs and
     * finishes by validating audio from the same bundle.
     */
    private void validateVideoConfigs(Bundle configs) {
        if (mMainConfigs == null){
            mMainConfigs = new Bundle();
        }
        if (configs == null){
            configs = new Bundle();
        }

        String videoFormat = configs.getString("ARG_VIDEO_FORMAT"),
                codec = configs.getString("ARG_VIDEO_CODEC"),
                frameSize = configs.getString("ARG_VIDEO_FRAME_SIZE"),
                frameRate = configs.getString("ARG_VIDEO_FRAME_RATE"),
                rotation = configs.getString("ARG_VIDEO_ROTATION"),
                quality = configs.getString("ARG_VIDEO_QUALITY");
        if (videoFormat == null){
            videoFormat = "";
        }
        if (codec == null){
            codec = "";
        }
        if (frameSize == null){
            frameSize = "";
        }
        if (frameRate == null){
            frameRate = "";
        }
        if (rotation == null){
            rotation = "";
        }
        if (quality == null){
            quality = "";
        }
        // An empty or unknown quality makes valueOf throw IllegalArgumentException and falls back
        // to HIGH; for example, "" ends as HIGH's string.
        String videoQuality;
        try {
            videoQuality = MediaConfigHelper.Quality.valueOf(quality.toUpperCase().trim()).toString();
        }catch (IllegalArgumentException e){
            videoQuality = MediaConfigHelper.Quality.HIGH.toString();
        }
        videoFormat = videoFormat.toLowerCase().trim();
        codec = codec.toLowerCase().trim();
        frameSize = frameSize.toLowerCase().trim();
        frameRate = frameRate.toLowerCase().trim();
        rotation = rotation.toLowerCase().trim();
        // Missing means the video has audio; this is read as a Bundle boolean, which both the
        // launch extras and parseJson provide.
        boolean hasAudio = configs.getBoolean("ARG_VIDEO_HAS_AUDIO",true);

        //Early validation stage
        if (!MediaConfigHelper.VideoSettings.isSupportedFormat(videoFormat)) {
            // Any unsupported container falls back to "mp4" before the codec is chosen.
            videoFormat = "mp4";
        }

        // The order matters: the codec is chosen for the format, and the frame size is then
        // checked against that codec.
        codec = MediaConfigHelper.getValidVideoCodec(videoFormat,codec);

        frameSize = MediaConfigHelper.getValidFrameSize(frameSize,codec);

        frameRate = MediaConfigHelper.getValidVideoFrameRate(frameRate);

        rotation = MediaConfigHelper.getValidVideoRotation(rotation);

        String newRotation;
        // Integer.parseInt relies on the helper returning a plain integer string; a zero rotation
        // gets the no-rotation label appended in parentheses.
        if (rotation.equals("0")){
            newRotation = MediaConfigHelper.formatRotation(this,Integer.parseInt(rotation))+" ("+getString(R.string.avc_no_rotation)+")";
        } else {
            newRotation = MediaConfigHelper.formatRotation(this,Integer.parseInt(rotation));

        }

        mVideoFormat.setText(videoFormat);
        mVideoCodec.setText(codec);
        mVideoQuality.setText(videoQuality);
        mVideoFrameRate.setText(frameRate);
        mVideoFrameSize.setText(frameSize);
        mVideoRotation.setText(newRotation);

        mMainConfigs.putString("ARG_VIDEO_FORMAT",videoFormat);
        mMainConfigs.putString("ARG_VIDEO_CODEC",codec);
        mMainConfigs.putString("ARG_VIDEO_FRAME_SIZE",frameSize);
        mMainConfigs.putString("ARG_VIDEO_QUALITY",videoQuality);
        mMainConfigs.putString("ARG_VIDEO_FRAME_RATE",frameRate.split(" ")[0]);
        // Stores only the first token with any degree sign removed, so a display such as "90°" is
        // stored as "90".
        mMainConfigs.putString("ARG_VIDEO_ROTATION",newRotation.split(" ")[0].replace("°","").trim());
        // Stored as the string "true" or "false", not as a Bundle boolean.
        mMainConfigs.putString("ARG_VIDEO_HAS_AUDIO", String.valueOf(hasAudio));
        // The audio checkbox and section follow hasAudio; validateAudioConfigs still runs below
        // even when audio is off.
        if (!hasAudio){
            mAudioCheck.setChecked(false);
            mAudioSettings.setVisibility(View.GONE);
        } else {
            mAudioCheck.setChecked(true);
            mAudioSettings.setVisibility(View.VISIBLE);
        }
        // Must run after the video TextViews are set, because audio validation reads the displayed
        // video format and codec.
        validateAudioConfigs(configs);

    }

    private void showToast(String message) {
        // Empty or null messages are ignored; others show briefly, centred on screen.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Toast toast = Toast.makeText(getApplicationContext(), message
                , Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }



    /**
     * Puts the audio section into display mode: the value TextViews are shown, the editing widgets
     * are hidden and the checkbox cannot be toggled.
     */
    private void initAudioViews(){
        mAudioSettings = findViewById(R.id.audio_settings);

        mAudioCheck = findViewById(R.id.audio_check);
        mAudioCodec = findViewById(R.id.txt_audio_codec_value);
        mAudioBitrateMode = findViewById(R.id.txt_audio_bitrate_mode_value);
        mAudioBitrate = findViewById(R.id.txt_audio_bitrate_value);
        mAudioBitDepth = findViewById(R.id.txt_audio_bit_depth_value);
        mAudioSampleRate = findViewById(R.id.txt_audio_sample_rate_value);
        mAudioChannels = findViewById(R.id.txt_audio_channels_value);

        mAudioCodec.setVisibility(View.VISIBLE);
        mAudioBitrateMode.setVisibility(View.VISIBLE);
        mAudioBitrate.setVisibility(View.VISIBLE);
        mAudioBitDepth.setVisibility(View.VISIBLE);
        mAudioSampleRate.setVisibility(View.VISIBLE);
        mAudioChannels.setVisibility(View.VISIBLE);
        findViewById(R.id.audio_codec_spinner).setVisibility(View.GONE);
        findViewById(R.id.bitrate_mode_radio_group).setVisibility(View.GONE);
        findViewById(R.id.audio_bitrate_settings).setVisibility(View.GONE);
        findViewById(R.id.bit_depth_spinner).setVisibility(View.GONE);
        findViewById(R.id.sample_rate_spinner).setVisibility(View.GONE);
        findViewById(R.id.audio_channels_spinner).setVisibility(View.GONE);
        mAudioCheck.setEnabled(false);
        mAudioCheck.setClickable(false);
    }
    /**
     * Same display-mode setup for the video section: TextViews visible, spinners and settings
     * panels gone, checkbox locked.
     */
    private void initVideoViews(){
        mVideoCheck = findViewById(R.id.video_check);
        mVideoFormat= findViewById(R.id.txt_video_format_value);
        mVideoCodec = findViewById(R.id.txt_video_codec_value);
        mVideoFrameSize = findViewById(R.id.txt_frame_size_value);
        mVideoQuality = findViewById(R.id.txt_video_quality_value);
        mVideoFrameRate = findViewById(R.id.txt_video_frame_rate_value);
        mVideoRotation = findViewById(R.id.txt_video_rotation_value);

        mVideoFormat.setVisibility(View.VISIBLE);
        mVideoCodec.setVisibility(View.VISIBLE);
        mVideoFrameSize.setVisibility(View.VISIBLE);
        mVideoQuality.setVisibility(View.VISIBLE);
        mVideoFrameRate.setVisibility(View.VISIBLE);
        mVideoRotation.setVisibility(View.VISIBLE);

        findViewById(R.id.video_format_spinner).setVisibility(View.GONE);
        findViewById(R.id.video_codec_spinner).setVisibility(View.GONE);
        findViewById(R.id.frame_size_spinner).setVisibility(View.GONE);
        findViewById(R.id.video_quality_config).setVisibility(View.GONE);
        findViewById(R.id.frame_rate_settings).setVisibility(View.GONE);
        findViewById(R.id.video_rotation_spinner).setVisibility(View.GONE);

        mVideoCheck.setEnabled(false);
        mVideoCheck.setClickable(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_SETTINGS_REQUEST_CODE){
            // Only a successful result with a non-empty data string is applied; a cancelled edit
            // leaves the display and mMainConfigs unchanged.
            if (resultCode == RESULT_OK && data != null && !TextUtils.isEmpty(data.getDataString())) {
                String json = data.getDataString();
                // The Save button appears only after at least one edit has been accepted.
                findViewById(R.id.done_action).setVisibility(View.VISIBLE);
                findViewById(R.id.done_divider).setVisibility(View.VISIBLE);
                // The validators treat a null or partly filled Bundle as missing values and apply
                // their defaults.
                Bundle editedConfigs = parseJson(json);
                if (mMediaType == MediaConfigHelper.VIDEO_TYPE){
                    validateVideoConfigs(editedConfigs);

                } else {
                    validateAudioConfigs(editedConfigs);
                }


            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Converts the editor's JSON into a Bundle using the same keys as the launch extras. Values of
     * "N/A", or -1 for channels, mean unchanged and are taken from mMainConfigs. On a
     * JSONException the values collected so far are returned.
     */
    private Bundle parseJson(String json){
        Bundle config = new Bundle();
        if (json == null){
            // Null input gives a null Bundle, which the validators replace with an empty one.
            return null;
        }

        try {
            JSONObject rootJson = new JSONObject(json);
            // A missing "is_video" throws JSONException, so the returned Bundle is then empty.
            boolean isVideo = rootJson.getBoolean("is_video");
            // Stays true unless video_info says otherwise, so audio-only JSON always has its
            // audio_info read.
            boolean has_audio=true;
            if (isVideo){
                JSONObject videoJson = rootJson.getJSONObject("video_info");
                config.putString("ARG_VIDEO_FORMAT",videoJson.getString("format"));
                String videoCodec=videoJson.getString("codec");
                config.putString("ARG_VIDEO_CODEC",videoCodec);
                has_audio = videoJson.getBoolean("has_audio");
                config.putBoolean("ARG_VIDEO_HAS_AUDIO",has_audio);

                String quality = videoJson.getString("quality");
                if (quality  == null){
                    quality = "";
                }
                try {
                    config.putString("ARG_VIDEO_QUALITY", MediaConfigHelper.Quality.valueOf(quality.toUpperCase().trim()).toString());
                }catch (IllegalArgumentException e){
                    config.putString("ARG_VIDEO_QUALITY", MediaConfigHelper.Quality.HIGH.toString());
                }

                String videoFrameRate = videoJson.getString("frame_rate");
                // The frame rate is validated and only its first token is kept.
                config.putString("ARG_VIDEO_FRAME_RATE",MediaConfigHelper.getValidVideoFrameRate(videoFrameRate).split(" ")[0]);


                String rotation=videoJson.getString("rotation");
                // "N/A" keeps the last validated rotation from mMainConfigs.
                if ("N/A".equalsIgnoreCase(rotation)){
                    rotation = mMainConfigs.getString("ARG_VIDEO_ROTATION");
                }
                config.putString("ARG_VIDEO_ROTATION", MediaConfigHelper.getValidVideoRotation(rotation).split(" ")[0].replace("°","").trim());
                String videoFrameSize = videoJson.getString("scale");
                if ("N/A".equalsIgnoreCase(videoFrameSize)){
                    videoFrameSize = mMainConfigs.getString("ARG_VIDEO_FRAME_SIZE");
                }
                // The frame size is checked against the codec from this JSON, not the previously
                // displayed one.
                config.putString("ARG_VIDEO_FRAME_SIZE", MediaConfigHelper.getValidFrameSize(videoFrameSize,videoCodec).split(" ")[0].trim());

            }
            if (has_audio) {
                JSONObject audioJson = rootJson.getJSONObject("audio_info");
                // Lossless input reads only bit_depth; lossy input reads bitrate_mode and then
                // either bitrate or quality.
                boolean isLossless = audioJson.getBoolean("is_lossless");
                String audioCodec = audioJson.getString("codec");
                config.putString("ARG_AUDIO_CODEC", audioCodec);
                String audioFormat = audioJson.getString("format");
                config.putString("ARG_AUDIO_FORMAT", audioFormat);

                if (isLossless) {
                    String bitDepth = audioJson.getString("bit_depth");
                    if ("N/A".equalsIgnoreCase(bitDepth)){
                        bitDepth = mMainConfigs.getString("ARG_AUDIO_BIT_DEPTH");
                    }

                    config.putString("ARG_AUDIO_BIT_DEPTH", MediaConfigHelper.getValidAudioBitDepth(audioFormat, bitDepth).split(" ")[0]);
                } else {

                    String bitrateMode = audioJson.getString("bitrate_mode");
                    config.putString("ARG_BITRATE_MODE",bitrateMode);
                    if ("cbr".equalsIgnoreCase(bitrateMode)){
                        // The "k" suffix that handleOkPress appends is stripped, e.g. "192k"
                        // becomes "192", before the "N/A" check.
                        String bitrate= audioJson.getString("bitrate").replace("k","");
                        if ("N/A".equalsIgnoreCase(bitrate)){
                            bitrate = mMainConfigs.getString("ARG_BITRATE");
                        }
                        config.putString("ARG_BITRATE", MediaConfigHelper.getValidAudioBitrate(audioFormat,bitrate,"cbr").split(" ")[0]);
                    } else {
                        // In any mode other than "cbr", the value comes from the "quality" key and
                        // is stored as ARG_AUDIO_QUALITY.
                        String bitrate= audioJson.getString("quality");
                        if ("N/A".equalsIgnoreCase(bitrate)){
                            bitrate = mMainConfigs.getString("ARG_AUDIO_QUALITY");
                        }
                        config.putString("ARG_AUDIO_QUALITY", MediaConfigHelper.getValidAudioBitrate(audioFormat, bitrate,"vbr").split(" ")[0]);
                    }

                }

                String audioSampleRate = audioJson.getString("sample_rate");
                if ("N/A".equalsIgnoreCase(audioSampleRate)){
                    audioSampleRate = mMainConfigs.getString("ARG_AUDIO_SAMPLE_RATE");
                }
                config.putString("ARG_AUDIO_SAMPLE_RATE", MediaConfigHelper.getValidAudioSampleRate(audioFormat,audioSampleRate).split(" ")[0]);

                // Channels arrive as an integer; -1, which handleOkPress writes for anything other
                // than mono or stereo, means keep the stored channel value.
                String channelConfig = String.valueOf(audioJson.getInt("channels"));
                if ("-1".equals(channelConfig)) {
                    channelConfig = mMainConfigs.getString("ARG_AUDIO_CHANNEL");
                }
                config.putString("ARG_AUDIO_CHANNEL", MediaConfigHelper.getValidAudioChannel(audioFormat,channelConfig));

            }



        } catch (JSONException e) {
            // The error is only printed; the partly filled Bundle is still returned.
            e.printStackTrace();
        }
        return config;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen with the current result, which is cancelled unless
        // handleOkPress has set it.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds JSON from the displayed values in the same shape parseJson reads: "is_video", then
     * "video_info" and/or "audio_info". It returns the JSON text as the result Intent's data with
     * RESULT_OK; any JSONException returns RESULT_CANCELED instead.
     */
    private void handleOkPress(){
        JSONObject rootJson = new JSONObject();
        try{
        rootJson.put("is_video",mMediaType == MediaConfigHelper.VIDEO_TYPE);

            if (mMediaType == MediaConfigHelper.VIDEO_TYPE) {
                // The displayed codec is mapped to its ffmpeg codec string before being written.
                String videoFormat = mVideoFormat.getText().toString(),
                        codec = MediaConfigHelper.VideoSettings.getFfmpegCodecStr(mVideoCodec.getText().toString()),
                        frameSize = mVideoFrameSize.getText().toString().split(" ")[0].trim(),
                        quality = mVideoQuality.getText().toString().trim(),
                        frameRate = mVideoFrameRate.getText().toString().replace("fps","").trim(),
                        rotation = mVideoRotation.getText().toString().split(" ")[0];
                        // If the first rotation token equals the no-rotation label it becomes "0";
                        // otherwise the degree sign is stripped, e.g. "90°" becomes "90".
                        if (!getString(R.string.avc_no_rotation).equals(rotation)) {
                                rotation = rotation.replace("°", "").trim();
                        } else {
                            rotation = "0";
                        }


                boolean hasAudio = mAudioCheck.isChecked();
                    JSONObject videoConfig = new JSONObject();
                    videoConfig.put("format", videoFormat);
                    videoConfig.put("codec", codec);
                    videoConfig.put("has_audio", hasAudio);
                    try {
                        // An unrecognised quality text is written as HIGH.
                        videoConfig.put("quality", MediaConfigHelper.Quality.valueOf(quality.toUpperCase().trim()).toString());
                    } catch (IllegalArgumentException e) {
                        videoConfig.put("quality", MediaConfigHelper.Quality.HIGH.toString());
                    }
                    videoConfig.put("frame_rate", frameRate);
                    videoConfig.put("rotation", rotation);
                    videoConfig.put("scale", frameSize);
                    rootJson.put("video_info", videoConfig);
            }
            // Audio is included for audio media, or for video only when the audio box is checked.
            if (mMediaType == MediaConfigHelper.AUDIO_TYPE || (mMediaType == MediaConfigHelper.VIDEO_TYPE && mAudioCheck.isChecked())) {
                String audioFormat = mAudioCodec.getText().toString(),
                        audioCodec = MediaConfigHelper.AudioSettings.getFfmpegCodecStr(audioFormat),
                        sampleRate = mAudioSampleRate.getText().toString().split(" ")[0],
                        channelConfig = mAudioChannels.getText().toString();
                int outputChannels;
                // "mono" maps to 1 and "stereo" to 2; any other text maps to -1.
                if ("mono".equals(channelConfig)) {
                    outputChannels = 1;
                } else if ("stereo".equals(channelConfig)) {
                    outputChannels = 2;
                } else {
                    outputChannels = -1;
                }

                boolean isLossless = MediaConfigHelper.AudioSettings.isLooslessAudioFormat(audioFormat);
                JSONObject audioConfig = new JSONObject();
                audioConfig.put("is_lossless", isLossless);
                audioConfig.put("codec", audioCodec);
                audioConfig.put("format", audioFormat);
                if (isLossless) {
                    audioConfig.put("bit_depth", mAudioBitDepth.getText().toString().trim().split(" ")[0].trim());
                } else {
                    String bitrateMode = mAudioBitrateMode.getText().toString().toLowerCase();
                    audioConfig.put("bitrate_mode", bitrateMode);
                    // The VBR quality is written as an integer, while the CBR bitrate is written
                    // as a string with a "k" suffix, e.g. "192" becomes "192k".
                    if ("vbr".equalsIgnoreCase(bitrateMode)){
                        audioConfig.put("quality", Integer.parseInt(mAudioBitrate.getText().toString().split(" ")[0]));
                    } else {
                        String bitrate = mAudioBitrate.getText().toString().split(" ")[0];
                        audioConfig.put("bitrate", String.format(Locale.US,"%sk",bitrate));
                    }


                }
                audioConfig.put("sample_rate", sampleRate);
                audioConfig.put("channels", outputChannels);

                rootJson.put("audio_info", audioConfig);
            }
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent intent = new Intent();
        // The whole JSON text travels as the Intent's data URI, which parseJson-style readers get
        // back through getDataString.
        intent.setData(Uri.parse(rootJson.toString()));
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Source-only marker annotation with no members; it is referenced only from the Javadoc of
     * config.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface MediaType {
    }
}
