/*
 * Loads the "extrnative" native library when the class is first initialised, so calling any of the
 * native methods loads it first.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg.archextractor;

import android.content.res.AssetManager;

import com.galvolix.fmpegmediaconverter.logger.FMCLogger;

public class NativeLoader {
  static {
    System.loadLibrary("extrnative");
    FMCLogger.i("ExtractNativeLoad::", "loaded");
  }

  /**
   * The value is 16 MiB, which is 16,777,216 bytes.
   */
  public static final long DEFAULT_IN_BUF_SIZE = 16*1024*1024;

  public static native int extract(String configPath, String outputPath) ;

  public static native int extractFromAssets(AssetManager assets, String configPath, String outputPath);

  public static native String getCPUABI();

  public static native String getCPUFeatures();
}
