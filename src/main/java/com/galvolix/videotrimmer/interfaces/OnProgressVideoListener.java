/*
 * Callback receiving a progress time, its maximum and a float scale.
 */
package com.galvolix.videotrimmer.interfaces;

public interface OnProgressVideoListener {

    public void updateProgress(int time, int max, float scale);
}
