/*
 * Shows a GIF file full screen, taking its path from the intent that playGif builds. onCreate
 * checks the path and the file, hides the controls behind a spinner and decodes the GIF on a new
 * thread. loadGIF then posts back to the UI thread to show and start the drawable; if decoding
 * throws, it hands the file to another app with an ACTION_VIEW intent and closes. gifLoaded gates
 * onStart and onStop so playback is paused and resumed only once the drawable is on screen, and
 * onDestroy recycles any drawable that was created. A share button sends the same file through
 * ACTION_SEND, using a Uri built by getUri.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.galvolix.fmpegmediaconverter.R;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Suppose to show GIF
 */
public class GifPlayerActivity extends FMCToolBarActivity {

    /**
     * Intent extra key that holds the absolute path of the GIF; onCreate closes the screen when
     * this extra is missing or empty.
     */
    private static final String ARG_GIF_FILE = "ARG_GIF_FILE";

    /**
     * Starts the player for gifFile, which must be non-null because its path is read here.
     */
    public static void playGif(Context context, File gifFile) {
        final Intent intent = new Intent(context, GifPlayerActivity.class)
                .putExtra(ARG_GIF_FILE, gifFile.getAbsolutePath());
        context.startActivity(intent);
    }

    /**
     * Turns a file into a Uri other apps can open. Before Android N this is a plain file Uri; from
     * N on it is a content Uri from the FileProvider registered under the package name plus
     * ".fileprovider". A null file returns null.
     */
    private static Uri getUri(Context context, File file) {
        if (file != null) {
            Uri uri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(file);
            } else {
                uri = FileProvider.getUriForFile(
                        context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
            }
            return uri;
        }
        return null;
    }

    private GifImageView gifImageView;
    private GifDrawable gifDrawable;
    /**
     * Set true only on the UI thread, once the drawable is attached; onStart and onStop check it
     * so they never touch gifDrawable before decoding finishes.
     */
    private boolean gifLoaded = false;
    private ProgressBar pbLoading;
    /**
     * File being shown; loadGIF reads it on the worker thread, and the share and fallback intents
     * read it on the UI thread.
     */
    private File gifFile;
    private View controls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_player);

        gifImageView = findViewById(R.id.iv_gif);
        pbLoading = findViewById(R.id.pb_loading);
        controls = findViewById(R.id.bottom_controls);

        final String filePath = getIntent().getStringExtra(ARG_GIF_FILE);
        if (TextUtils.isEmpty(filePath)) {
            showToast(getString(R.string.gifp_invalid_gif_file));
            finish();
            return;
        }

        final File file = new File(filePath);
        if (!file.exists()) {
            showToast(getString(R.string.gifp_file_not_exists));
            finish();
            return;
        }

        setTitle(null);

        // Shows the toolbar's up arrow, which onOptionsItemSelected handles by finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        gifFile = new File(filePath);
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareGifFile();
            }
        });
        // Controls stay hidden and the spinner stays visible until the UI-thread step in loadGIF
        // swaps them.
        controls.setVisibility(View.INVISIBLE);
        pbLoading.setVisibility(View.VISIBLE);
        // Decoding runs off the main thread so a large GIF does not block the UI; the result comes
        // back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadGIF();
            }
        }).start();
    }

    @Override
    public boolean onCreateOpMenu(Menu menu) {
        return true;
    }

    /**
     * Runs on the worker thread started in onCreate. Any Throwable from building the drawable,
     * errors as well as exceptions, leads to the external-viewer fallback and closes this screen.
     */
    private void loadGIF() {
        gifLoaded = false;
        try {
            gifDrawable = new GifDrawable(gifFile);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A screen left during the decode was destroyed without this drawable.
                    if (isDestroyed()) {
                        gifDrawable.recycle();
                        return;
                    }
                    // onStart and onStop start or stop playback only after this flag is set.
                    gifLoaded = true;
                    pbLoading.setVisibility(View.INVISIBLE);
                    controls.setVisibility(View.VISIBLE);
                    gifImageView.setVisibility(View.VISIBLE);
                    gifImageView.setImageDrawable(gifDrawable);
                    gifDrawable.start();
                }
            });
        } catch (Throwable th) {
            // Fall back to an external viewer when the GIF cannot be decoded here
            final Intent intent = getGifPlayIntent();
            // If no app can view the file, the failure is ignored and the screen still closes.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
            finish();
        }
    }

    /**
     * Pauses the animation while the screen is not visible; does nothing until the GIF has loaded.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (gifLoaded && gifDrawable.isPlaying()) {
            gifDrawable.stop();
        }
    }

    /**
     * Resumes the animation when the screen returns. On the first start gifLoaded is still false,
     * and loadGIF starts playback itself.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (gifLoaded && !gifDrawable.isPlaying()) {
            gifDrawable.start();
        }
    }

    /**
     * Frees the decoded frames. gifDrawable stays null if decoding failed or had not finished.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gifDrawable != null) {
            gifDrawable.recycle();
        }
    }

    /**
     * The toolbar's up arrow closes the player; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Short toast centred on the screen instead of at the default position.
     */
    private void showToast(String message) {
        final Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void shareGifFile() {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        final Uri uri = getUri(GifPlayerActivity.this, gifFile);
        intent.setType("image/gif");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // From Lollipop the target opens as its own document; older versions use a new task
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(getPackageManager()) == null) {
            intent.setType("image/*");
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            showToast(getString(R.string.gifp_unable_share_gif));
        }
    }

    public Intent getGifPlayIntent() {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        final Uri uri = getUri(GifPlayerActivity.this, gifFile);
        intent.setDataAndType(uri, "image/gif");
        if (intent.resolveActivity(getPackageManager()) == null) {
            intent.setDataAndType(uri, "image/*");
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

}
