/*
 * Wraps an AdMob interstitial for InterstitialHelperBase. loadInterstitial builds a new ad with
 * the stored unit id and starts an asynchronous load, isReady reports when it has loaded, and
 * showInterstitial pauses audio through AudioService before showing it. The base class's static
 * fields ctx, audioServiceExists, shouldRestoreAudio and pendingAudioItem carry state from
 * showInterstitial to the close listener, which resumes audio and clears them. After a close,
 * failure or release the ad is null, so loadInterstitial must run again before the next show.
 */
package com.solrivio.nabimp3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * Null until loadInterstitial runs; the listener sets it back to null on close or load
     * failure, and so does release.
     */
    InterstitialAd interstitialAd;
    private String adUnitId;

    public AdMobInterstitial(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Each request registers a fixed set of test device ids, one directly and the rest through
     * addTestDevices.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        addTestDevices(adRequestBuilder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"));
        // Extra comma-separated test device list; empty in this build.
        if (!"".isEmpty()) {
            addTestDevices(adRequestBuilder, !"".isEmpty() ? Arrays.asList("".split("\\s*,\\s*")) : new ArrayList());
        }
        return adRequestBuilder.build();
    }

    /**
     * A null builder or an empty list leaves the builder untouched, and the same builder is
     * returned. A non-null builder with a null list throws on isEmpty.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDeviceIds) {
        if (!(builder == null || testDeviceIds.isEmpty())) {
            for (int i = 0; i < testDeviceIds.size(); i++) {
                builder.addTestDevice(testDeviceIds.get(i));
            }
        }
        return builder;
    }

    @Override
    protected final int getAdType() {
        return AdTypes.ADMOB;
    }

    @Override
    protected final boolean loadInterstitial(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Every call replaces any earlier ad object, using the application context rather than the
        // activity.
        this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
        this.interstitialAd.setAdUnitId(this.adUnitId);
        if (this.interstitialAd == null) {
            return false;
        }
        if (!this.interstitialAd.isLoaded()) {
            final AdRequest buildAdRequest = buildAdRequest();
            this.interstitialAd.setAdListener(new AdListener() {
                @Override
                public final void onAdClosed() {
                    // Dropping the ad makes isReady false until the next load.
                    AdMobInterstitial.this.interstitialAd = null;
                    Context c = InterstitialHelperBase.ctx;
                    // Audio is handled only if showInterstitial found the service running and the
                    // context is still held.
                    if (c != null && InterstitialHelperBase.audioServiceExists) {
                        InterstitialHelperBase.endInterstitial(c);
                        // An item queued while the ad was up is sent with the play-if-paused
                        // action and then cleared. Otherwise shouldRestoreAudio is reset.
                        if (InterstitialHelperBase.pendingAudioItem != null) {
                            Intent intent = new Intent("com.restubunda.zikir.munajat.dan.doa.audio.action.PLAY_IF_PAUSED", null, c, AudioService.class);
                            intent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.AUDIO_ITEM", InterstitialHelperBase.pendingAudioItem);
                            c.startService(intent);
                            InterstitialHelperBase.pendingAudioItem = null;
                        } else {
                            InterstitialHelperBase.shouldRestoreAudio = false;
                        }
                    }
                    // Cleared in every case so the shown activity is not kept.
                    InterstitialHelperBase.ctx = null;
                    AdMobInterstitial.this.onInterstitialClosed();
                }

                @Override
                public final void onAdFailedToLoad(int errorCode) {
                    // On failure the ad is discarded and the base class is told, so a later load
                    // starts fresh.
                    AdMobInterstitial.this.verifyAdUnitId();
                    AdMobInterstitial.this.interstitialAd = null;
                    AdMobInterstitial.this.onInterstitialFailed();
                }

                @Override
                public final void onAdLoaded() {
                    AdMobInterstitial.this.verifyAdUnitId();
                }
            });
            this.interstitialAd.loadAd(buildAdRequest);
        }
        // True means a load was started, not that it succeeded; the listener reports the outcome.
        return true;
    }

    @Override
    protected final boolean isReady() {
        return this.interstitialAd != null && this.interstitialAd.isLoaded();
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        // Nothing in the shared state changes unless an ad has actually loaded.
        if (this.interstitialAd == null || !this.interstitialAd.isLoaded()) {
            return false;
        }
        verifyAdUnitId();
        // Shared state is set before show so the close listener can read it.
        InterstitialHelperBase.ctx = activity;
        InterstitialHelperBase.beginInterstitial(activity);
        InterstitialHelperBase.shouldRestoreAudio = true;
        // startService returns null when no matching service is found, which is recorded as false.
        InterstitialHelperBase.audioServiceExists = activity.startService(new Intent("com.restubunda.zikir.munajat.dan.doa.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
        // Without the service, the state set above is undone at once, since no close-time resume
        // is needed.
        if (!InterstitialHelperBase.audioServiceExists) {
            InterstitialHelperBase.ctx = null;
            InterstitialHelperBase.shouldRestoreAudio = false;
            InterstitialHelperBase.endInterstitial(activity);
        }
        this.interstitialAd.show();
        return true;
    }

    // Compares against the unresolved pool id placeholder; the result is not used.
    final void verifyAdUnitId() {
        "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(this.adUnitId);
    }

    @Override
    protected final void release(Activity act) {
        // The base class is released first, then the ad is dropped.
        super.release(act);
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }
}
