/*
 * A dialog fragment that asks for a file name and a destination folder, with optional title,
 * artist and album fields, and returns them as an OutFile. show builds the fragment, dismisses any
 * earlier one under the same tag, and adds it. onCreate picks the folder, first from the
 * preference saved for the tag, then from the passed path, then from the storage root; it also
 * cleans the prefix and suffix. onCreateView makes the prefix unique in that folder, and Done
 * saves the folder before calling the callback and dismissing. The callback lives only in a field,
 * not in the arguments Bundle, so a fragment recreated by the framework has none.
 */
package com.galvolix.savefiledialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvolix.directoryexplorer.ExplorerDialog;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class ExportFileDialog extends DialogFragment {

    private static final String TAG = "ExportFileDialog";
    private static final String PREF_DIR_PATH = "PREF_DIR_PATH";

    private static final String ARG_SAVE_DIR_PATH = "ARG_SAVE_DIR_PATH";
    private static final String ARG_SAVE_DIR_TAG = "ARG_SAVE_DIR_TAG";
    private static final String ARG_DEFAULT_PREFIX = "ARG_DEFAULT_PREFIX";
    private static final String ARG_DEFAULT_SUFFIX = "ARG_FORMAT";
    private static final String ARG_SHOW_META_INFO = "ARG_META_INFO";
    
    /**
     * Public and mutable; onCreate reads it again each time, so a change made before a dialog is
     * created applies to that dialog.
     */
    public static File EXTERNAL_DIR = Environment.getExternalStorageDirectory();
    /**
     * onCreate gives it a trailing "/", and it is used to strip the root from the folder shown to
     * the user.
     */
    private static String INTERNAL_STORAGE = EXTERNAL_DIR.getAbsolutePath();


    private TextView mCancel, mDone, mFormat, mDirectory, mMoreOptions;
    private EditText mFileName, mEdAlbum, mEdArtist, mEdTitle;
    private Button mChangeFolder;

    private ExportCallBack mCallBack;
    private String mTargetDir, mSuffix, mPrefix;
    private String mTargetDirTag;
    private boolean mWithMetaInfo;

    private SharedPreferences mPref;
    private LinearLayout mMetaInfo;

    public interface ExportCallBack {
        void onFileInfoSet(OutFile out);
    }

    private static void dismissIfNecessary(FragmentManager fragmentManager, String tag) {
        final Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            // The cast throws if a fragment of another type sits under the same tag.
            final DialogFragment dialogFragment = (DialogFragment) fragment;
            dialogFragment.dismiss();
            fragmentManager.beginTransaction().remove(dialogFragment).commit();
        }
    }


    public static ExportFileDialog show(FragmentManager fragmentManager,
                                        String targetDirPath,
                                        String targetDirnameTag,
                                        String defPrefix,
                                        String defSuffix,
                                        int theme,
                                        boolean showMetaInfo,
                                        ExportCallBack callBack) {
        final ExportFileDialog fragment = newInstance(targetDirPath,
                targetDirnameTag,
                defPrefix,
                defSuffix,
                theme,
                showMetaInfo,
                callBack);
        // Removes any earlier dialog under TAG first, so this manager never holds two;
        // commitAllowingStateLoss still commits after state is saved, at the cost of losing the
        // dialog on restore.
        dismissIfNecessary(fragmentManager, TAG);
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(fragment, TAG);
        transaction.commitAllowingStateLoss();
        return fragment;
    }

    public static ExportFileDialog show(FragmentManager fragmentManager,
                                        String targetDirPath,
                                        String targetDirnameTag,
                                        String defPrefix,
                                        String defSuffix,
                                        int theme,
                                        ExportCallBack callBack) {
        // This overload always shows the metadata option.
        return show(fragmentManager, targetDirPath, targetDirnameTag, defPrefix, defSuffix, theme, true, callBack);
    }

    private static ExportFileDialog newInstance(String targetDirPath,
                                                String targetDirnameTag,
                                                String defPrefix,
                                                String defSuffix,
                                                int theme,
                                                boolean showMetaInfo,
                                                ExportCallBack callBack) {
        ExportFileDialog fragment = new ExportFileDialog();
        Bundle args = new Bundle();
        args.putString(ARG_SAVE_DIR_PATH, targetDirPath);
        args.putString(ARG_SAVE_DIR_TAG, targetDirnameTag);
        args.putString(ARG_DEFAULT_PREFIX, defPrefix);
        args.putString(ARG_DEFAULT_SUFFIX, defSuffix);
        args.putBoolean(ARG_SHOW_META_INFO, showMetaInfo);
        fragment.setArguments(args);
        fragment.setCallBack(callBack);
        // A theme of 0 falls back to the library's FsdTheme.
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, (theme == 0) ? R.style.FsdTheme : theme);
        return fragment;
    }

    public void setCallBack(ExportCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        INTERNAL_STORAGE = EXTERNAL_DIR.getAbsolutePath();
        if (!INTERNAL_STORAGE.endsWith("/")) INTERNAL_STORAGE += "/";
        // Preferences are stored in a private file named after the app's package.
        mPref = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        final Bundle args = getArguments();
        mTargetDirTag = args.getString(ARG_SAVE_DIR_TAG, "");
        // The tag gets a "_" so each tag keeps its own saved folder, e.g. "audio" reads
        // "audio_PREF_DIR_PATH"; a null or empty tag uses plain "PREF_DIR_PATH".
        if (!TextUtils.isEmpty(mTargetDirTag)) mTargetDirTag += "_";
        String prefDirPath = mPref.getString(mTargetDirTag + PREF_DIR_PATH, "");
        String savedDirPath = args.getString(ARG_SAVE_DIR_PATH);
        // isValidDirPath may create the directory as a side effect, so a saved preference path
        // that no longer exists is created again.
        if (isValidDirPath(prefDirPath)) {
            mTargetDir = new File(prefDirPath).getAbsolutePath();
        } else if (savedDirPath != null && isValidDirPath(savedDirPath)) {
            mTargetDir = new File(savedDirPath).getAbsolutePath();
        } else {
            mTargetDir = INTERNAL_STORAGE;
        }
        mSuffix = args.getString(ARG_DEFAULT_SUFFIX);
        // A null or blank suffix is rejected here; a single character such as "m" or "." is
        // rejected next.
        if (mSuffix == null || TextUtils.isEmpty(mSuffix.trim())) {
            throw new IllegalArgumentException("Format should not be null");
        }
        if (mSuffix.length() <= 1) {
            throw new IllegalArgumentException("Invalid format");
        }
        // E.g. "MP3" becomes ".mp3" after lowercasing and the dot prefix.
        mSuffix = mSuffix.toLowerCase();
        mPrefix = args.getString(ARG_DEFAULT_PREFIX);
        if (TextUtils.isEmpty(mPrefix)) {
            // An empty prefix becomes the current time in milliseconds.
            mPrefix = "" + (new Date()).getTime();
        }
        // Replaces \ / : * ? # " < > | with "_", e.g. "a/b?c" becomes "a_b_c".
        mPrefix = mPrefix.replaceAll("[\\\\/:*?#\"<>|]", "_");
        if (!mTargetDir.endsWith("/")) mTargetDir += "/";
        if (!mSuffix.startsWith(".")) mSuffix = "." + mSuffix;
        mWithMetaInfo = args.getBoolean(ARG_SHOW_META_INFO);
    }

    private boolean isValidDirPath(String dirPath) {
        // Null or empty is invalid; otherwise mkdirs returns true when it creates the path, and an
        // existing path must be a visible directory.
        return !TextUtils.isEmpty(dirPath) && (new File(dirPath).mkdirs() || (new File(dirPath).exists() && new File(dirPath).isDirectory() && !new File(dirPath).isHidden()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        if (null != window) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keep the keyboard hidden when the dialog opens
        Window w = getDialog().getWindow();
        if (w != null) {
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fsd_export_file, container, false);
        mFileName = (EditText) view.findViewById(R.id.file_name);
        mFormat = (TextView) view.findViewById(R.id.format);
        mDirectory = (TextView) view.findViewById(R.id.directory);
        mChangeFolder = (Button) view.findViewById(R.id.change_folder);
        mCancel = (TextView) view.findViewById(R.id.cancel_action);
        mDone = (TextView) view.findViewById(R.id.done_action);

        mMetaInfo = (LinearLayout) view.findViewById(R.id.meta_info);
        mMoreOptions = (TextView) view.findViewById(R.id.more_options);
        mEdAlbum = (EditText) view.findViewById(R.id.ed_album);
        mEdArtist = (EditText) view.findViewById(R.id.ed_artist);
        mEdTitle = (EditText) view.findViewById(R.id.ed_title);

        mMoreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMetaInfo.setVisibility(View.VISIBLE);
                mMoreOptions.setVisibility(View.GONE);
            }
        });
        mMetaInfo.setVisibility(View.GONE);
        // The metadata fields start hidden; the "more options" link appears only when metadata is
        // enabled, and tapping it reveals the fields and hides itself.
        mMoreOptions.setVisibility(mWithMetaInfo ? View.VISIBLE : View.GONE);

        // Runs before the text fields are filled, so the name field shows the deduplicated prefix.
        genUniqueFileName();

        return view;
    }

    private void genUniqueFileName() {
        String prefix = mPrefix;
        String suffix = mSuffix;
        File saveDir = new File(mTargetDir);
        int duplicateCount = 0;
        String tail = "";
        // Appends a counter with no separator until the name is free, e.g. if "song.mp3" and
        // "song1.mp3" exist, the prefix becomes "song2".
        while ((new File(saveDir, prefix + tail + suffix)).exists()) {
            tail = String.format(Locale.ENGLISH, "%d", ++duplicateCount);
        }
        mPrefix = prefix + tail;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fillTxtFields();
    }

    private void fillTxtFields() {
        String shownDir = mTargetDir;
        // Shows paths under the storage root relative to it, e.g. root "/s/" and folder
        // "/s/Music/" show "/Music/", and the root itself shows "/".
        if (shownDir.startsWith(INTERNAL_STORAGE)) {
            shownDir = shownDir.substring(INTERNAL_STORAGE.length());
            if (!shownDir.startsWith("/")) shownDir = "/" + shownDir;
        }
        mDirectory.setText(shownDir);
        mFormat.setText(mSuffix);
        mFileName.setText(mPrefix);
        initActionsListener();
    }

    private void saveDirChanged(File file) {
        // Updates only the field and the label; the preference is written on Done.
        mTargetDir = file.getAbsolutePath();
        if (!mTargetDir.endsWith("/")) mTargetDir += "/";
        String shownDir = mTargetDir;
        if (shownDir.startsWith(INTERNAL_STORAGE)) {
            shownDir = shownDir.substring(INTERNAL_STORAGE.length());
            if (!shownDir.startsWith("/")) shownDir = "/" + shownDir;
        }
        mDirectory.setText(shownDir);
    }

    private void initActionsListener() {
        mChangeFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExplorerDialog.show(getFragmentManager(), null, 0, new ExplorerDialog.DirectorySelectionCallBack() {
                    @Override
                    public void onSelectedDir(File dir) {
                        saveDirChanged(dir);
                    }
                });
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                donePressed();
            }
        });
    }

    @Override
    public void dismiss() {
        // Calls made after the fragment is detached, such as a late click, do nothing.
        if (isAdded()) {
            super.dismiss();
        }
    }

    private boolean isValidName(String name) {
        if (TextUtils.isEmpty(name)) return true;
        String[] inv = new String[]{"|", "/", "\\", "?", "*", "<", "\"", ":", ">"};
        for (String s : inv) {
            if (name.contains(s)) return false;
        }
        return true;
    }

    private void donePressed() {
        // The user's edited name is cleaned again the same way as in onCreate.
        mPrefix = mFileName.getText().toString().trim();
        if (TextUtils.isEmpty(mPrefix)) {
            mPrefix = "" + (new Date()).getTime();
        }
        mPrefix = mPrefix.replaceAll("[\\\\/:*?#\"<>|]", "_");
        // The suffix is read back from the format label, already lowercased and dotted in
        // onCreate.
        mSuffix = mFormat.getText().toString().toLowerCase().trim();
        if (!mTargetDir.endsWith("/")) mTargetDir += "/";
        // commit writes synchronously, so the folder is stored before the callback runs.
        mPref.edit().putString(mTargetDirTag + PREF_DIR_PATH, mTargetDir).commit();
        String fullPath = mTargetDir + mPrefix + mSuffix;
        // Passes the full path, then title, artist and album, which are empty strings if the
        // fields were never opened, and then the bare file name.
        OutFile out = new OutFile(fullPath,
                mEdTitle.getText().toString(),
                mEdArtist.getText().toString(),
                mEdAlbum.getText().toString(),
                mPrefix + mSuffix);
        // Null after the framework recreates the fragment, and then the result is dropped.
        if (mCallBack != null) {
            mCallBack.onFileInfoSet(out);
        }
        dismiss();
    }
}
