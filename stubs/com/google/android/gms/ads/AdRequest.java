/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service that is not
 * rebuilt here: no ad is ever served, and every load reports failure through the listener given.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /** The code every load reports here: no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    public static class Builder {
        /**
         * The device id is ignored in this stub, while the SDK's builder records it so that device
         * is served test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
