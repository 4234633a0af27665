/*
 * Gives short names to the promo dialog's view ids, so code can look up its player, image, button,
 * title, open and close views.
 */
package promores;

import com.galvolix.appspromoad.R;

/**
 * View ids in the promo ad dialog's layout.
 */
public final class Id {

    public static final int youtubePlayer = R.id.promo_youtube_player;
    public static final int image = R.id.promo_image;
    public static final int button = R.id.promo_button;
    public static final int title = R.id.promo_title;
    public static final int open = R.id.promo_open;
    public static final int close = R.id.promo_close;

    private Id() {
    }
}
