/*
 * Robolectric tests that open the real audio screen against an AudioService bound through
 * ServiceHost and wait for its track list to fill. They then drive an AdMobInterstitial through
 * loaded, closed and failed reports using testReport. They check that showing the ad pauses the
 * current track and keeps it in InterstitialHelperBase.pendingAudioItem, and that closing resumes
 * that same track and clears the shared static fields. They also check that a close with nothing
 * playing restores nothing and that a failed load shows nothing.
 */
package com.solrivio.nabimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The banner of the audio screen and the interstitial's pause and resume of playback. */
@RunWith(RobolectricTestRunner.class)
public class AdInterstitialTest {
    private Application app;
    private ServiceHost host;
    private AudioService audio;
    private Audio188944 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track plays for a minute in the shadowed MediaPlayer
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost(app);
        // Binding through the host lets the tests read the playback state straight from the
        // service.
        audio = host.bindable(AudioService.class);
        activity = Robolectric.buildActivity(Audio188944.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // onItemSelected picks a track by position, so the tests need a filled list first; 20000
        // bounds the wait.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
    }

    @Test
    public void screenStartsWithEmptyBanner() {
        LinearLayout adLayout = activity.findViewById(R.id.contentAdLayout);
        // Opening the screen adds no banner view.
        assertEquals(0, adLayout.getChildCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void interstitialPausesPlaybackAndResumesSameTrackOnClose() {
        // Position 1 selects the second track in the list.
        activity.onItemSelected(1);
        host.runUntil(() -> audio.getState() == AudioService.State.Playing, 10000);
        AudioItem track = audio.getCurrentItem();

        AdMobInterstitial interstitial = new AdMobInterstitial("unit");
        assertTrue(interstitial.loadInterstitial(activity));
        InterstitialAd ad = interstitial.interstitialAd;
        // Before the LOADED report the ad is not ready, so loading alone does not make it
        // showable.
        assertFalse(interstitial.isReady());
        ad.testReport(InterstitialAd.LOADED);
        assertTrue(interstitial.showInterstitial(activity));
        // Showing the ad pauses playback and remembers the track that was playing.
        host.runUntil(audio::isPaused, 10000);
        assertEquals(track, InterstitialHelperBase.pendingAudioItem);

        ad.testReport(InterstitialAd.CLOSED);
        host.runUntil(() -> audio.getState() == AudioService.State.Playing, 10000);
        assertEquals(track, audio.getCurrentItem());
        // Closing clears the shared static state, so a later interstitial starts fresh.
        assertNull(InterstitialHelperBase.pendingAudioItem);
        assertNull(InterstitialHelperBase.ctx);
        assertFalse(interstitial.isReady());
    }

    @Test
    public void closeWithNothingPlayingResumesNothing() {
        AdMobInterstitial interstitial = new AdMobInterstitial("unit");
        interstitial.loadInterstitial(activity);
        InterstitialAd ad = interstitial.interstitialAd;
        ad.testReport(InterstitialAd.LOADED);
        // A stale item from an earlier interstitial that never closed
        InterstitialHelperBase.pendingAudioItem = new AudioItem("old", "tone_a4.wav", "", AudioItem.Type.ASSET);
        assertTrue(interstitial.showInterstitial(activity));
        // Waits until no service start is queued, so nothing is pending before the close.
        host.runUntil(() -> shadowOf(app).peekNextStartedService() == null, 10000);

        ad.testReport(InterstitialAd.CLOSED);
        // Nothing was playing when the ad showed, so closing starts no service and ignores the
        // stale item.
        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse(InterstitialHelperBase.shouldRestoreAudio);
        assertFalse(audio.isPlaying());
    }

    @Test
    public void failedLoadShowsNothing() {
        AdMobInterstitial interstitial = new AdMobInterstitial("unit");
        interstitial.loadInterstitial(activity);
        // A FAILED report leaves the ad unready; showing then returns false without touching the
        // static state or starting a service.
        interstitial.interstitialAd.testReport(InterstitialAd.FAILED);

        assertFalse(interstitial.isReady());
        assertFalse(interstitial.showInterstitial(activity));
        assertNull(InterstitialHelperBase.ctx);
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
