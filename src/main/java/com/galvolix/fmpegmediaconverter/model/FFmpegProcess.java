/*
 * Holds one conversion job as a mutable record: its command, output path, total and converted time
 * in milliseconds, title, id and status. The parcel constructor reads the fields in the same order
 * writeToParcel writes them, with status stored as its ordinal or -1 for null. obtain makes a copy
 * that shares the same Command, while clone copies the command's token list.
 */
package com.galvolix.fmpegmediaconverter.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvolix.fmpegmediaconverter.ffmpeg.Command;

public class FFmpegProcess  implements Parcelable, Cloneable {

    //ffmpeg command
    public Command command;
    public String outPath;
    public int totalDurationInMs;
    public int convertedTimeInMs;
    public String processTitle;
    public int id;
    public Status status;

    public enum Status {
        SUCCESS,
        FAIL,
        NO_LEFT_SPACE_ERROR,
        CANCEL,
        RUNNING,
        PENDING
    }

    protected FFmpegProcess(Parcel in) {
        // The read order must match writeToParcel exactly. Command's class loader is passed so
        // readParcelable can rebuild the object that writeParcelable wrote.
        this.command = in.readParcelable(Command.class.getClassLoader());
        this.outPath = in.readString();
        this.totalDurationInMs = in.readInt();
        this.convertedTimeInMs = in.readInt();
        this.processTitle = in.readString();
        this.id = in.readInt();
        int tmpStatus = in.readInt();
        // This maps the ordinal back through the enum's declared order, so reordering Status
        // changes what a stored value means. For example, CANCEL is written as 3 and null is
        // written as -1.
        this.status = tmpStatus == -1 ? null : Status.values()[tmpStatus];
    }

    public static final Creator<FFmpegProcess> CREATOR = new Creator<FFmpegProcess>() {
        @Override
        public FFmpegProcess createFromParcel(Parcel in) {
            return new FFmpegProcess(in);
        }

        @Override
        public FFmpegProcess[] newArray(int size) {
            return new FFmpegProcess[size];
        }
    };

    public FFmpegProcess() {

    }



    /**
     * The factory leaves id and convertedTimeInMs at 0 and status at null.
     */
    public static FFmpegProcess create(Command command, String outPath,int totalDurationInMs,String processTitle) {
        FFmpegProcess param = new FFmpegProcess();
        param.command = command;
        param.outPath = outPath;
        param.totalDurationInMs = totalDurationInMs;
        param.processTitle = processTitle;
        return param;
    }


    /**
     * A null input returns null. The copy holds the same Command reference, so changes to its
     * token list show in both objects.
     */
    public static FFmpegProcess obtain(FFmpegProcess p) {
        if (p == null) {
            return null;
        }
        FFmpegProcess copy;
        copy = new FFmpegProcess();
        //copy params
        copy.status = p.status;
        copy.totalDurationInMs = p.totalDurationInMs;
        copy.convertedTimeInMs = p.convertedTimeInMs;
        copy.id = p.id;
        copy.command = p.command;
        copy.outPath = p.outPath;
        copy.processTitle = p.processTitle;
        return copy;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.command, flags);
        dest.writeString(this.outPath);
        dest.writeInt(this.totalDurationInMs);
        dest.writeInt(this.convertedTimeInMs);
        dest.writeString(this.processTitle);
        dest.writeInt(this.id);
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public FFmpegProcess clone() {
        // convertedTimeInMs is not passed on here, so the clone starts at 0 while its id and
        // status are copied.
        FFmpegProcess newProcess = FFmpegProcess.create(command.clone(), outPath,
                totalDurationInMs, processTitle);
        newProcess.id = id;
        newProcess.status = status;
        return newProcess;
    }

}
