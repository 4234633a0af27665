/*
 * Stand-in for the video player library (com.galvolix.videoplayer), which no registry serves:
 * hands the file to the system's viewer for its MIME type. The title is not shown by that viewer.
 */
package com.galvolix.videoplayer.player;

import android.content.Context;

import com.galvolix.fmpegmediaconverter.util.Utils;

public class VideoPlayer {

    private VideoPlayer() {}

    public static void play(Context context, String path, String title) {
        context.startActivity(Utils.getPlayIntent(context, path));
    }
}
