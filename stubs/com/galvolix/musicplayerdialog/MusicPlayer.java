/*
 * Stand-in for the music player dialog library (com.galvolix.musicplayerdialog), which no registry
 * serves: hands the file to the system's viewer for its MIME type.
 */
package com.galvolix.musicplayerdialog;

import android.content.Context;

import com.galvolix.fmpegmediaconverter.util.Utils;

public class MusicPlayer {

    private MusicPlayer() {}

    public static void play(Context context, String path) {
        context.startActivity(Utils.getPlayIntent(context, path));
    }
}
