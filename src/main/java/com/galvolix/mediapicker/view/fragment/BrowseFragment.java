/*
 * Lets the user pick a single video or audio file through an outside app and returns the file's
 * path. The media type from the arguments (0 for video, 1 for audio) sets the MIME type asked for
 * and the hint text. pickFile launches the picker, onActivityResult turns the returned URI into a
 * path and checks that the file exists, and returnResult turns away files not seen as audio in
 * audio mode before passing the path to the superclass.
 */
package com.galvolix.mediapicker.view.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.mediapicker.R;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

public class BrowseFragment extends MediaFragment {

    private static final int GET_FILE_REQUEST_CODE = 100;

    private int mMediaType;
    private String mMimeType;

    FrameLayout mSelectFile;

    /**
     * Factory that stores the media type in the arguments, where onCreate reads it.
     */
    public static BrowseFragment newInstance(int mediaType) {
        BrowseFragment fragment = new BrowseFragment();
        Bundle data = new Bundle();
        data.putInt("ARG_MEDIA_TYPE", mediaType);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Becomes -1 when the key is missing, and onCreateView then throws.
        mMediaType = getArguments().getInt("ARG_MEDIA_TYPE", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mpick_fragment_browse, container, false);
        mSelectFile = (FrameLayout) view.findViewById(R.id.select_file);
        String type;
        switch (mMediaType) {
            case 0:
                mMimeType = "video/*";
                type = getString(R.string.mpick_browser_video);
                break;
            case 1:
                // Audio mode asks for any type, so files that are not audio are only caught later
                // by returnResult.
                mMimeType = "*/*";
                type = getString(R.string.mpick_browser_audio);
                break;
            default:
                // Any value other than 0 or 1, including the missing-key -1, fails here.
                throw new IllegalArgumentException(mMediaType + " is unknown data type");
        }

        ((TextView) view.findViewById(R.id.browsing_hint))
                .setText(getString(R.string.mpick_open_browse_hint, type.toLowerCase()));

        mSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickFile();
            }
        });

        return view;
    }

    /**
     * Tries a chooser for GET_CONTENT first; if no app can handle it, falls back to ACTION_PICK on
     * the MediaStore collection for the media type, and if that fails too, nothing is shown.
     */
    private void pickFile() {
        Intent target = FileUtils.createGetContentIntent();
        target.setType(mMimeType);
        Intent chooser = Intent.createChooser(target, getString(R.string.mpick_pick_file));
        try {
            startActivityForResult(chooser, GET_FILE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Intent pick = new Intent(Intent.ACTION_PICK, mMediaType == 0 ?
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI: MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            try {
                startActivityForResult(pick, GET_FILE_REQUEST_CODE);
            } catch (ActivityNotFoundException ex)
            {

            }
        }
    }

    @Override
    public boolean hasOptionMenu() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case GET_FILE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Cancelled results and results without a URI do nothing. An empty path means
                    // the URI could not be resolved and gives the invalid path toast.
                    if (data.getData() != null) {
                        Uri uri = data.getData();
                        // Use the FileUtils to get the actual file by uri
                        String path = FileUtils.getPath(getActivity(), uri);
                        if (!TextUtils.isEmpty(path)) {
                            if (!new File(path).exists()) {
                                showToast(R.string.mpick_file_not_found);
                            } else {
                                returnResult(path);
                            }
                        } else {
                            showToast(R.string.mpick_invalid_path);
                        }
                    }
                }
                break;
            default:
                // Other request codes go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void returnResult(String... paths) {
        // Check if file type is invalid
        if (mMediaType == 1 && FileUtils.getFileType(paths[0]) != FileUtils.TYPE_AUDIO
                && !TextUtils.isEmpty(FileUtils.getExtension(paths[0]))) {
            // Only paths[0] is checked. In audio mode, "notes.txt" (with an extension, not an
            // audio type) gets this dialog, "song.mp3" if seen as audio goes on, and a name
            // without an extension goes on as well.
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth)
                    .setTitle(getString(R.string.mpick_note))
                    .setMessage(getString(R.string.mpick_invalid_audio_type_message))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .setCancelable(true)
                    .create();
            alertDialog.show();
            return;
        }
        super.returnResult(paths);
    }

    /**
     * Centred short toast; it uses getActivity, so the fragment must be attached.
     */
    private void showToast(int id) {
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), id, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Get a file path from a Uri by reading its _data column.
     *
     * @param givenUri The Uri to query.
     */
    private String getPathFromGallery(Uri givenUri) {
        // Reads the "_data" column of the first row. It returns null when there is no row, the
        // column is missing or the query throws, and it closes the cursor in every case.
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            cursor = getActivity().getContentResolver().query(givenUri, projection, null,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndex(column);
                if (column_index >= 0)
                    return cursor.getString(column_index);
            }
        } catch (Throwable th) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;

    }

    // Get Gallery Path
    private String getGalleryPath(Context context, Uri selectedImageUri) {
        // Reads the MediaStore DATA column of the first row. Any exception, including a null
        // cursor or a missing column, makes it fall back to the path part of the URI; the cursor
        // is closed in every case.
        String selectedImagePath = null;
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(selectedImageUri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            selectedImagePath = cursor.getString(column_index);
        } catch (Exception e) {
            selectedImagePath = selectedImageUri.getPath();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return selectedImagePath;
    }

}
