// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK): the callbacks AdMobInterstitial overrides.
package com.google.android.gms.ads;

/**
 * Only three callbacks are declared here, while the SDK class also has others such as onAdOpened
 * and onAdLeftApplication.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
