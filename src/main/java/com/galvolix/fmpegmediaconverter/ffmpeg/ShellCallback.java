/*
 * Base class for listeners of one ffmpeg run. Subclasses must handle each output line and the exit
 * value; the process-start hook is optional and empty by default.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg;

/**
 * Receives what FmpegMgr reports while it runs an ffmpeg command: the started process, each line
 * ffmpeg writes (the command line itself comes first), and the exit value at the end.
 */
public abstract class ShellCallback {

    /** Called once the process has started, before any of its output. */
    public void onStartProcess(Process process) {
    }

    public abstract void shellOut(String shellLine);

    public abstract void processComplete(int exitValue);
}
