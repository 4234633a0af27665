/*
 * Only holds the BubbleTextGetter interface; it cannot be instantiated and has no scrolling code.
 */
package com.galvolix.mediapicker.view.widget;

/**
 * Holds the contract between a fast scroller and the adapter it scrolls.
 */
public class RecyclerViewFastScroller {

    private RecyclerViewFastScroller() {
    }

    /**
     * Gives the text to show beside the scroller handle for an adapter position.
     */
    public interface BubbleTextGetter {
        String getTextToShowInBubble(int pos);
    }
}
