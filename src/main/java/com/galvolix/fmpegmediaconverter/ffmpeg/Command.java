/*
 * Builds an ffmpeg argument list one token at a time and wraps it in a holder that can be
 * parcelled and cloned. The Builder appends option/value pairs, lone options and bare values to
 * one list, in the order they are called. startCommand's tokens lead only if it is called first,
 * and finishCommand's output path ends the list only if it is called last. Parcelling writes and
 * reads the list as a string list, so the token order survives the round trip.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Command implements Parcelable, Cloneable {


    public static final Creator<Command> CREATOR = new Creator<Command>() {
        @Override
        public Command createFromParcel(final Parcel in) {
            return new Command(in);
        }

        @Override
        public Command[] newArray(final int size) {
            return new Command[size];
        }
    };

    private List<String> mCommand;

    /**
     * Keeps the given list without copying it; build passes the builder's own list, so later
     * builder calls also change an already built Command.
     */
    private Command(final List<String> command) {
        this.mCommand = command;
    }

    protected Command(final Parcel in) {
        this.mCommand = in.createStringArrayList();
    }

    /**
     * Returns the live list, so callers that change it change this Command.
     */
    public List<String> getCommand() {
        return this.mCommand;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeStringList(this.mCommand);
    }

    @Override
    public Command clone() {
        // Copies the list into a new ArrayList; the strings themselves are immutable, so the
        // clone's tokens can change without touching the original.
        return new Command(new ArrayList<>(this.mCommand));
    }

    public static class Builder {
        private static final String OPTION_PREFIX = "-";
        private static final String SEPARATOR = " ";
        private List<String> command = new ArrayList<>();

        /**
         * A null or empty map adds nothing; each entry goes through addCommand, so keys get the
         * dash prefix, and pair order follows the map's iteration order.
         */
        public Builder addAll(final Map<String, String> params) {
            if (params == null || params.isEmpty()) {
                return this;
            }
            for (final Map.Entry<String, String> param : params.entrySet()) {
                this.addCommand(param.getKey(), param.getValue());
            }
            return this;
        }

        /**
         * A null key drops the whole pair, while a null value is still appended as a null token
         * after the key. Example: ("threads", " 4 ") gives "-threads", "4". The prefix check runs
         * before trimming, so " y" becomes "- y".
         */
        public Builder addCommand(String key, String value) {
            if (key != null) {
                if (!key.startsWith(OPTION_PREFIX)) {
                    key = OPTION_PREFIX + key;
                }
                command.add(key.trim());
                command.add((value == null) ? null : value.trim());
            }
            return this;
        }

        public Builder addOption(String key) {
            if (key != null) {
                if (!key.startsWith(OPTION_PREFIX)) {
                    key = OPTION_PREFIX + key;
                }
                command.add(key.trim());
            }
            return this;
        }

        /**
         * A null value is skipped, so no empty token is added.
         */
        public Builder addValue(String value) {
            if (value != null) {
                command.add(value.trim());
            }
            return this;
        }

        /**
         * Adds three "-metadata" pairs. String concatenation turns a null argument into the
         * literal text "null", for example "title=null".
         */
        public Builder addMetaData(String title, String artist, String albumName) {
            addCommand("-metadata", "title=" + title);
            addCommand("-metadata", "artist=" + artist);
            addCommand("-metadata", "album=" + albumName);
            return this;
        }


        public Command build() {
            return new Command(command);
        }

        public Builder startCommand() {
            // The thread count comes from the cores the runtime reports; with 8 cores this appends
            // "-threads", "8".
            int cpuNum = Runtime.getRuntime().availableProcessors();
            addOption("-y");
            addCommand("-threads", cpuNum+"");
            return this;
        }


        public Builder finishCommand(String outFile,
                                     boolean isSupportExperiment) {
            // The strict flag is appended before the output path, so it still precedes the final
            // token.
            if (isSupportExperiment) {
                addCommand("-strict", "experimental");
            }
            addValue(outFile);
            return this;
        }
    }
}
