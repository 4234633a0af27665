/*
 * Robolectric tests that drive the settings screens the way a user would. AVConfigActivity shows
 * settings and, when started for a result, opens AVUpdateConfigActivity to edit them. Edits come
 * back as JSON in the result Intent's data string. startNext takes the next activity the previous
 * screen started, checks its request code and starts it. pick chooses spinner items by their
 * label, and done presses "done" and parses the returned JSON. Because Robolectric does not hand
 * results back by itself, the first test passes the edit screen's result to the view screen with
 * receiveResult.
 */
package com.galvolix.audiovideoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvolix.host.Host;

import org.json.JSONObject;
import com.galvolix.fmpegmediaconverter.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AVConfigScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The caller is built once per test instance, so every test starts its screens from a fresh
     * activity.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    /** A tiny mp4 (320x240, 10 fps, aac) and the default settings for it, as a caller builds them. */
    private Map<String, String> videoSettings() throws Exception {
        // video.length() is passed on as the size argument, so the defaults come from a real file.
        File video = TestMedia.video(tmp.getRoot(), "clip.mp4", 1, "320x240", true);
        return MediaConfigHelper.getDefaultVideoSettings("mp4", "10", "320x240", "aac",
                video.length(), 1000, true, false, null);
    }

    private static Activity startNext(Activity from, int requestCode) throws Exception {
        // Only activities started for a result are returned here, so the request code can be
        // checked against the one passed to config.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        Activity started = Host.start(next.intent);
        Host.idle(100);
        return started;
    }

    /**
     * Matches items by their toString label, selects the first match and lets the selection
     * listeners run. A label that is not offered fails the test.
     */
    private static void pick(Activity a, int spinnerId, String item) {
        Spinner s = a.findViewById(spinnerId);
        for (int i = 0; i < s.getCount(); i++) {
            if (item.equals(s.getItemAtPosition(i).toString())) {
                s.setSelection(i);
                Host.idle(100);
                return;
            }
        }
        fail(item + " not offered");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * done only passes once the screen is finishing with RESULT_OK.
     */
    private static JSONObject done(Activity a) throws Exception {
        a.findViewById(R.id.done_action).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The settings travel as a JSON string in the result Intent's data, not in extras.
        return new JSONObject(shadowOf(a).getResultIntent().getDataString());
    }

    @Test
    public void videoSettingsEditedThroughTheSpinnersComeBackAsTheResult() throws Exception {
        AVConfigActivity.config(caller, MediaConfigHelper.VIDEO_TYPE, videoSettings(), 5);
        Activity screen = startNext(caller, 5);
        // Before any edit, the screen shows the defaults made from the clip: codec "h.264" and
        // audio "160 kb/s".
        assertEquals("h.264", text(screen, R.id.txt_video_codec_value));
        assertEquals("160 kb/s", text(screen, R.id.txt_audio_bitrate_value));
        // "done" stays hidden until an edit has come back.
        assertEquals(View.GONE, screen.findViewById(R.id.done_action).getVisibility());

        screen.findViewById(R.id.edit_action).performClick();
        // The view screen opens the editor with request code 100.
        Activity edit = startNext(screen, 100);
        // Changing the format resets the codecs to what that format allows: 3gp gives h.263 with
        // amr, and webm gives vp8 with ogg.
        pick(edit, R.id.video_format_spinner, "3gp");
        assertEquals("h.263", ((Spinner) edit.findViewById(R.id.video_codec_spinner)).getSelectedItem());
        assertEquals("amr", ((Spinner) edit.findViewById(R.id.audio_codec_spinner)).getSelectedItem());
        pick(edit, R.id.video_format_spinner, "webm");
        assertEquals("vp8", ((Spinner) edit.findViewById(R.id.video_codec_spinner)).getSelectedItem());
        assertEquals("ogg", ((Spinner) edit.findViewById(R.id.audio_codec_spinner)).getSelectedItem());
        pick(edit, R.id.video_quality_spinner, "Medium");
        pick(edit, R.id.audio_bitrate_spinner, "128 kbps");
        ((EditText) edit.findViewById(R.id.video_frame_rate_edit)).setText("15");
        done(edit);

        // Hands the editor's result back to the view screen, since Robolectric does not deliver it
        // by itself.
        shadowOf(screen).receiveResult(shadowOf(screen).peekNextStartedActivity(),
                Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // Once an edit has come back, "done" shows, and the labels show the new values: "15" is
        // displayed as "15.0 fps".
        assertEquals(View.VISIBLE, screen.findViewById(R.id.done_action).getVisibility());
        assertEquals("vp8", text(screen, R.id.txt_video_codec_value));
        assertEquals("15.0 fps", text(screen, R.id.txt_video_frame_rate_value));
        assertEquals("128 kb/s", text(screen, R.id.txt_audio_bitrate_value));

        JSONObject result = done(screen);
        JSONObject video = result.getJSONObject("video_info");
        assertEquals("webm", video.getString("format"));
        // The JSON holds encoder names, not display labels: vp8 becomes "libvpx", ogg becomes
        // "libvorbis", and "128 kbps" becomes "128k".
        assertEquals("libvpx", video.getString("codec"));
        assertEquals("MEDIUM", video.getString("quality"));
        assertEquals("15.0", video.getString("frame_rate"));
        // The frame size and rotation were not edited, so they keep the clip's "320x240" and "0".
        assertEquals("320x240", video.getString("scale"));
        assertEquals("0", video.getString("rotation"));
        JSONObject audio = result.getJSONObject("audio_info");
        assertEquals("libvorbis", audio.getString("codec"));
        assertEquals("128k", audio.getString("bitrate"));
        // The sample rate and channel count were never touched and come back as 44100 and 2.
        assertEquals("44100", audio.getString("sample_rate"));
        assertEquals(2, audio.getInt("channels"));
    }

    private Activity openAudioUpdate(String format) throws Exception {
        Bundle extras = new Bundle();
        // The editor is opened directly with only an audio format in its extras, under request
        // code 9.
        extras.putString(MediaConfigHelper.ARG_AUDIO_FORMAT, format);
        AVUpdateConfigActivity.config(caller, MediaConfigHelper.AUDIO_TYPE, extras, 9);
        return startNext(caller, 9);
    }

    @Test
    public void losslessAudioFormatShowsBitDepthInsteadOfBitrateModes() throws Exception {
        Activity edit = openAudioUpdate("aac");
        // aac offers no VBR mode, so its radio is hidden; mp3 shows it.
        assertEquals(View.GONE, edit.findViewById(R.id.vbr_mode_radio).getVisibility());
        pick(edit, R.id.audio_codec_spinner, "mp3");
        assertEquals(View.VISIBLE, edit.findViewById(R.id.vbr_mode_radio).getVisibility());
        pick(edit, R.id.audio_codec_spinner, "flac");
        // A lossless codec (flac) swaps the lossy bitrate controls for a bit depth choice.
        assertEquals(View.GONE, edit.findViewById(R.id.lossy_bitrate_settings).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.bit_depth_container).getVisibility());
        pick(edit, R.id.bit_depth_spinner, "16 Bit");
        pick(edit, R.id.sample_rate_spinner, "48000 Hz");
        pick(edit, R.id.audio_channels_spinner, "mono");

        JSONObject result = done(edit);
        // An audio-only edit reports is_video false.
        assertFalse(result.getBoolean("is_video"));
        JSONObject audio = result.getJSONObject("audio_info");
        assertEquals("flac", audio.getString("format"));
        assertTrue(audio.getBoolean("is_lossless"));
        assertEquals("16", audio.getString("bit_depth"));
        assertEquals("48000", audio.getString("sample_rate"));
        assertEquals(1, audio.getInt("channels"));
        // Lossless results carry a bit depth and no bitrate mode.
        assertFalse(audio.has("bitrate_mode"));
    }

    @Test
    public void vbrModeOffersQualityLevels() throws Exception {
        Activity edit = openAudioUpdate("mp3");
        // Choosing VBR relabels the bitrate spinner "Quality" and lists quality levels instead of
        // rates.
        edit.findViewById(R.id.vbr_mode_radio).performClick();
        Host.idle(100);
        assertEquals("Quality", text(edit, R.id.audio_bitrate_txt));
        pick(edit, R.id.audio_bitrate_spinner, "2 ( < 210 kbps)");

        JSONObject audio = done(edit).getJSONObject("audio_info");
        assertEquals("VBR", audio.getString("bitrate_mode"));
        // Picking "2 ( < 210 kbps)" stores only the level "2", with mode "VBR".
        assertEquals("2", audio.getString("quality"));
        // No channel was passed in or picked, and the result holds -1.
        assertEquals(-1, audio.getInt("channels"));
    }

    @Test
    public void frameRateOutsideTheLimitsIsRefusedAndAudioCanBeLeftOut() throws Exception {
        Bundle extras = new Bundle();
        extras.putString(MediaConfigHelper.ARG_VIDEO_FRAME_RATE, "10");
        AVUpdateConfigActivity.config(caller, MediaConfigHelper.VIDEO_TYPE, extras, 3);
        Activity edit = startNext(caller, 3);
        EditText rate = edit.findViewById(R.id.video_frame_rate_edit);
        // A frame rate passed in as "10" is shown as "10.0".
        assertEquals("10.0", rate.getText().toString());
        rate.setText("45");
        // Typed text above the limit is rewritten in place, so "45" immediately becomes "30.0".
        assertEquals("30.0", rate.getText().toString());
        rate.setText("");
        // An empty rate blocks "done": a toast shows the 1.0 to 30.0 fps range, the screen stays
        // open and the result stays RESULT_CANCELED.
        edit.findViewById(R.id.done_action).performClick();
        assertEquals("Frame rate must be between 1.0 and 30.0 fps", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

        rate.setText("12");
        // Unchecking audio hides its settings and leaves audio_info out of the result altogether.
        edit.findViewById(R.id.audio_check_toggle).performClick();
        assertEquals(View.GONE, edit.findViewById(R.id.audio_settings).getVisibility());
        JSONObject result = done(edit);
        // A rate typed within the limits is stored as typed, so "12" is not rewritten to "12.0".
        assertEquals("12", result.getJSONObject("video_info").getString("frame_rate"));
        assertFalse(result.getJSONObject("video_info").getBoolean("has_audio"));
        assertFalse(result.has("audio_info"));
    }

    @Test
    public void viewOnlyAndInvalidMediaType() throws Exception {
        // Without a request code the screen is started with plain startActivity and is view only:
        // "edit" is hidden and "cancel" reads "OK".
        AVConfigActivity.config(caller, MediaConfigHelper.AUDIO_TYPE, null);
        Activity view = Host.start(shadowOf(caller).getNextStartedActivity());
        assertEquals(View.GONE, view.findViewById(R.id.edit_action).getVisibility());
        assertEquals("OK", text(view, R.id.cancel_action));
        assertEquals("aac", text(view, R.id.txt_audio_codec_value));
        assertEquals(View.GONE, view.findViewById(R.id.video_settings).getVisibility());

        // 3 is used here as neither the audio nor the video type, so the screen shows "Invalid
        // media type" and finishes at once.
        AVConfigActivity.config(caller, 3, null, 4);
        Activity bad = Host.start(shadowOf(caller).getNextStartedActivityForResult().intent);
        assertTrue(bad.isFinishing());
        assertEquals("Invalid media type", ShadowToast.getTextOfLatestToast());
    }
}
