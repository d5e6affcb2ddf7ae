// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK): with no ad network, the request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        /**
         * The device id is ignored, unlike the SDK, which records it so test ads are served on
         * that device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
