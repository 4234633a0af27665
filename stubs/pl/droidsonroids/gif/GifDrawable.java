/*
 * Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif): the served AAR decodes
 * through its own JNI library, built only for Android (it needs libjnigraphics, libandroid and
 * Bionic), so it cannot load on the JVM. This one takes only GIF files and shows the first frame,
 * decoded by BitmapFactory, and keeps the play state that the caller starts and stops.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class GifDrawable extends BitmapDrawable implements Animatable {

    private boolean mPlaying;

    public GifDrawable(File file) throws IOException {
        super((Resources) null, decodeFirstFrame(file));
    }

    /** Like the library, takes only GIF data: the file must start with the GIF signature. */
    private static Bitmap decodeFirstFrame(File file) throws IOException {
        byte[] signature = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            if (in.read(signature) != 4 || !"GIF8".equals(new String(signature, StandardCharsets.US_ASCII))) {
                throw new IOException("Not a GIF: " + file);
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            throw new IOException("Not a decodable GIF: " + file);
        }
        return bitmap;
    }

    @Override
    public void start() {
        mPlaying = true;
    }

    @Override
    public void stop() {
        mPlaying = false;
    }

    @Override
    public boolean isRunning() {
        return mPlaying;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void recycle() {
        mPlaying = false;
        getBitmap().recycle();
    }
}
