/*
 * Tab that launches an external app to record audio or capture video and returns the resulting
 * file path through returnResult. newInstance stores the media type in the arguments, and onCreate
 * reads it into mMediaType. onCreateView uses that value to pick the hint text, the icon and which
 * intent a tap on the record area fires. onActivityResult accepts only successful results for its
 * two request codes, resolves the returned Uri to a path with FileUtils and passes it on when it
 * is non-empty.
 */
package com.galvolix.mediapicker.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvolix.mediapicker.R;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

public class RecordFragment extends MediaFragment {

    /**
     * Request codes that let onActivityResult tell this fragment's two launches apart from other
     * results.
     */
    private static final int REQUEST_CODE_CAPTURE_VIDEO = 120;
    private static final int REQUEST_CODE_RECORD_AUDIO = 121;

    // 1 = audio, otherwise video
    private int mMediaType = -1;

    /**
     * For example, newInstance(1) yields the audio recorder; any other value yields video capture.
     */
    public static RecordFragment newInstance(int mediaType){
        RecordFragment fragment = new RecordFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_MEDIA_TYPE", mediaType);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public boolean hasOptionMenu() {
        // False, so MediaFragment.onCreate turns the options menu off for this tab.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(null != args){
            // A missing key gives -1, which selects the video text, icon and intent.
            mMediaType = args.getInt("ARG_MEDIA_TYPE", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mpick_fragment_record, container, false);
        FrameLayout recordDestination = (FrameLayout) root.findViewById(R.id.record);
        TextView recordHint = (TextView) root.findViewById(R.id.record_hint);
        ImageView recordIcon = (ImageView) root.findViewById(R.id.record_icon);

        recordHint.setText(getString(mMediaType == 1 ? R.string.mpick_audio_record_hint : R.string.mpick_capture_video_hint));
        recordIcon.setImageResource(mMediaType == 1 ? R.drawable.existed_mic_icon : R.drawable.existed_cam_icon);

        recordDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The media type is read at click time, from the value onCreate stored.
                if(RecordFragment.this.mMediaType == 1){
                    recordAudio();
                }else{
                    captureVideo();
                }
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void captureVideo(){
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // When no app handles the intent, the tap does nothing; otherwise a chooser lets the user
        // pick the app, and the result comes back to this fragment.
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(takeVideoIntent, getString(R.string.mpick_capture_share_title)), REQUEST_CODE_CAPTURE_VIDEO);
        }
    }

    private void recordAudio(){
        Intent recordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        if (recordIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(recordIntent, getString(R.string.mpick_capture_share_title)), REQUEST_CODE_RECORD_AUDIO);
        }
    }

    /**
     * Builds a folder under the app-specific external Movies directory. mkdirs also returns false
     * when the folder already exists, so the first log line covers that case too; the File is
     * returned either way.
     */
    public File getAlbumStorageDir(Context context, String albumName) {
        // Get the directory for the app's private movies directory.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), albumName);
        if (!file.mkdirs()) {
            Log.i("Dir", "Directory not created");
        } else {
            Log.i("Dir::", file.getAbsolutePath());
        }
        return file;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, results without data and other request codes all return nothing to
        // the host.
        if(Activity.RESULT_OK != resultCode){
            return;
        }

        if(null == data){
            return;
        }

        if(REQUEST_CODE_CAPTURE_VIDEO != requestCode && REQUEST_CODE_RECORD_AUDIO != requestCode){
            return;
        }

        // Converts the returned content Uri to a file path; a null or empty path is dropped.
        String result = FileUtils.getPath(getActivity(), data.getData());
        if(!TextUtils.isEmpty(result)){
            returnResult(result);
        }
    }
}
