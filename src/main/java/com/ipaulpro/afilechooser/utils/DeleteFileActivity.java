/*
 * Deletes the paths passed in the "paths" string-array extra after the user confirms, and reports
 * RESULT_OK or RESULT_CANCELED to the caller. Where the platform offers delete requests, files
 * that cannot be deleted directly are mapped to media Uris and handed to a system delete request,
 * and DeleteFilesTask runs once that request returns OK. Where document trees are used instead, a
 * missing writable tree grant sends the user to pick a volume root, and its Uri is persisted in
 * default shared preferences. The background task counts successes and failures, then shows a
 * toast, stores the result with the paths attached, and finishes.
 */
package com.ipaulpro.afilechooser.utils;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import resources.Strings;
import util.FileHelper;
import util.Platform;

public class DeleteFileActivity extends AppCompatActivity {

    /**
     * Key under which the paths are returned in the result; the input comes from the separate
     * "paths" extra.
     */
    private static final String EXTRA_PATHS = "EXTRA_PATHS";
    /**
     * Request codes that route onActivityResult: the tree picker and the system delete request.
     */
    private static final int SHOW_TREE_ACCESS = 1;
    private static final int SHOW_DELETE_REQUEST = 2;

    private String[] paths;

    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    private DeleteFilesTask deleteTask;
    /**
     * Last result passed to setResult through storeResult; inside onActivityResult a parameter of
     * the same name hides it.
     */
    private int resultCode;

    /**
     * Confirming starts the deletion, while the negative button and cancelling by back or outside
     * touch both finish with RESULT_CANCELED.
     */
    private void showDeleteConfirmation() {
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(Strings.confirmDeleteMessage))
                .setPositiveButton(Strings.deleteAction, (dialog, which) -> deleteSelectedFiles())
                .setNegativeButton(Strings.cancelAction, (dialog, which) -> {
                    storeResult(RESULT_CANCELED, getIntent());
                    finish();
                })
                .setCancelable(true)
                .setOnCancelListener(dialog -> {
                    storeResult(RESULT_CANCELED, getIntent());
                    finish();
                })
                .create().show();

    }

    /**
     * The dialog is kept in a field so that onActivityResult can show it again. The negative
     * button cancels it, which routes to the cancel listener, so both ways out finish with
     * RESULT_CANCELED.
     */
    private void showTreeAccessDialog() {

        alertDialog = new AlertDialog.Builder(this)
                .setMessage(getResources().getString(Strings.treeAccessMessage))
                .setPositiveButton(Strings.treeAccessAction, (dialog, which) -> openDocumentTree())
                .setNegativeButton(Strings.cancelAction, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> {
                    storeResult(RESULT_CANCELED, getIntent());
                    finish();
                })
                .create();
        if (!isFinishing()) alertDialog.show();
    }

    private void openDocumentTree() {
        try {
            // If no app can handle the tree picker, the activity finishes as cancelled instead of
            // crashing.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), SHOW_TREE_ACCESS);
        } catch (ActivityNotFoundException activityNotFoundException) {
            storeResult(RESULT_CANCELED, getIntent());
            finish();
        }
    }

    private void storeResult(int result, Intent data) {
        resultCode = result;
        setResult(result, data);
    }

    // Checks write access to the tree by creating, writing and deleting a temporary file in it.
    private static boolean isTreeWritable(Context context, String path) {
        // An empty path or a string that cannot be parsed counts as not writable.
        if (TextUtils.isEmpty(path)) return false;
        Uri treeUri = null;
        try {
            treeUri = Uri.parse(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (treeUri == null) return false;
        DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
        try {
            // Probes TMPFILE0, TMPFILE1 and so on until a name is free, so no existing file is
            // overwritten; for example, with TMPFILE0 present it writes TMPFILE1.
            int i = 0;
            while (true) {
                String testName = "TMPFILE" + i;
                if (document.findFile(testName) == null) {
                    DocumentFile testFile = document.createFile("text/plain", testName);
                    // If createFile returns null, the tree cannot be written.
                    if (testFile == null) return false;
                    OutputStream out = context.getContentResolver().openOutputStream(testFile.getUri());
                    if (out != null) {
                        out.write("...".getBytes());
                        out.close();
                    }
                    // The answer rests on creating and writing the probe; the result of deleting
                    // it does not change it.
                    testFile.delete();
                    return true;
                }
                i++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean deleteLocalFile(Context context, String path) {
        // An empty or missing path counts as deleted, so files that are already gone are not
        // reported as failures.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) return true;
        return FileHelper.deleteFile(context, new File(path));
    }

    private static String getSavedTreeUri(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Holds the tree Uri stored by onActivityResult under the same key, or null if none was
        // ever granted.
        return prefs.getString("delete_file_tree_uri", null);
    }

    private boolean isTaskRunning() {
        // A task that is pending or has finished reads as not running.
        return deleteTask != null && deleteTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    private boolean hasTreeWritePermission(Uri uri) {
        // Without document-tree support, no grant is needed.
        if (!Platform.DOCUMENT_TREE_SUPPORTED) {
            return true;
        }

        String path = FileHelper.getPath(this, uri);
        // Paths under primary external storage need no tree grant.
        if (!TextUtils.isEmpty(path) && path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
            return true;
        }
        String prefTreeUri = getSavedTreeUri(this);
        if (TextUtils.isEmpty(prefTreeUri)) {
            return false;
        }
        List<UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
        if (uriPermissions.isEmpty()) {
            return false;
        }
        // A grant counts only if its Uri string equals the saved one exactly, it has write
        // permission, and a probe write succeeds.
        for (UriPermission permission : uriPermissions) {
            if (permission != null && permission.getUri() != null) {
                if (permission.getUri().toString().equals(prefTreeUri)
                        && permission.isWritePermission() && isTreeWritable(this, prefTreeUri)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK means the system removed the media files, and the task then handles the rest.
        // Any other result finishes with the RESULT_CANCELED stored in onCreate.
        if (requestCode == SHOW_DELETE_REQUEST) {
            if (resultCode == RESULT_OK) {
                (deleteTask = new DeleteFilesTask()).execute(new Void[0]);
            } else {
                finish();
            }
        } else if (requestCode == SHOW_TREE_ACCESS) {
            if (resultCode == RESULT_OK && data.getData() != null) {
                Uri treeUri = data.getData();
                // Only a volume root that is not primary storage is accepted, such as a path
                // ending in ":". Any other pick shows the access dialog again.
                if (treeUri.getPath().endsWith(":") && !treeUri.getPath().contains("primary")) {
                    try {
                        getContentResolver().takePersistableUriPermission(treeUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        // commit writes synchronously, so a later hasTreeWritePermission call sees
                        // the new Uri.
                        prefs.edit().putString("delete_file_tree_uri", treeUri.toString()).commit();
                    } catch (SecurityException e) {
                        // If the grant cannot be persisted, nothing is saved and the access
                        // dialog is shown again.
                        if (!isFinishing()) alertDialog.show();
                        return;
                    }
                    // The grant alone is not enough: the task starts only after a probe write into
                    // the picked tree succeeds.
                    if (isTreeWritable(this, treeUri.toString())) {
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        (deleteTask = new DeleteFilesTask()).execute(new Void[0]);
                        return;
                    }
                }
            }
            // Its button dismissed the access dialog, so it comes back: the user picks another
            // folder or cancels, which finishes.
            if (alertDialog != null && !isFinishing()) alertDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status bar and background are transparent so that only the dialogs are visible over the
        // previous screen.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        paths = getIntent().getStringArrayExtra("paths");

        // The default result is RESULT_CANCELED, so any finish that does not set a result reports
        // a cancellation.
        storeResult(RESULT_CANCELED, getIntent());

        // An empty or absent path list counts as success with nothing to do.
        if (paths == null || paths.length == 0) {
            storeResult(RESULT_OK, getIntent());
            finish();
            return;
        }

        showDeleteConfirmation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs are dismissed and a running task is cancelled so that none of them outlives the
        // activity.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (isTaskRunning()) {
            deleteTask.cancel(true);
            deleteTask = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A raw AsyncTask; doInBackground and onPostExecute cast and forward to the typed methods
     * below.
     */
    private class DeleteFilesTask extends AsyncTask {

        /**
         * These are indexes into the counts array, not counters: counts[0] holds successes and
         * counts[1] failures.
         */
        private final int successCount = 0;
        private final int failureCount = 1;

        protected Integer[] deleteInBackground(Void... voids) {
            Integer[] counts = new Integer[]{0, 0};
            if (isCancelled()) {
                return counts;
            }
            for (String path : paths) {
                if (isCancelled()) {
                    break;
                }
                // For the paths {existing and deletable, missing, ""} the counts come out as {2,
                // 0}. The missing path counts as a success and the empty one is not counted.
                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    if (deleteLocalFile(DeleteFileActivity.this, path)) {
                        counts[successCount]++;
                    } else {
                        counts[failureCount]++;
                    }
                } else if (!TextUtils.isEmpty(path)) {
                    counts[successCount]++;
                }
            }
            return counts;
        }

        protected void showResult(Integer[] counts) {
            super.onPostExecute(counts);
            // A cancelled task leaves the result and the activity untouched.
            if (isCancelled()) {
                return;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The toast and RESULT_OK are given when at least one path was deleted, even if others
            // failed; a single path therefore follows its own count.
            if (counts[successCount] > 0) {
                Toast.makeText(getApplicationContext(), Strings.deletedMessage, Toast.LENGTH_SHORT).show();
                // The result intent is the launching intent with EXTRA_PATHS added.
                storeResult(RESULT_OK, getIntent().putExtra(EXTRA_PATHS, paths));
            } else {
                storeResult(RESULT_CANCELED, getIntent().putExtra(EXTRA_PATHS, paths));
            }
            finish();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return deleteInBackground((Void[]) objects);
        }

        protected void onPostExecute(Object result) {
            showResult((Integer[]) result);
        }

        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            progressDialog = new ProgressDialog(DeleteFileActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(Strings.deletingMessage));
            progressDialog.setCancelable(false);
            progressDialog.setTitle(null);
            // The spinner is not shown on an activity that is finishing or destroyed, though the
            // deletion still runs.
            if (!isFinishing() && !isDestroyed()) {
                progressDialog.show();
            }
        }
    }

    public void deleteSelectedFiles() {
        if (paths == null || paths.length == 0) {
            storeResult(RESULT_OK, getIntent());
            finish();
            return;
        }

        if (Platform.DELETE_REQUEST_SUPPORTED) {
            final List<Uri> uris = new ArrayList<>();
            // This local list hides the field. DeleteFilesTask still walks the full field array,
            // so these lists only decide which route is taken. A file that has neither direct
            // access nor a media Uri lands in neither list.
            final List<String> paths = new ArrayList<>();
            for (String path : this.paths) {
                final File file = new File(path);
                if (FileHelper.canDeleteDirectly(file)) {
                    paths.add(path);
                } else {
                    final Uri uri = FileHelper.getMediaUri(this, file);
                    if (uri != null) {
                        uris.add(uri);
                    }
                }
            }
            // With nothing deletable, the activity finishes with the stored RESULT_CANCELED.
            if (uris.isEmpty() && paths.isEmpty()) {
                finish();
                return;
            }
            // When every file can be deleted directly, no system request is needed.
            if (uris.isEmpty()) {
                (deleteTask = new DeleteFilesTask()).execute(new Void[0]);
                return;
            }
            try {
                // The system shows its own confirmation for the media Uris. An
                // IllegalArgumentException from building the request, or a failure to send it,
                // finishes with RESULT_CANCELED.
                final PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), uris);
                try {
                    startIntentSenderForResult(pendingIntent.getIntentSender(), SHOW_DELETE_REQUEST,
                            null, 0, 0, 0);
                } catch (final IntentSender.SendIntentException e) {
                    finish();
                }
            } catch (final IllegalArgumentException e) {
                finish();
            }
            return;
        }

        // On older platforms, the first existing file that needs tree access without a writable
        // grant opens the access dialog and stops here. The task then starts from onActivityResult
        // after a folder is granted.
        for (String path : paths) {
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.exists()) {
                    if (FileHelper.needsTreeAccess(this, file)) {
                        if (!FileHelper.canDeleteDirectly(file)) {
                            if (!hasTreeWritePermission(Uri.fromFile(new File(path)))) {
                                showTreeAccessDialog();
                                return;
                            }
                        }
                    }
                }
            }
        }

        (deleteTask = new DeleteFilesTask()).execute(new Void[0]);
    }
}
