/*
 * Closes the soft keyboard for an activity through the window token of its focused view. It does
 * nothing when there is no activity, no focused view or no input service.
 */
package com.galvolix.mediapicker.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helper.
 */
public class SofInputUtil {

    private SofInputUtil() {
    }

    /**
     * Hides the keyboard from the activity's focused view, if any.
     */
    public static void hideInputMethod(Activity activity) {
        if (activity == null) {
            return;
        }
        // Without a focused view there is no window token to pass, so nothing is hidden even if a
        // keyboard is showing.
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
