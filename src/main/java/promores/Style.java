/*
 * Holds the style id that the promo dialog is themed with.
 */
package promores;

import com.galvolix.appspromoad.R;

/**
 * Style ids of the promo ad dialog.
 */
public final class Style {

    public static final int promoDialog = R.style.PromoAdDialog;

    private Style() {
    }
}
