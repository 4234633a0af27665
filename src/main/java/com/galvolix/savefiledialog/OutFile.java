/*
 * Carries one export result as five public final string fields that the constructor fills once, in
 * argument order. Each value is stored as given, with no checks, so any of them may be null.
 */
package com.galvolix.savefiledialog;

/**
 * What ExportFileDialog hands to its ExportCallBack: the full output path (chosen folder + name +
 * extension), the optional title, artist and album tags, and the file name with its extension.
 */
public class OutFile {

    public final String path;
    public final String title;
    public final String artist;
    public final String album;
    /** File name with extension, e.g. "clip-1700000000000.gif". */
    public final String name;

    public OutFile(String path, String title, String artist, String album, String name) {
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.name = name;
    }
}
