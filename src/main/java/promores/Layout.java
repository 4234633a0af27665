/*
 * Holds the layout id that the promo dialog is inflated from.
 */
package promores;

import com.galvolix.appspromoad.R;

/**
 * Layout ids of the promo ad dialog.
 */
public final class Layout {

    public static final int promoDialog = R.layout.promo_ad_dialog;

    private Layout() {
    }
}
