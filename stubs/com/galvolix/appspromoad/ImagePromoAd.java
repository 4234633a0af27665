/*
 * Stand-in for the promo-ad service (com.galvolix.appspromoad), which is not rebuilt here.
 */
package com.galvolix.appspromoad;

/**
 * Stand-in for the promo-ad service's image ad: a {@link PromoAd} whose media url is an image of
 * the given size in pixels.
 */
public class ImagePromoAd extends PromoAd {

    private final int width;
    private final int height;

    public ImagePromoAd(String title, String buttonText, String imageUrl, String link, int width, int height) {
        super(0, title, buttonText, imageUrl, link);
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
