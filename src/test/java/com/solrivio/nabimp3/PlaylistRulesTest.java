/*
 * Unit checks of Playlist with no service involved. They cover how moveToNext and moveToPrevious
 * step through tracks under each repeat mode and under a given shuffle order, and when isSame
 * counts two playlists as the same. They also check that PlaylistExpander builds nothing when a
 * listed playlist file is missing or the expansion was cancelled.
 */
package com.solrivio.nabimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Moves through a playlist, what counts as the same list, and a failing expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Three asset tracks A, B and C at indexes 0 to 2, all under Audio188944/playlist_1, with the
     * given repeat mode.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.expanderName = "Audio188944/playlist_1";
        builder.repeatMode = repeat;
        builder.setTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"ASSET", "ASSET", "ASSET"});
        return builder.build();
    }

    @Test
    public void movesFollowRepeatAndShuffleModes() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        // The first automatic move on a new playlist is expected to land on index 0.
        assertTrue(off.moveToNext(Playlist.MoveType.AUTOMATIC));
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // With repeat OFF an automatic move past the last track fails and stays on index 2, but a
        // manual move wraps round to 0, and moveToPrevious from 0 wraps back to 2.
        assertFalse(off.moveToNext(Playlist.MoveType.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.moveToNext(Playlist.MoveType.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertTrue(off.moveToPrevious());
        assertEquals(2, off.getCurrentIndex());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats the current track on automatic moves only; a manual move still goes on
        // from 1 to 2.
        assertTrue(one.moveToNext(Playlist.MoveType.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.moveToNext(Playlist.MoveType.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps round on an automatic move as well: from index 2 to 0.
        assertTrue(all.moveToNext(Playlist.MoveType.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());

        Playlist shuffled = threeTracks(Playlist.RepeatMode.OFF);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle order 2, 0, 1 is the order of play by track index: from track 2 the moves
        // reach 0 and then 1. At 1, the last in this order, an automatic move with repeat OFF
        // fails, and moveToPrevious steps back along the order to 0 rather than by index.
        shuffled.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        shuffled.setCurrentIndex(2);
        assertTrue(shuffled.moveToNext(Playlist.MoveType.AUTOMATIC));
        assertEquals(0, shuffled.getCurrentIndex());
        assertTrue(shuffled.moveToNext(Playlist.MoveType.AUTOMATIC));
        assertEquals(1, shuffled.getCurrentIndex());
        assertFalse(shuffled.moveToNext(Playlist.MoveType.AUTOMATIC));
        assertTrue(shuffled.moveToPrevious());
        assertEquals(0, shuffled.getCurrentIndex());
    }

    @Test
    public void expandedListIsTheScreensListButNotAnotherScreens() {
        Playlist.Builder template = new Playlist.Builder(RuntimeEnvironment.getApplication());
        template.expanderName = "Audio188944/playlist_1";
        template.callingClass = Audio188944.class.getName();
        Playlist screens = template.build();
        // The expander is built from the screen playlist's id and title, and the test expects the
        // result to pass isSame in both directions and to carry the folder Audio188944.
        Playlist expanded = new Playlist.PlaylistExpander(screens.id, screens.title)
                .expand(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""},
                        new String[] {"ASSET"}).build();
        assertTrue(screens.isSame(expanded));
        assertTrue(expanded.isSame(screens));
        assertEquals("Audio188944", expanded.folder);
        // A playlist whose expanderName names another screen is not the same, and isSame with null
        // is false.
        template.expanderName = "Audio200000/playlist_2";
        assertFalse(screens.isSame(template.build()));
        assertFalse(screens.isSame(null));
    }

    @Test
    public void expansionGivesNothingWhenAPlaylistFileIsMissingOrItIsCancelled() {
        String[] files = {"a.wav", "gone.m3u"};
        String[] titles = {"A", "Gone"};
        String[] types = {"ASSET", "PLAYLIST"};
        // gone.m3u is not there, so the PLAYLIST entry cannot be expanded: build gives null and
        // the state is FAILED.
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Audio188944/x", null);
        assertNull(missing.expand(files, titles, titles, types).build());
        assertEquals(Playlist.PlaylistExpander.ExpandState.FAILED, missing.state);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio188944/x", null);
        // Cancelled before expand is called, so the expansion is expected to give no playlist and
        // the expander stays cancelled.
        cancelled.cancel();
        assertNull(cancelled.expand(new String[] {"more_tones.m3u"}, titles, titles,
                new String[] {"PLAYLIST"}).build());
        assertTrue(cancelled.isCancelled());
    }
}
