/*
 * Subclasses supply loading and showing for one ad type, and the base gives no-op hooks for
 * release, close and failure. The statics are shared by every helper, so only one interstitial's
 * audio state is tracked at a time; beginInterstitial and endInterstitial bracket each showing.
 */
package com.solrivio.nabimp3;

import android.app.Activity;
import android.content.Context;

/**
 * A full-screen ad. The statics carry the audio handling of the interstitial on screen from
 * showInterstitial to the ad's close: the activity that showed it, whether AudioService was
 * reached, and the item that AudioService paused for it (set by its PAUSE_IF_PLAYING, null when
 * nothing played), which the close resumes.
 */
public abstract class InterstitialHelperBase {
    public static Context ctx;
    /**
     * The base class itself never writes these two flags; they keep their values across helpers
     * and activities until reset.
     */
    static boolean audioServiceExists;
    static boolean shouldRestoreAudio;
    static AudioItem pendingAudioItem;

    /**
     * Starts an interstitial's audio handling. The item to resume is recorded afresh by the
     * PAUSE_IF_PLAYING that follows, so one left by an earlier interstitial whose close never came
     * cannot be resumed by this one.
     */
    static void beginInterstitial(Context context) {
        // context is not used here; clearing the item is all that begins an interstitial.
        pendingAudioItem = null;
    }

    /**
     * Ends it. Nothing is cleared here: the close resumes pendingAudioItem after this call, and
     * the callers reset ctx and shouldRestoreAudio themselves.
     */
    static void endInterstitial(Context context) {
    }

    protected abstract int getAdType();

    /**
     * Starts loading an ad. Returns false when no load could start.
     */
    protected abstract boolean loadInterstitial(Activity activity);

    /**
     * True when a loaded ad is waiting to be shown.
     */
    protected abstract boolean isReady();

    /**
     * Shows a loaded ad. Returns false when none has loaded.
     */
    protected abstract boolean showInterstitial(Activity activity);

    /**
     * Drops what the helper holds for the activity; the base holds nothing per activity.
     */
    protected void release(Activity act) {
    }

    /**
     * Called when the ad closed; nothing more to do in the base.
     */
    protected void onInterstitialClosed() {
    }

    /**
     * Called when the ad failed to load; nothing more to do in the base.
     */
    protected void onInterstitialFailed() {
    }
}
