/*
 * Shows a form for choosing output video and audio encoding settings, pre-filled from intent
 * extras, and hands the choices back to the caller as a JSON string carried in the result intent's
 * data URI. A caller starts it through config with a media type, and onCreate reads the extras,
 * binds views and fills the spinners. The spinners are chained: a video format change rebuilds the
 * codec, frame size and audio format lists, a codec change rebuilds the frame sizes and rotations
 * and reruns the audio setup, and an audio format change rebuilds the bitrate or bit depth, sample
 * rate and channel lists. On done, handleOkPress turns the selected display labels into plain
 * values, builds the JSON and finishes with RESULT_OK.
 */
package com.galvolix.audiovideoconfig;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most view fields are bound in initVideoViews and initAudioViews, so any method that touches them
 * must run after those two calls in onCreate.
 */
public class AVUpdateConfigActivity extends AVCToolBarActivity {

    private Spinner mVideoFormatSpinner;
    private TextView mVideoFormat;
    private Spinner mVideoCodecSpinner;
    private Spinner mFrameSizeSpinner;
    private EditText mVideoFrameRateEdit;
    private Spinner mVideoRotationSpinner;
    private Spinner mVideoQualitySpinner;
    private NestedScrollView mVideoSettings;

    private CheckBox mAudioCheck;
    private LinearLayout mAudioSettings;
    private Spinner mAudioFormatSpinner;
    private TextView mAudioFormat;
    private RadioButton mCbrModeRadio;
    private RadioButton mVbrModeRadio;
    private Spinner mAudioBitDepthSpinner;
    private LinearLayout mBitDepthContainer;
    private Spinner mAudioBitrateSpinner;
    private Spinner mAudioSampleRateSpinner;
    private Spinner mAudioChannelsSpinner;


    /**
     * Read from the extra "ARG_VIDEO_Can_HAS_AUDIO" and defaults to true; when false, the audio
     * checkbox stays disabled and gets no toggle listener.
     */
    private boolean mCanHasAudio = true;
    /**
     * When false, the format spinner for the current media type is hidden and a read-only text
     * view shows the selected format instead.
     */
    private boolean mFormatEditable = true;
    /**
     * Compared against VIDEO_TYPE and AUDIO_TYPE; it keeps the int default 0 when the intent
     * carries no extras.
     */
    private int mMediaType;
    private RadioGroup mBitrateModeRadioGroup;
    private LinearLayout mLossyBitrateSettings;

    /**
     * Throws IllegalArgumentException for a null context and replaces a null bundle with an empty
     * one. The media type is written under ARG_MEDIA_TYPE, replacing any value the caller put
     * there, and the result returns to the caller's onActivityResult with requestCode.
     */
    static void config(Activity context, int mediaType, Bundle extras, int requestCode) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putInt("ARG_MEDIA_TYPE", mediaType);
        Intent intent = new Intent(context, AVUpdateConfigActivity.class);
        intent.putExtras(extras);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Convenience overload with no extra arguments, so every other extra read in onCreate and the
     * init methods falls back to its default.
     */
    static void config(Activity context, int mediaType, int requestCode) {
        config(context, mediaType, null, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avc_media_config);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Set before anything else, so leaving through back, the up arrow or the cancel button
        // reports RESULT_CANCELED; only handleOkPress replaces it.
        setResult(RESULT_CANCELED);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Each default applies only when the key is absent: format editable, and video allowed
            // to carry audio.
            mFormatEditable = extras.getBoolean("ARG_FORMAT_EDITABLE", true);
            mMediaType = extras.getInt("ARG_MEDIA_TYPE");
            mCanHasAudio = extras.getBoolean("ARG_VIDEO_Can_HAS_AUDIO", true);
        }

        findViewById(R.id.done_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOkPress();
            }
        });

        findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Both view groups must be bound before either settings branch runs, because video mode
        // reads audio views and the audio setup reads the video spinners.
        initVideoViews();
        initAudioViews();
        findViewById(R.id.edit_action).setVisibility(View.GONE);
        findViewById(R.id.edit_divider).setVisibility(View.GONE);
        // Video mode fills the video spinners first, because the audio formats on offer depend on
        // the chosen video format and codec; initVideoSettings already reaches initAudioSettings
        // through onVideoCodecChanged, so the audio lists are built more than once.
        if (mMediaType == MediaConfigHelper.VIDEO_TYPE) {
            setTitle(getString(R.string.avc_edit_video_settings_title));
            // The audio block starts shown or hidden from ARG_VIDEO_HAS_AUDIO, the same extra that
            // sets the audio checkbox in initAudioViews.
            mAudioSettings.setVisibility(getIntent().getBooleanExtra("ARG_VIDEO_HAS_AUDIO", true) ? View.VISIBLE : View.GONE);
            initVideoSettings();
            initAudioSettings();
        } else {
            setTitle(getString(R.string.avc_edit_audio_settings_title));
            initAudioSettings();
            mAudioSettings.setVisibility(View.VISIBLE);
            mVideoSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a JSON object with "is_video", then "video_info" in video mode and "audio_info" when
     * audio is included. A frame rate that fails validation shows a toast and returns, leaving the
     * screen open; a JSONException finishes with RESULT_CANCELED.
     */
    private void handleOkPress() {
        JSONObject json = new JSONObject();
        try {
            json.put("is_video", mMediaType == MediaConfigHelper.VIDEO_TYPE);
            if (mMediaType == MediaConfigHelper.VIDEO_TYPE) {
                String format = (String) mVideoFormatSpinner.getSelectedItem();
                String videoCodec = MediaConfigHelper.VideoSettings.getFfmpegCodecStr((String) mVideoCodecSpinner.getSelectedItem());
                boolean hasAudio = mAudioCheck.isChecked();
                String frameSize = (String) mFrameSizeSpinner.getSelectedItem();
                // The no-change label maps to "N/A", the current label maps to the first word of
                // the original frame size extra in lower case, and any other label keeps only the
                // text before its first space.
                if (getString(R.string.avc_no_change).equalsIgnoreCase(frameSize)) {
                    frameSize = "N/A";
                } else if (getString(R.string.avc_current).equalsIgnoreCase(frameSize)) {
                    frameSize = getIntent().getStringExtra("ARG_ORIGINAL_VIDEO_FRAME_SIZE").toLowerCase().split(" ")[0].trim();
                } else {
                    frameSize = frameSize.split(" ")[0].trim();
                }
                // The quality is chosen by spinner position, so the order of
                // R.array.avc_quality_modes must match the order of the Quality enum constants.
                String quality = MediaConfigHelper.Quality.values()[mVideoQualitySpinner.getSelectedItemPosition()].toString();
                String frameRate = mVideoFrameRateEdit.getText().toString().trim();
                try {
                    // Empty or non-numeric text throws NumberFormatException and shows the same
                    // range hint as an out-of-range number; the trimmed text, not the parsed
                    // float, goes into the JSON.
                    float floatFrameRate = Float.parseFloat(frameRate);
                    if (floatFrameRate < MediaConfigHelper.MIN_VIDEO_FRAME_RATE || floatFrameRate > MediaConfigHelper.MAX_VIDEO_FRAME_RATE) {
                        String hint = getString(R.string.avc_frame_rate_hint,
                            MediaConfigHelper.MIN_FRAME_RATE_FORMATTED,
                            MediaConfigHelper.MAX_FRAME_RATE_FORMATTED);
                        showToast(hint);
                        return;
                    }
                } catch (NumberFormatException ignore) {
                    String hint = getString(R.string.avc_frame_rate_hint,
                        MediaConfigHelper.MIN_FRAME_RATE_FORMATTED,
                        MediaConfigHelper.MAX_FRAME_RATE_FORMATTED);
                    showToast(hint);
                    return;
                }
                String rotation = (String) mVideoRotationSpinner.getSelectedItem();
                if (getString(R.string.avc_no_change).equals(rotation)) {
                    rotation = "N/A";
                } else {
                    // Keeps the first word of the label and strips any degree sign, so a label
                    // whose first word is "180°" yields "180".
                    rotation = rotation.split(" ")[0].replace("°", "").trim();
                }
                JSONObject videoSettings = new JSONObject();
                videoSettings.put("format", format);
                videoSettings.put("codec", videoCodec);
                videoSettings.put("has_audio", hasAudio);
                videoSettings.put("quality", quality);
                videoSettings.put("frame_rate", frameRate);
                videoSettings.put("rotation", rotation);
                videoSettings.put("scale", frameSize);
                json.put("video_info", videoSettings);
            }
            // Audio settings are written for audio-only media, or for video only while the audio
            // checkbox is ticked.
            if (mMediaType == MediaConfigHelper.AUDIO_TYPE
                || (mMediaType == MediaConfigHelper.VIDEO_TYPE && mAudioCheck.isChecked())) {
                String format = (String) mAudioFormatSpinner.getSelectedItem();
                boolean isLossless = MediaConfigHelper.AudioSettings.isLooslessAudioFormat(format);
                String audioCodec = MediaConfigHelper.AudioSettings.getFfmpegCodecStr(format);
                String sampleRate = (String) mAudioSampleRateSpinner.getSelectedItem();
                if (getString(R.string.avc_no_change).equals(sampleRate)) {
                    sampleRate = "N/A";
                } else {
                    sampleRate = sampleRate.split(" ")[0].trim();
                }
                String audioChannels = (String) mAudioChannelsSpinner.getSelectedItem();
                // Stays -1 for the no-change label and for any label other than exactly "mono" or
                // "stereo".
                int channels = -1;
                if ("mono".equals(audioChannels)) {
                    channels = 1;
                } else if ("stereo".equals(audioChannels)) {
                    channels = 2;
                }
                JSONObject audioSettings = new JSONObject();
                audioSettings.put("is_lossless", isLossless);
                audioSettings.put("codec", audioCodec);
                audioSettings.put("format", format);
                // Lossless formats carry only a bit depth, while lossy formats carry either a VBR
                // quality or a CBR bitrate, chosen by the checked radio button.
                if (isLossless) {
                    String bitDepth = mAudioBitDepthSpinner.getSelectedItem().toString().trim();
                    if (getString(R.string.avc_no_change).equalsIgnoreCase(bitDepth)) {
                        bitDepth = "N/A";
                    } else {
                        bitDepth = bitDepth.split(" ")[0].trim();
                    }
                    audioSettings.put("bit_depth", bitDepth);
                } else {
                    // The same spinner holds either VBR quality values or CBR bitrates, depending
                    // on which list onBitrateModeChanged last loaded into it.
                    if (mBitrateModeRadioGroup.getCheckedRadioButtonId() == R.id.vbr_mode_radio) {
                        String quality = (String) mAudioBitrateSpinner.getSelectedItem();
                        if (getString(R.string.avc_no_change).equals(quality)) {
                            quality = "N/A";
                        } else {
                            quality = quality.split(" ")[0];
                        }
                        // The mode is stored in upper case, "VBR" here and "CBR" below.
                        audioSettings.put("bitrate_mode", "vbr".toUpperCase());
                        audioSettings.put("quality", quality);
                    } else {
                        String bitrate = (String) mAudioBitrateSpinner.getSelectedItem();
                        if (getString(R.string.avc_no_change).equals(bitrate)) {
                            bitrate = "N/A";
                        } else {
                            // Spaces are removed and the unit shortened, so "128 kbps" becomes
                            // "128k".
                            bitrate = bitrate.replace(" ", "").replace("kbps", "k");
                        }
                        audioSettings.put("bitrate_mode", "cbr".toUpperCase());
                        audioSettings.put("bitrate", bitrate);
                    }
                }
                audioSettings.put("sample_rate", sampleRate);
                audioSettings.put("channels", channels);
                json.put("audio_info", audioSettings);
            }
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent data = new Intent();
        // The JSON text travels as the URI string, so the caller reads it back from getData().
        data.setData(Uri.parse(json.toString()));
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The checkbox cannot be clicked directly; toggling goes through the audio_check_toggle row,
     * whose listener is attached only when audio is allowed and not locked. The checkbox listener
     * shows or hides the audio block on every change.
     */
    private void initAudioViews() {
        mAudioSettings = findViewById(R.id.audio_settings);
        mAudioCheck = findViewById(R.id.audio_check);
        mAudioFormat = findViewById(R.id.txt_audio_codec_value);
        mAudioFormatSpinner = findViewById(R.id.audio_codec_spinner);
        mLossyBitrateSettings = findViewById(R.id.lossy_bitrate_settings);
        mBitrateModeRadioGroup = findViewById(R.id.bitrate_mode_radio_group);
        mCbrModeRadio = findViewById(R.id.cbr_mode_radio);
        mVbrModeRadio = findViewById(R.id.vbr_mode_radio);
        mAudioBitrateSpinner = findViewById(R.id.audio_bitrate_spinner);
        mBitDepthContainer = findViewById(R.id.bit_depth_container);
        mAudioBitDepthSpinner = findViewById(R.id.bit_depth_spinner);
        mAudioSampleRateSpinner = findViewById(R.id.sample_rate_spinner);
        mAudioChannelsSpinner = findViewById(R.id.audio_channels_spinner);

        mAudioCheck.setClickable(false);
        mAudioCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAudioSettings.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        if (mMediaType == MediaConfigHelper.VIDEO_TYPE) {
            // The listener above is attached first, so this initial check already sets the
            // visibility of the audio block.
            mAudioCheck.setChecked(getIntent().getBooleanExtra("ARG_VIDEO_HAS_AUDIO", true));
            final boolean isAudioLocked = getIntent().getBooleanExtra("ARG_AUDIO_IN_VIDEO_IS_LOCKED", false);
            if (mCanHasAudio && !isAudioLocked) {
                findViewById(R.id.audio_check_toggle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAudioCheck.setChecked(!mAudioCheck.isChecked());
                    }
                });
            }
            mAudioCheck.setEnabled(mCanHasAudio && !isAudioLocked);
        } else {
            // Audio-only media always includes audio, so the box is ticked and cannot be changed.
            mAudioCheck.setChecked(true);
            mAudioCheck.setEnabled(false);
        }

        mBitrateModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onBitrateModeChanged();
            }
        });

        mAudioFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onAudioFormatChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Format is read-only only for audio media here; video media has the matching rule in
        // initVideoViews.
        if (mMediaType == MediaConfigHelper.AUDIO_TYPE && !mFormatEditable) {
            mAudioFormatSpinner.setVisibility(View.GONE);
            mAudioFormat.setVisibility(View.VISIBLE);
        } else {
            mAudioFormatSpinner.setVisibility(View.VISIBLE);
            mAudioFormat.setVisibility(View.GONE);
        }
        // Every editable control is shown and its read-only text twin below is hidden.
        mBitrateModeRadioGroup.setVisibility(View.VISIBLE);
        findViewById(R.id.audio_bitrate_settings).setVisibility(View.VISIBLE);
        mAudioBitDepthSpinner.setVisibility(View.VISIBLE);
        mAudioSampleRateSpinner.setVisibility(View.VISIBLE);
        mAudioChannelsSpinner.setVisibility(View.VISIBLE);

        findViewById(R.id.txt_audio_bitrate_mode_value).setVisibility(View.GONE);
        findViewById(R.id.txt_audio_bitrate_value).setVisibility(View.GONE);
        findViewById(R.id.txt_audio_bit_depth_value).setVisibility(View.GONE);
        findViewById(R.id.txt_audio_sample_rate_value).setVisibility(View.GONE);
        findViewById(R.id.txt_audio_channels_value).setVisibility(View.GONE);
    }

    /**
     * Loads CBR bitrates or VBR qualities for the current audio format and relabels the header to
     * match. An id of -1 means no radio is checked yet, so nothing loads. The hint shows the
     * first-to-last range only in VBR mode with at least two values; otherwise it is cleared.
     */
    private void onBitrateModeChanged() {
        int checkedId = mBitrateModeRadioGroup.getCheckedRadioButtonId();
        if (checkedId == -1) {
            return;
        }
        String format = (String) mAudioFormatSpinner.getSelectedItem();
        List<String> modes;
        if (checkedId == R.id.cbr_mode_radio) {
            modes = MediaConfigHelper.AudioSettings.getCbr(format);
            ((TextView)findViewById(R.id.audio_bitrate_txt)).setText(getString(R.string.avc_audio_bitrate));
        } else {
            modes = MediaConfigHelper.AudioSettings.getVbr(format);
            ((TextView)findViewById(R.id.audio_bitrate_txt)).setText(getString(R.string.avc_audio_quality));
        }
        // A null list becomes empty so the size check and the insert below work.
        if (modes == null) {
            modes = new ArrayList<>();
        }
        ((TextView)findViewById(R.id.audio_quality_hint)).setText(
            (checkedId == R.id.cbr_mode_radio || modes.size() < 2) ? null
            : (getString(R.string.avc_audio_quality_hint, modes.get(0), modes.get(modes.size() - 1)))
        );

        // The list then gets the no-change label at position 0 and the spinner is set to position
        // 0, which handleOkPress maps to "N/A".
        mAudioBitrateSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item,
                android.R.id.text1, modes));
        modes.add(0, getString(R.string.avc_no_change));
        mAudioBitrateSpinner.setSelection(0);
    }

    /**
     * Selects the ARG_AUDIO_FORMAT extra, matched lower-cased and trimmed against the format list,
     * and falls back to index 0 when it is absent or not found. In video mode the list is narrowed
     * to formats the selected video format and codec support.
     */
    private void initAudioSettings() {
        Bundle args = getIntent().getExtras();
        if (args == null) {
            args = new Bundle();
        }
        String audioFormat = args.getString("ARG_AUDIO_FORMAT");
        List<String> formats = MediaConfigHelper.AudioSettings.getAudioFormats();
        if (mMediaType == MediaConfigHelper.VIDEO_TYPE) {
            String videoFormat = (String) mVideoFormatSpinner.getSelectedItem();
            String videoCodec = (String) mVideoCodecSpinner.getSelectedItem();
            formats = MediaConfigHelper.VideoSettings.getSupportedAudioFormats(videoFormat, videoCodec);
        }

        int formatsIndex = 0;
        if (!TextUtils.isEmpty(audioFormat)) {
            int index = formats.indexOf(audioFormat.toLowerCase().trim());
            if (index != -1) {
                formatsIndex = index;
            }
        }
        // A null list is replaced by an empty one, so the spinner shows no items rather than
        // failing.
        mAudioFormatSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, formats == null ? new ArrayList<String>() : formats));
        mAudioFormatSpinner.setSelection(formatsIndex);
        // Called directly so the dependent lists are rebuilt at once rather than waiting for the
        // spinner's selection callback.
        onAudioFormatChanged();
    }

    /**
     * The selected format is null when the format list is empty. Lossless formats hide the bitrate
     * controls and show a bit depth list; lossy formats pick a bitrate mode. Both branches then
     * rebuild the sample rate and channel lists.
     */
    private void onAudioFormatChanged() {
        String format = (String) mAudioFormatSpinner.getSelectedItem();
        mAudioFormat.setText(format);

        if (MediaConfigHelper.AudioSettings.isLooslessAudioFormat(format)) {
            mLossyBitrateSettings.setVisibility(View.GONE);
            mBitDepthContainer.setVisibility(View.VISIBLE);

            List<String> bitDepth = MediaConfigHelper.AudioSettings.getBitDepth(format);

            if (bitDepth == null) {
                bitDepth = new ArrayList<>();
            }
            // The no-change entry goes first and is selected, so an untouched spinner yields
            // "N/A".
            bitDepth.add(0, getString(R.string.avc_no_change));
            mAudioBitDepthSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, bitDepth));
            mAudioBitDepthSpinner.setSelection(0);
        } else {
            mLossyBitrateSettings.setVisibility(View.VISIBLE);
            mBitDepthContainer.setVisibility(View.GONE);

            List<String> bitrateModes = MediaConfigHelper.AudioSettings.getSupportedBitrateMode(format);

            String payloadBitrateMode = getIntent().getStringExtra("ARG_BITRATE_MODE");
            // CBR is the default; the ARG_BITRATE_MODE extra switches to VBR only when it says
            // "vbr" and the format lists that mode.
            int checkedBitrateMode = mCbrModeRadio.getId();
            if (!TextUtils.isEmpty(payloadBitrateMode) &&
                    bitrateModes.contains(payloadBitrateMode.toLowerCase().trim())) {
                if ("vbr".equalsIgnoreCase(payloadBitrateMode)) {
                    checkedBitrateMode = mVbrModeRadio.getId();
                }
            }

            // The VBR radio is hidden for formats without "vbr" in their mode list.
            if (bitrateModes != null && bitrateModes.contains("vbr")) {
                mVbrModeRadio.setVisibility(View.VISIBLE);
            } else {
                mVbrModeRadio.setVisibility(View.GONE);
            }

            // RadioGroup.check does not fire its listener when the id is already checked, so in
            // that case the lists are reloaded directly; otherwise check triggers
            // onBitrateModeChanged through the listener.
            if (checkedBitrateMode == mBitrateModeRadioGroup.getCheckedRadioButtonId()) {
                onBitrateModeChanged();
            } else {
                mBitrateModeRadioGroup.check(checkedBitrateMode);
            }
        }

        // Sample rates and channels follow the same pattern: a null list becomes empty, no-change
        // is put first, and position 0 is selected.
        List<String> sampleRate = MediaConfigHelper.AudioSettings.getSampleRates(format);

        if (sampleRate == null) {
            sampleRate = new ArrayList<>();
        }
        sampleRate.add(0, getString(R.string.avc_no_change));
        mAudioSampleRateSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, sampleRate));
        mAudioSampleRateSpinner.setSelection(0);

        List<String> channels = MediaConfigHelper.AudioSettings.getSupportedChannels(format);
        if (channels == null) {
            channels = new ArrayList<>();
        }
        channels.add(0, getString(R.string.avc_no_change));
        mAudioChannelsSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, channels));
        mAudioChannelsSpinner.setSelection(0);
    }

    private void initVideoViews() {
        mVideoSettings = findViewById(R.id.video_settings);
        mVideoFormatSpinner = findViewById(R.id.video_format_spinner);
        mVideoFormat = findViewById(R.id.txt_video_format_value);
        mVideoCodecSpinner = findViewById(R.id.video_codec_spinner);
        mFrameSizeSpinner = findViewById(R.id.frame_size_spinner);
        mVideoFrameRateEdit = findViewById(R.id.video_frame_rate_edit);
        mVideoRotationSpinner = findViewById(R.id.video_rotation_spinner);
        mVideoQualitySpinner = findViewById(R.id.video_quality_spinner);

        // Empty text is let through so the field can be cleared. Text that does not parse, or lies
        // outside the allowed range, is replaced with the formatted maximum; setText calls this
        // watcher again with that value, which passes the check and stops the loop.
        mVideoFrameRateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String frameRate = s.toString();
                if (TextUtils.isEmpty(frameRate)) {
                    return;
                }
                try {
                    float floatFrameRate = Float.parseFloat(frameRate);
                    if (floatFrameRate < MediaConfigHelper.MIN_VIDEO_FRAME_RATE || floatFrameRate > MediaConfigHelper.MAX_VIDEO_FRAME_RATE) {
                        mVideoFrameRateEdit.setText(MediaConfigHelper.MAX_FRAME_RATE_FORMATTED);
                    }
                } catch (NumberFormatException ignore) {
                    mVideoFrameRateEdit.setText(MediaConfigHelper.MAX_FRAME_RATE_FORMATTED);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Each spinner listener runs one of the on*Changed methods, which rebuild the lists that
        // depend on the new selection.
        mVideoFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onVideoFormatChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mFrameSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onVideoFrameSizeChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mVideoCodecSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onVideoCodecChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // For video media with a fixed format, the format shows as read-only text.
        if (mMediaType == MediaConfigHelper.VIDEO_TYPE && !mFormatEditable) {
            mVideoFormatSpinner.setVisibility(View.GONE);
            mVideoFormat.setVisibility(View.VISIBLE);
        } else {
            mVideoFormatSpinner.setVisibility(View.VISIBLE);
            mVideoFormat.setVisibility(View.GONE);
        }
        // Every editable video control is shown and its read-only text twin below is hidden.
        mVideoCodecSpinner.setVisibility(View.VISIBLE);
        mFrameSizeSpinner.setVisibility(View.VISIBLE);
        findViewById(R.id.video_quality_config).setVisibility(View.VISIBLE);
        findViewById(R.id.frame_rate_settings).setVisibility(View.VISIBLE);
        mVideoRotationSpinner.setVisibility(View.VISIBLE);

        findViewById(R.id.txt_video_codec_value).setVisibility(View.GONE);
        findViewById(R.id.txt_frame_size_value).setVisibility(View.GONE);
        findViewById(R.id.txt_video_quality_value).setVisibility(View.GONE);
        findViewById(R.id.txt_video_frame_rate_value).setVisibility(View.GONE);
        findViewById(R.id.txt_video_rotation_value).setVisibility(View.GONE);
    }

    /**
     * Fills the format and quality spinners and the frame rate from the extras, then rebuilds the
     * dependent lists in a fixed order.
     */
    private void initVideoSettings() {
        Bundle args = getIntent().getExtras();
        if (args == null) {
            args = new Bundle();
        }

        String payloadQuality = args.getString("ARG_VIDEO_QUALITY");

        if (payloadQuality == null) {
            payloadQuality = "";
        }

        try {
            // The quality extra is trimmed and upper-cased before enum lookup, so " high " becomes
            // HIGH; a missing or unknown value falls back to HIGH.
            payloadQuality = MediaConfigHelper.Quality.valueOf(payloadQuality.toUpperCase().trim()).toString();
        } catch (IllegalArgumentException ex) {
            payloadQuality = MediaConfigHelper.Quality.HIGH.toString();
        }

        String payloadFormat = args.getString("ARG_VIDEO_FORMAT");

        List<String> formats = MediaConfigHelper.VideoSettings.getVideoFormats();
        int formatsIndex = 0;
        // The format extra must match a list entry exactly, with no case folding, or index 0 is
        // used.
        if (!TextUtils.isEmpty(payloadFormat) && formats.indexOf(payloadFormat) != -1) {
            formatsIndex = formats.indexOf(payloadFormat);
        }

        mVideoFormatSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, formats));
        mVideoFormatSpinner.setSelection(formatsIndex);

        mVideoQualitySpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item,
            android.R.id.text1, getResources().getStringArray(R.array.avc_quality_modes)));
        // The spinner position equals the enum ordinal, which relies on the same array order
        // handleOkPress uses.
        mVideoQualitySpinner.setSelection(MediaConfigHelper.Quality.valueOf(payloadQuality).ordinal());

        String payloadFrameRate = getIntent().getStringExtra("ARG_VIDEO_FRAME_RATE");
        // The extra is first passed through getValidVideoFrameRate, and only the text before its
        // first space is put in the field.
        payloadFrameRate = MediaConfigHelper.getValidVideoFrameRate(payloadFrameRate).split(" ")[0];
        mVideoFrameRateEdit.setText(payloadFrameRate);
        mVideoFrameRateEdit.clearFocus();
        // Called directly in dependency order: the format sets the codec list, and the codec sets
        // the frame sizes, rotations and audio formats.
        onVideoFormatChanged();
        onVideoCodecChanged();
        onVideoFrameSizeChanged();
    }

    private void onVideoFrameSizeChanged() {

    }

    /**
     * Rebuilds the frame size and rotation lists for the selected codec, selects the first entry
     * of each, then reruns the audio setup, because the audio formats on offer depend on the
     * codec.
     */
    private void onVideoCodecChanged() {
        String videoCodec = (String) mVideoCodecSpinner.getSelectedItem();

        List<String> frameSize = getFrameSizeList(videoCodec);
        if (frameSize == null) {
            frameSize = new ArrayList<>();
        }
        mFrameSizeSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, frameSize));
        mFrameSizeSpinner.setSelection(0);
        List<String> rotationList;
        // H.263 offers only 0° and 180° with no no-change entry, so position 0 selects 0°, and
        // handleOkPress then sends "0" instead of "N/A".
        if ("h.263".equalsIgnoreCase(videoCodec)) {
            rotationList = new ArrayList<>(Arrays.asList(
                    MediaConfigHelper.formatRotation(this, 0) + " (" + getString(R.string.avc_no_rotation) + ")",
                    MediaConfigHelper.formatRotation(this, 180)
            ));
        } else {
            rotationList = new ArrayList<>(Arrays.asList(
                    getString(R.string.avc_no_change),
                    MediaConfigHelper.formatRotation(this, 0) + " (" + getString(R.string.avc_no_rotation) + ")",
                    MediaConfigHelper.formatRotation(this, 90),
                    MediaConfigHelper.formatRotation(this, 180),
                    MediaConfigHelper.formatRotation(this, 270)
            ));
        }

        mVideoRotationSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, rotationList));
        mVideoRotationSpinner.setSelection(0);
        initAudioSettings();
    }

    /**
     * Shows the format in the read-only text and rebuilds the codec list for it, preferring the
     * ARG_VIDEO_CODEC extra after getValidVideoCodec, lower-cased and trimmed, with index 0 as the
     * fallback.
     */
    private void onVideoFormatChanged() {
        String format = (String) mVideoFormatSpinner.getSelectedItem();

        mVideoFormat.setText(format);

        List<String> codecs = MediaConfigHelper.VideoSettings.getVideoCodecs(format);
        if (codecs == null) {
            codecs = new ArrayList<>();
        }
        int index = codecs.indexOf(MediaConfigHelper.getValidVideoCodec(format, getIntent().getStringExtra("ARG_VIDEO_CODEC")).toLowerCase().trim());
        if (index < 0) {
            index = 0;
        }

        mVideoCodecSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, codecs));
        mVideoCodecSpinner.setSelection(index);

        // Frame sizes and audio formats are rebuilt here from the newly selected codec, because
        // the codec spinner's own callback may not have run yet.
        List<String> frameSize = getFrameSizeList((String) mVideoCodecSpinner.getSelectedItem());
        if (frameSize == null) {
            frameSize = new ArrayList<>();
        }
        mFrameSizeSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, frameSize));
        mFrameSizeSpinner.setSelection(0);

        List<String> audioFormats = MediaConfigHelper.VideoSettings.getSupportedAudioFormats(format, (String) mVideoCodecSpinner.getSelectedItem());
        mAudioFormatSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, audioFormats == null ? new ArrayList<String>() : audioFormats));
        mAudioFormatSpinner.setSelection(0);
    }

    /**
     * Returns the standard frame sizes for the codec and the source orientation, with the
     * no-change label at position 0 on every path. For H.263, or a missing or unparseable source
     * size, nothing more is added. Otherwise position 1 holds the source size, and for sources
     * that are not 16:9 each standard size is followed by a size scaled to the source's aspect
     * ratio.
     */
    private List<String> getFrameSizeList(String videoCodec) {
        // A null codec becomes an empty string before it is converted by getCodecFromFFmpegFormat.
        if (videoCodec == null) {
            videoCodec = "";
        }
        videoCodec = MediaConfigHelper.VideoSettings.getCodecFromFFmpegFormat(videoCodec);
        List<String> frameSizes = new ArrayList<>(MediaConfigHelper.VideoSettings.getFrameSizes(videoCodec, MediaConfigHelper.getOrientationFromFrameSize(getIntent().getStringExtra("ARG_ORIGINAL_VIDEO_FRAME_SIZE"))));
        if ("h.263".equalsIgnoreCase(videoCodec)) {
            frameSizes.add(0, getString(R.string.avc_no_change));
            return frameSizes;
        }

        String payloadFrameSize = getIntent().getStringExtra("ARG_ORIGINAL_VIDEO_FRAME_SIZE");

        if (TextUtils.isEmpty(payloadFrameSize)) {
            frameSizes.add(0, getString(R.string.avc_no_change));
            return frameSizes;
        }

        Point currentWH = MediaConfigHelper.parseWH(payloadFrameSize);

        if (currentWH == null) {
            frameSizes.add(0, getString(R.string.avc_no_change));
            return frameSizes;
        }

        // The source size is first adjusted for the selected codec by getValidFrameSize; that
        // adjusted size sets the ratio and the position 1 entry.
        Point newWH = MediaConfigHelper.parseWH(MediaConfigHelper.getValidFrameSize(payloadFrameSize, (String) mVideoCodecSpinner.getSelectedItem()));
        if (newWH == null) {
            frameSizes.add(0, getString(R.string.avc_no_change));
            return frameSizes;
        }
        int width = newWH.x;
        int height = newWH.y;

        // Long side over short side, so the ratio is at least 1 whatever the orientation;
        // 1920x1080 gives 1.777..., which formats to "1.78" and matches the 16:9 check.
        double payloadRatio = (double) Math.max(width, height) / (double) Math.min(width, height);

        // 16:9 sources only get the original size on top of the standard list
        if (String.format(Locale.US, "%.2f", 1.777777778).equals(String.format(Locale.US, "%.2f", payloadRatio))) {
            frameSizes.add(0, getString(R.string.avc_no_change));
            frameSizes.add(1, String.format(Locale.US, getString(R.string.avc_main_frame_size), newWH.x, newWH.y));
            return frameSizes;
        }

        List<String> frameSizesWithCurrent = new ArrayList<>();
        for (String frameSize : frameSizes) {
            frameSize = MediaConfigHelper.getValidFrameSize(frameSize, (String) mVideoCodecSpinner.getSelectedItem());
            Point wh = MediaConfigHelper.parseWH(frameSize);
            if (wh == null) {
                continue;
            }
            // Portrait sizes keep the standard width and derive the height; every other
            // orientation keeps the height and derives the width, truncated by the int cast. With
            // ratio 2.0, a landscape 1280x720 gives 1440x720.
            if (MediaConfigHelper.getOrientationFromFrameSize(frameSize) == MediaConfigHelper.VideoSettings.ORIENTATION.PORTRAIT) {
                width = wh.x;
                height = (int) (width * payloadRatio);
            } else {
                height = wh.y;
                width = (int) (height * payloadRatio);
            }
            // For H.264, odd values drop by one, so a width of 853 becomes 852.
            if ("h.264".equalsIgnoreCase(videoCodec)) {
                // round odd dimensions down to even
                if (width % 2 != 0) {
                    width = (width / 2) * 2;
                }
                if (height % 2 != 0) {
                    height = (height / 2) * 2;
                }
            }
            String value = String.format(Locale.US, "%dx%d", width, height);
            frameSizesWithCurrent.add(value);
        }
        List<String> mergedList = new ArrayList<>();
        // Interleaves each standard size with its aspect-matched counterpart, so the pairs sit
        // next to each other in the spinner.
        for (int i = 0; i < frameSizes.size(); i++) {
            mergedList.add(frameSizes.get(i));
            mergedList.add(frameSizesWithCurrent.get(i));
        }
        // The no-change and source-size entries are inserted last, so they take positions 0 and 1
        // ahead of the interleaved pairs.
        mergedList.add(0, getString(R.string.avc_no_change));

        mergedList.add(1, String.format(Locale.US, getString(R.string.avc_main_frame_size), newWH.x, newWH.y));
        return mergedList;
    }

    /**
     * Null or empty text is ignored; otherwise a short toast is centred on screen through the
     * application context.
     */
    private void showToast(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes without a new result, so the caller gets the RESULT_CANCELED set
        // in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
