package com.galvolix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part under Robolectric, as Android would do it for an installed APK: puts the ffmpeg
 * binary where the APK carries it, and starts the activities that the app asks for.
 */
public final class Host {

    private Host() {}

    /**
     * An installed APK carries ffmpeg as lib/libffmpeg.so; here that file is a shell wrapper that
     * execs Debian's ffmpeg. The app's own code then finds, checks and runs it.
     */
    public static File installFfmpeg(Context context) throws IOException {
        File lib = new File(context.getApplicationInfo().dataDir, "lib");
        // Creates dataDir/lib if it is absent; an existing folder is left as it is.
        lib.mkdirs();
        File binary = new File(lib, "libffmpeg.so");
        // FileWriter replaces any earlier file, so a second call in the same test just rewrites
        // the same two-line script.
        try (FileWriter writer = new FileWriter(binary)) {
            writer.write("#!/bin/sh\nexec ffmpeg \"$@\"\n");
        }
        // Passing false for ownerOnly makes the script executable for every user, not only its
        // owner.
        binary.setExecutable(true, false);
        return binary;
    }

    /**
     * Grants the asked permissions that the manifest requests on the running SDK, as the system
     * does when the user allows them; one the package doesn't request stays refused.
     */
    public static void grantRequested(Context context, String... asked) throws PackageManager.NameNotFoundException {
        String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        // requestedPermissions is null when the manifest requests nothing; then no asked
        // permission is granted.
        List<String> inManifest = requested == null ? new ArrayList<>() : Arrays.asList(requested);
        for (String permission : asked) {
            if (inManifest.contains(permission)) {
                // Only permissions found in the manifest are granted; any other asked permission
                // keeps its refused default.
                shadowOf((Application) context.getApplicationContext()).grantPermissions(permission);
            }
        }
    }

    /** Lets the main looper run its due tasks and those posted within the given time. */
    public static void idle(long millis) {
        // idleFor advances the clock by millis and runs tasks due within it. The idle that follows
        // then runs whatever became runnable without further delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates, starts and resumes the activity that the intent names, as the system would. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component. The class is loaded by reflection, and
        // asSubclass throws ClassCastException if it is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        // setup takes the new activity through create, start, postCreate, resume and visible, so
        // its views are attached when this returns.
        return controller.setup().get();
    }

    /**
     * Starts the intent's activity, then destroys it and builds it again from its saved state, as
     * a rotation does; returns the new one.
     */
    public static <T extends Activity> T startAndRecreate(Class<T> cls, Intent intent) {
        ActivityController<T> first = Robolectric.buildActivity(cls, intent).setup();
        Bundle state = new Bundle();
        // The state is saved before pause, stop and destroy, so the bundle holds what the first
        // instance wrote; the second instance is set up from it, and the first is dropped.
        first.saveInstanceState(state).pause().stop().destroy();
        return Robolectric.buildActivity(cls, intent).setup(state).get();
    }

    /**
     * Follows the activities that each started activity starts in turn, letting the looper run
     * between them, and returns the last one that is still on screen.
     */
    public static Activity follow(Activity current, long idleMillis) throws ClassNotFoundException {
        // Lets the starting activity run its posted work, such as a delayed start, before its
        // started intents are read.
        idle(idleMillis);
        Intent next;
        // getNextStartedActivity removes the intent it returns. Only the first intent each
        // activity started is followed, and the loop then moves on to the activity that intent
        // created.
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            // An implicit intent takes the first activity the package manager resolves for it;
            // with no match, the chain stops at the current activity.
            if (next.getComponent() == null) {
                List<ResolveInfo> found = current.getPackageManager().queryIntentActivities(next, 0);
                if (found.isEmpty()) {
                    break;
                }
                next.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
            }
            current = start(next);
            idle(idleMillis);
        }
        return current;
    }

    /** The texts of the views that are shown, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An INVISIBLE or GONE view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out, so list positions count only views that show text.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        // Depth-first: a parent's own text comes before its children's, and children are visited
        // in index order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
