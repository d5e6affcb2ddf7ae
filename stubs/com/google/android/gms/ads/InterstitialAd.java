// Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads SDK) with no ad network: it loads, fails or closes only when a test calls its hook testReport(LOADED | FAILED | CLOSED).
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public static final int LOADED = 0;
    public static final int FAILED = 1;
    public static final int CLOSED = 2;

    private AdListener listener;
    private boolean loaded;

    /**
     * The context is ignored, where the SDK keeps it to load and show ads.
     */
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Does nothing, unlike the SDK, which fetches an ad and then calls onAdLoaded or
     * onAdFailedToLoad; here those calls come only from testReport.
     */
    public void loadAd(AdRequest request) {
    }

    /**
     * An ad shows once: it is no longer loaded afterwards.
     */
    public void show() {
        // Only the loaded flag is cleared: no ad is shown and onAdClosed is never called, unlike
        // the SDK, which shows a full-screen ad and reports its closing.
        loaded = false;
    }

    /**
     * Test hook: makes the ad report event (LOADED, FAILED or CLOSED) to its listener.
     */
    public void testReport(int event) {
        if (event == LOADED) {
            loaded = true;
            listener.onAdLoaded();
        } else if (event == FAILED) {
            listener.onAdFailedToLoad(3);
        } else {
            listener.onAdClosed();
        }
    }
}
