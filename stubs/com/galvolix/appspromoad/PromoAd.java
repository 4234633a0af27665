/*
 * Stand-in for the promo-ad service (com.galvolix.appspromoad), which is not rebuilt here.
 */
package com.galvolix.appspromoad;

/**
 * Stand-in for a promo ad as the promo-ad service hands it out (not rebuilt here): type 1 is a
 * YouTube video ad, any other type an image ad ({@link ImagePromoAd}). The texts are held in one
 * language, whatever language is asked for.
 */
public class PromoAd {

    private final int type;
    private final String title;
    private final String buttonText;
    private final String mediaUrl;
    private final String link;

    public PromoAd(int type, String title, String buttonText, String mediaUrl, String link) {
        this.type = type;
        this.title = title;
        this.buttonText = buttonText;
        this.mediaUrl = mediaUrl;
        this.link = link;
    }

    public int getType() {
        return type;
    }

    public String getTitle(String language) {
        return title;
    }

    public String getButtonText(String language) {
        return buttonText;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getLink() {
        return link;
    }
}
