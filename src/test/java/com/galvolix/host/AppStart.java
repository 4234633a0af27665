/*
 * Drives the app from its launcher intent through every activity it goes on to start, then reports
 * where it landed as console text and as an image. ffmpeg is installed first so that startup code
 * looking for the binary finds it. Host.follow gives each screen 6000 ms of looper time before
 * looking for the next started activity.
 */
package com.galvolix.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would: the launcher activity from the manifest (the Application
 * class runs first), then whatever it starts, and prints the screen it reaches and writes a PNG
 * of it. Host's part only. Run by the README's start command
 * (mvn test -Dtest=AppStart); the test suite's own includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Host.installFfmpeg(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK matches a launch from outside any activity, as a launcher does.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity screen = Host.follow(Host.start(launch), 6000);

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Host.visibleTexts(root)) {
            System.out.println("  " + text);
        }
        // The system property start.png overrides the output path; without it the image goes under
        // target.
        File png = new File(System.getProperty("start.png", "target/start-screen.png"));
        // A decor view that was never laid out reports 0, and createBitmap rejects a zero
        // dimension, so 480x800 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills white first so that transparent areas of the view come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }
}
