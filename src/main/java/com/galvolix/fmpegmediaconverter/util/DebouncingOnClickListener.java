package com.galvolix.fmpegmediaconverter.util;

/**
 * The module's name for the app's double-click guard: clicks are passed to doClick(View), and
 * further clicks are ignored until the bounce interval has passed.
 */
public abstract class DebouncingOnClickListener extends com.galvolix.videotogif.utils.DebouncingOnClickListener {
}
