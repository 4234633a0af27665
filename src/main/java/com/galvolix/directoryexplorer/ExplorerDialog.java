/*
 * A dialog fragment that lets the user browse the visible subdirectories of external storage,
 * create a folder, and pick the directory currently shown, which is then passed to a callback.
 * show() builds an instance with its arguments and style and closes any earlier dialog under the
 * same tag. onCreateView binds the views, and onViewCreated wires them through init(), which ends
 * by calling refreshList(). Every navigation step (a list tap, the back row, the Back key, a new
 * folder) replaces mCurrentDirectory and calls refreshList(). refreshList() first checks storage
 * permission; if it is missing, it requests it and waits for onRequestPermissionsResult to retry
 * or close the dialog.
 */
package com.galvolix.directoryexplorer;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.galvolix.directoryexplorer.adapter.FileExplorerAdapter;
import com.galvolix.directoryexplorer.helper.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExplorerDialog extends DialogFragment {

    private static final String TAG = "ExplorerDialog";

    /**
     * Request code that onRequestPermissionsResult matches to recognise its own permission answer.
     */
    private static final int STORAGE_REQUEST = 1;
    private static final String READ_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String[] PERMISSIONS_STORAGE = {READ_STORAGE_PERMISSION, WRITE_STORAGE_PERMISSION};
    /**
     * Evaluated once when the class loads; the default directory is the same path, so the "root"
     * in isRootReached() means this storage path.
     */
    private static final String ROOT_INITIAL_DIRECTORY = Environment.getExternalStorageDirectory().getPath();
    private static final String DEFAULT_INITIAL_DIRECTORY = ROOT_INITIAL_DIRECTORY;

    /**
     * Directory being shown and the one handed to the callback on Select; it starts at the default
     * path and onCreate may replace it.
     */
    private File mCurrentDirectory;
    private FileExplorerAdapter mAdapter;
    /**
     * Set either by newInstance() or by onAttach() when the host context implements the interface,
     * and cleared in onDetach().
     */
    private DirectorySelectionCallBack mCallBack;

    public static final String ARGS_INIT_DIRECTORY = "ARGS_INIT_DIRECTORY";

    /**
     * The cast assumes that any fragment found under this tag is a DialogFragment; after
     * dismissing it, the fragment is also removed in its own transaction.
     */
    private static void dismissIfNecessary(FragmentManager fragmentManager, String tag) {
        Fragment frag = fragmentManager.findFragmentByTag(tag);
        if (frag != null) {
            ((DialogFragment) frag).dismiss();
            fragmentManager.beginTransaction().remove(frag).commit();
        }
    }

    /**
     * A theme of 0 selects R.style.DsdTheme; any other value is used as given. A null
     * fragmentManager throws instead of failing later inside show().
     */
    public static ExplorerDialog show(FragmentManager fragmentManager, String initDirectory, int theme, DirectorySelectionCallBack directorySelectionCallBack) {
        if (fragmentManager == null) {
            throw new IllegalArgumentException("fragmentManager should not be null");
        }
        ExplorerDialog dialog = newInstance(initDirectory, theme, directorySelectionCallBack);
        // Closes a dialog already shown under TAG before the new one is shown under the same tag.
        dismissIfNecessary(fragmentManager, TAG);
        dialog.show(fragmentManager, TAG);
        return dialog;
    }

    private static ExplorerDialog newInstance(String initDirectory, int theme, DirectorySelectionCallBack directorySelectionCallBack) {
        ExplorerDialog dialog = new ExplorerDialog();
        Bundle args = new Bundle();
        args.putString(ARGS_INIT_DIRECTORY, initDirectory);
        dialog.setArguments(args);
        dialog.setCallBack(directorySelectionCallBack);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, theme != 0 ? theme : R.style.DsdTheme);
        return dialog;
    }

    public void setCallBack(DirectorySelectionCallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    LinearLayout mBack;
    ImageView mBackIcon;
    TextView mFolderName;
    ImageView mAddFolder;
    ListView mList;
    TextView mCancel;
    TextView mSelect;

    public ExplorerDialog() {
        mCurrentDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs after newInstance() has stored a callback, so a host context that
        // implements the interface replaces that callback.
        if (context != null && context instanceof DirectorySelectionCallBack) {
            mCallBack = (DirectorySelectionCallBack) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means Select calls no callback on a host that is no longer
        // attached.
        mCallBack = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String initDirectory = args.getString(ARGS_INIT_DIRECTORY);
            // The initial directory is used only if it exists, is a directory and is not hidden. A
            // null, empty or invalid path leaves the default directory in place.
            if (!TextUtils.isEmpty(initDirectory)) {
                File f = new File(initDirectory);
                if (f.exists() && f.isDirectory() && !f.isHidden()) {
                    mCurrentDirectory = new File(initDirectory);
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dsd_directory_explorer, container, false);
        mBack = view.findViewById(R.id.back);
        mBackIcon = view.findViewById(R.id.ic_back);
        mFolderName = view.findViewById(R.id.folder_name);
        mAddFolder = view.findViewById(R.id.add_folder);
        mList = view.findViewById(R.id.list);
        mCancel = view.findViewById(R.id.cancel);
        mSelect = view.findViewById(R.id.select);
        return view;
    }

    private void init() {
        // Starts with no list; refreshList() fills it through changeList().
        mAdapter = new FileExplorerAdapter(getActivity(), null);
        mList.setAdapter(mAdapter);
        mList.setDivider(new ColorDrawable(Color.parseColor("#d7d3d3")));
        mList.setDividerHeight(1);
        mList.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        mList.setOnItemClickListener(mOnFolderClicked);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At the default directory the back row does nothing. Elsewhere it moves up one
                // level, unless getParentFile() has no parent (for example at "/").
                if (isRootReached())
                    return;
                File parent = mCurrentDirectory.getParentFile();
                if (parent != null) {
                    mCurrentDirectory = parent;
                    refreshList();
                }
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExplorerDialog.this.dismiss();
            }
        });
        mSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Select reports the current directory even when its listing came out empty.
                if (mCallBack != null) {
                    mCallBack.onSelectedDir(mCurrentDirectory);
                }
                ExplorerDialog.this.dismiss();
            }
        });
        mAddFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDirDilog();
            }
        });
        // Only the release of Back is handled and consumed, so one press moves up one level once;
        // the press event returns false and passes through.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onBackPressed();
                    return true;
                }
                return false;
            }

        });
        refreshList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // init() needs the views bound in onCreateView and the dialog from onCreateDialog, so it
        // runs only once both exist.
        init();
    }

    /**
     * Returns false right after asking for permission; the answer arrives later in
     * onRequestPermissionsResult.
     */
    boolean checkAndGrantStoragePermission() {
        if (!PermissionUtils.hasSelfPermissions(getActivity(), PERMISSIONS_STORAGE)) {
            PermissionUtils.requestPermissions(ExplorerDialog.this, PERMISSIONS_STORAGE, STORAGE_REQUEST);
            return false;
        }
        return true;
    }


    /**
     * Reuses the back row's click handler to move up a level; at the default directory it closes
     * the dialog.
     */
    public void onBackPressed() {
        if (!isRootReached()) {
            mBack.callOnClick();
        } else {
            dismiss();
        }
    }

    private void refreshList() {
        // Without permission, the list and title stay as they were until a grant triggers another
        // refresh.
        if (!checkAndGrantStoragePermission()) {
            return;
        }
        List<File> fileList = new ArrayList<File>();
        // At the default directory the back row has no effect, so its icon is hidden and its click
        // sound is muted.
        if (isRootReached()) {
            mBackIcon.setVisibility(View.GONE);
            // Disabling back icon sound effects
            mBack.setSoundEffectsEnabled(false);
        } else {
            mBackIcon.setVisibility(View.VISIBLE);
            mBack.setSoundEffectsEnabled(true);
        }
        mFolderName.setText(mCurrentDirectory.getName());
        // A missing current directory (for example one deleted while browsing) is created. The
        // result of mkdirs() is ignored, and listFiles() below shows whether it worked.
        if ( !mCurrentDirectory.exists() || !mCurrentDirectory.isDirectory() ) {
            mCurrentDirectory.mkdirs();
        }
        // listFiles() returns null when the path is not a directory or cannot be read.
        File[] subFiles = mCurrentDirectory.listFiles();
        if (subFiles == null) {
            // Climbs toward the root until it finds an existing, visible directory. At the root it
            // stops whatever the state. If getParentFile() runs out, it resets to the default
            // directory. The recursive refreshList() call then lists the directory it landed on; if
            // it stayed where it was (unreadable, or the root), the list is shown empty instead.
            File unreadable = mCurrentDirectory;
            while (true) {
                if (mCurrentDirectory.exists() && mCurrentDirectory.isDirectory() && !mCurrentDirectory.isHidden()) {
                    break;
                } else if (isRootReached()) {
                    break;
                } else {
                    mCurrentDirectory = mCurrentDirectory.getParentFile();
                    if (mCurrentDirectory == null) {
                        mCurrentDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
                    }
                }
            }
            // Having landed on the same directory again, the code shows an empty list instead of
            // recursing into refreshList() on that directory without end.
            if (mCurrentDirectory.equals(unreadable)) {
                mAdapter.changeList(fileList);
                return;
            }
            refreshList();
            return;
        }
        // Plain files and hidden directories are left out, so only visible subdirectories are
        // listed.
        for (File file : subFiles) {
            if (file.isDirectory() && !file.isHidden()) {
                fileList.add(file);
            }
        }
        mAdapter.changeList(fileList);
    }

    private boolean isRootReached() {
        // Compares path strings. For example, the parent of "<root>/Music" has the same path as
        // the root, so climbing stops there.
        return mCurrentDirectory.getPath().equals(new File(DEFAULT_INITIAL_DIRECTORY).getPath());
    }

    private AdapterView.OnItemClickListener mOnFolderClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Position i indexes the list last given to changeList(), so each item is one of the
            // File objects collected above.
            File nextDir = (File) mAdapter.getItem(i);
            mCurrentDirectory = nextDir;
            refreshList();
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog()
                .getWindow();
        if (window != null) {
            // Copies the current attributes and changes only the size: content width and full
            // screen height.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // Removes the title bar; this must be requested before the dialog gets its content.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    private void showAddDirDilog() {
        // Inflated without a parent; the layout's root must be an EditText, or the cast fails.
        final EditText editText = (EditText) (getActivity().getLayoutInflater().inflate(R.layout.dsd_create_folder_edittext, null, false));

        // setBackgroundTintList exists only from Lollipop onward, so older devices keep the
        // default underline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setBackgroundTintList(ContextCompat.getColorStateList(getActivity(), R.color.dsd_ColorAccent));
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DsdTheme)
                .setView(editText)
                .setTitle(getActivity().getString(R.string.dsd_folder_name))
                .setPositiveButton(R.string.dsd_create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed, so a name made only of spaces counts as empty and
                        // is ignored.
                        validateNewFolderCreation(editText.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateNewFolderCreation(editText.getText().toString().trim());
                    // Pressing the Done key does not close the alert as a button press does, so
                    // this path closes it itself.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            // Keeps the layout from resizing and shows the keyboard as soon as the dialog opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.show();
    }

    private void validateNewFolderCreation(String folderName) {
        // The toast is built with no text and shown only on failure paths; an empty name returns
        // without showing anything.
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), null, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        if (TextUtils.isEmpty(folderName)) {
            return;
        }
        if (!isFilenameValid(folderName)) {
            toast.setText(getActivity().getString(R.string.dsd_invalid_folder_name));
            toast.show();
            return;
        }
        File newFolder = new File(mCurrentDirectory, folderName);
        // If a visible folder with that name already exists, the dialog opens it instead of trying
        // to create it.
        if(newFolder.exists() && newFolder.isDirectory() && !newFolder.isHidden()) {
            mCurrentDirectory = newFolder;
            refreshList();
            return;
        }
        // mkdirs() also creates any missing parents. A false result shows the "not created"
        // message and leaves the current directory unchanged.
        if (newFolder.mkdirs()) {
            mCurrentDirectory = newFolder;
            refreshList();
        } else {
            toast.setText(getActivity().getString(R.string.dsd_folder_not_created));
            toast.show();
        }
    }

    /**
     * Returns false if the name contains any listed character; for example, "a:b" is rejected. An
     * empty name counts as valid, since the caller has already filtered out empty names.
     */
    private boolean isFilenameValid(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return true;
        }
        String[] blackListCharacters = {"|", "/", "\\", "?", "*", "<", "\"", ":", ">"};
        for (String bChar : blackListCharacters) {
            if (filename.contains(bChar)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        // Other request codes go to the superclass untouched.
        if (requestCode != STORAGE_REQUEST) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // If the permission is granted, the list is built again. If it is denied, the dialog
        // closes, because it cannot list anything.
        if (PermissionUtils.verifyPermissions(grantResults)) {
            refreshList();
        } else {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Does nothing once the fragment is no longer added, so a late call (for example from a
        // permission answer or a repeated tap) does not reach DialogFragment.dismiss().
        if (isAdded()) {
            super.dismiss();
        }
    }

    /**
     * Implemented by the host, or passed to show(), to receive the directory the user picked.
     */
    public interface DirectorySelectionCallBack {
        void onSelectedDir(File selectedDir);
    }
}
