/*
 * Tests AudioService on its own, without a screen. setUp gives it a four-track asset playlist in
 * which the first file is missing. Each test sends action intents to onStartCommand and then idles
 * or advances the main looper, so the player's prepare and completion callbacks run. Every source
 * reports LENGTH (10000 ms), so passing LENGTH ends a track, which is how the tests see what comes
 * after it.
 */
package com.solrivio.nabimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** AudioService's own rules: what follows a track, failures, the resume point, interstitial resume. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private static final String ACTION = "com.restubunda.zikir.munajat.dan.doa.audio.action.";
    private static final int LENGTH = 10000;
    private Application app;
    private AudioService audio;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.expanderName = "Audio188944/rules";
        // Index 0 names a file that is not there, so it is the track that fails; indexes 1 to 3
        // are the playable tones.
        builder.setTracks(new String[] {"missing.wav", "tone_a4.wav", "tone_c5.wav", "tone_e5.wav"},
                new String[] {"Missing", "A4", "C5", "E5"}, new String[] {"", "", "", ""},
                new String[] {"ASSET", "ASSET", "ASSET", "ASSET"});
        playlist = builder.build();
        audio.setPlaylist(playlist);
    }

    /**
     * TRACK_INDEX picks the track, and -1 is sent with actions that need none. Idling afterwards
     * lets the player's preparation finish before the next step.
     */
    private void send(String action, int index) {
        audio.onStartCommand(new Intent(ACTION + action, null, app, AudioService.class)
                .putExtra("com.restubunda.zikir.munajat.dan.doa.extra.TRACK_INDEX", index), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void pass(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void lastTrackEndsPlaybackWhenRepeatIsOff() {
        send("PLAY", 3);
        pass(LENGTH);
        // At the end of the last track with repeat off, the index stays at 3, the position reads
        // -1, and the playlist records Stopped.
        assertTrue(audio.isStopped());
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals(-1, audio.getPosition());
        assertEquals(AudioService.State.Stopped, playlist.playerState);
    }

    @Test
    public void completedTrackIsFollowedInShuffleOrder() {
        // Removing the missing track leaves three playable ones to shuffle.
        playlist.items.remove(0);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // After shuffle, order.get(1) is the track expected to follow order.get(0).
        List<Integer> order = playlist.shuffleOrder;
        send("PLAY", order.get(0));
        pass(LENGTH);
        assertEquals(playlist.getItem(order.get(1)), audio.getCurrentItem());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void unplayableTrackStopsAndReportsError() {
        send("PLAY", 0);
        assertTrue(audio.isStopped());
        // The ERROR broadcast is expected to be the second one sent.
        Intent error = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("com.restubunda.zikir.munajat.dan.doa.broadcast.ERROR", error.getAction());
        assertEquals("Unable to play Missing",
                error.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.ERROR_MESSAGE"));
    }

    @Test
    public void stoppedTrackResumesAtItsStopPointUnlessAutoResumeIsOff() {
        send("PLAY", 1);
        pass(4000);
        send("STOP", -1);
        send("PLAY", 1);
        // Stopped 4000 ms into track 1, the same track played again starts from that point.
        assertEquals(4000, audio.getPosition());

        // With auto resume off, the same stop and play start at 0.
        audio.setAutoResume(false);
        send("STOP", -1);
        send("PLAY", 1);
        assertEquals(0, audio.getPosition());
    }

    @Test
    public void interstitialResumeNeedsTheTrackThatWasPaused() {
        send("PLAY", 1);
        // Pausing for an interstitial records the paused item in InterstitialHelperBase.
        send("PAUSE_IF_PLAYING", -1);
        assertEquals(playlist.getItem(1), InterstitialHelperBase.pendingAudioItem);

        // PLAY_IF_PAUSED with a different item, the one at index 2, leaves the player paused.
        audio.onStartCommand(new Intent(ACTION + "PLAY_IF_PAUSED", null, app, AudioService.class)
                .putExtra("com.restubunda.zikir.munajat.dan.doa.extra.AUDIO_ITEM", playlist.getItem(2)), 0, 2);
        assertTrue(audio.isPaused());
    }
}
