/*
 * Runs on its own thread and reads a stream line by line until it ends. Each line is appended to
 * an optional list and then passed to an optional listener. An IOException ends the loop quietly,
 * and the reader is closed afterwards in either case.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

class StreamGobbler extends Thread {

    private String shell = null;
    private BufferedReader reader = null;
    private List<String> writer = null;
    private OnLineListener listener = null;

    public interface OnLineListener {
        public void onLine(String line);
    }

    public StreamGobbler(String shell, InputStream is) {
        this.shell = shell;
        reader = new BufferedReader(new InputStreamReader(is));
        // A subclass that implements OnLineListener becomes its own listener.
        if (this instanceof OnLineListener) {
            this.listener = (OnLineListener) this;
        }
    }

    public StreamGobbler(String shell, InputStream is, OnLineListener listener) {
        this.shell = shell;
        reader = new BufferedReader(new InputStreamReader(is));
        this.listener = listener;
        // A listener passed in takes precedence; only a null one falls back to the subclass
        // itself.
        if (this.listener == null && this instanceof OnLineListener) {
            this.listener = (OnLineListener) this;
        }
    }

    /**
     * This constructor sets no listener, but setListener can add one.
     */
    public StreamGobbler(String shell, InputStream is, List<String> writer) {
        this.shell = shell;
        reader = new BufferedReader(new InputStreamReader(is));
        this.writer = writer;
    }

    public void setListener(OnLineListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        String line = null;
        try {
            // readLine returns null at end of stream, which ends the loop.
            while ((line = reader.readLine()) != null) {
                if (writer != null) {
                    writer.add(line);
                }
                if (this.listener != null) {
                    this.listener.onLine(line);
                }
            }
        } catch (IOException e) {
        }
        try {
            reader.close();
        } catch (IOException e) {
        }
    }
}
