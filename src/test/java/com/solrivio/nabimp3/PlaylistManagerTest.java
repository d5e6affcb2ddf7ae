/*
 * Drives the playlist manager service through ServiceHost by starting it with action intents, then
 * reads the first broadcast it sends back and the status stored through readStatus. send clears
 * the recorded broadcasts, starts the service and waits in answer for a new broadcast, so each
 * answer belongs to the request just sent. The tests cover the reply to every request, a save
 * followed by a load of the same file, and a saved file that cannot be read as a playlist.
 */
package com.solrivio.nabimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist manager as a service, sent the intents the screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix on every action, extra and broadcast name the manager uses; the tests build each name
     * by appending to it, so a change of prefix must be made here too.
     */
    private static final String P = "com.restubunda.zikir.munajat.dan.doa.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test object for each test method, so each test gets its own host and its
     * own service instances.
     */
    private final ServiceHost host = new ServiceHost(app);

    @Before
    public void setUp() {
        // The current playlist is static on the manager, so it is cleared before each test;
        // otherwise a playlist left by an earlier test would change what EXPAND and SAVE answer.
        Audio188944_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Builds an explicit intent whose action is the prefix, then
     * Audio188944.PlaylistManager.action. and the given name; a null filename leaves the extra
     * out, as for EXPAND and CANCEL. Under Robolectric startService only records the intent, and
     * the service sees it when ServiceHost.runUntil hands it over.
     */
    private void start(String action, String filename) {
        Intent intent = new Intent(P + "Audio188944.PlaylistManager.action." + action, null, app,
                Audio188944_PlaylistManager.class);
        if (filename != null) {
            intent.putExtra(P + "PlaylistManager.extra.FILENAME", filename);
        }
        app.startService(intent);
    }

    /** Sends a request and returns the manager's answer as NAME:STATUS (or NAME:FILENAME). */
    private String send(String action, String filename) {
        // Cleared first so that answer reads the reply to this request and not one left over from
        // an earlier send.
        shadowOf(app).clearBroadcastIntents();
        start(action, filename);
        return answer();
    }

    private String answer() {
        // Takes the first broadcast once one exists and joins the last dot-separated word of its
        // action to the STATUS extra, or to FILENAME when there is no status: an action ending
        // .PLAYLIST_SAVED carrying FILENAME saved.json gives PLAYLIST_SAVED:saved.json.
        host.runUntil(() -> !shadowOf(app).getBroadcastIntents().isEmpty(), 20000);
        Intent answer = shadowOf(app).getBroadcastIntents().get(0);
        String action = answer.getAction();
        String extra = answer.getStringExtra(P + "PlaylistManager.extra.STATUS");
        return action.substring(action.lastIndexOf('.') + 1) + ":" + (extra != null ? extra
                : answer.getStringExtra(P + "PlaylistManager.extra.FILENAME"));
    }

    private PlaylistStatus status() {
        return Audio188944_PlaylistManager.readStatus(app);
    }

    @Test
    public void eachRequestIsAnsweredAndItsStatusStored() throws Exception {
        assertEquals(PlaylistStatus.UNKNOWN, status());
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", send("LOAD", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        // An empty filename is expected to come back as an ERROR broadcast with ERROR_LOADING,
        // while the missing file above gave a PLAYLIST_NOT_LOADED answer.
        assertEquals("ERROR:ERROR_LOADING", send("LOAD", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // setUp cleared the current playlist, so EXPAND has nothing to expand and is expected to
        // answer ERROR_EXPANDING.
        assertEquals("ERROR:ERROR_EXPANDING", send("EXPAND", null));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        Playlist.Builder builder = new Playlist.Builder(app);
        builder.expanderName = "Audio188944/other";
        builder.setTracks(new String[] {"tone_a4.wav"}, new String[] {"A4"}, new String[] {""},
                new String[] {"ASSET"});
        // SAVE writes whichever playlist is current, so one is built and installed first.
        Audio188944_PlaylistManager.setCurrentPlaylist(builder.build());
        assertEquals("PLAYLIST_SAVED:saved.json", send("SAVE", "saved.json"));
        assertEquals(PlaylistStatus.SAVED, status());
        // A non-empty file in the app's files directory shows that the save reached storage, and
        // not only the stored status.
        assertTrue(app.getFileStreamPath("saved.json").length() > 0);

        // A CANCEL comes while a LOAD waits for its file, a pipe nobody writes to yet
        File slow = app.getFileStreamPath("slow.json");
        // mkfifo makes a named pipe, and opening it for reading blocks until a writer opens it,
        // which holds the LOAD in LOADING long enough for a CANCEL. The test needs a system that
        // has the mkfifo command.
        assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
        shadowOf(app).clearBroadcastIntents();
        start("LOAD", "slow.json");
        // Waits for LOADING so that the CANCEL below arrives while the load is under way and not
        // before it has started.
        host.runUntil(() -> status() == PlaylistStatus.LOADING, 20000);
        start("CANCEL", null);
        // A condition that is already true makes runUntil deliver the CANCEL intent and idle the
        // looper once, without waiting.
        host.runUntil(() -> true, 20000);
        // Writing to the pipe unblocks the load, which is then expected to see the cancel and
        // answer CANCELLED_LOADING instead of loading the written content.
        try (FileOutputStream out = new FileOutputStream(slow)) {
            out.write("{}".getBytes("UTF-8"));
        }
        // Broadcasts were cleared before the LOAD started, so the first one heard is the reply to
        // that load.
        assertEquals("ERROR:CANCELLED_LOADING", answer());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void savedCopyLoadsBackWithTracksModesAndPosition() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.expanderName = "Audio188944/playlist_1";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.setTracks(
                new String[] {"tone_a4.wav", "http://localhost/b.mp3", "http://localhost:8000"},
                new String[] {"A4", "B", "Radio"}, new String[] {"asset", "file", "stream"},
                new String[] {"ASSET", "FILE", "STREAM"});
        Playlist saved = builder.build();
        saved.items.get(1).album = "Album";
        // Index 2 is the stream track; the load has to restore this position rather than start
        // again at the first track.
        saved.setCurrentIndex(2);
        Audio188944_PlaylistManager.setCurrentPlaylist(saved);
        send("SAVE", "copy.json");
        // Clearing the current playlist ensures that the playlist checked below comes from the
        // file.
        Audio188944_PlaylistManager.setCurrentPlaylist(null);

        assertEquals("PLAYLIST_LOADED:copy.json", send("LOAD", "copy.json"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio188944_PlaylistManager.getCurrentPlaylist();
        // A different object holding equal items shows that the load rebuilt the playlist rather
        // than keeping the one that was saved.
        assertNotSame(saved, loaded);
        assertEquals(saved.items, loaded.items);
        assertEquals("Album", loaded.items.get(1).album);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The expected folder and name are the two halves of expanderName split at the slash:
        // Audio188944/playlist_1 gives Audio188944 and playlist_1.
        assertEquals(Arrays.asList("Audio188944", "playlist_1"), Arrays.asList(loaded.folder,
                loaded.name));
        assertTrue(loaded.isSame(saved));
    }

    @Test
    public void unreadableCopyIsNotLoadedSoTheScreenExpands() throws Exception {
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            // Valid JSON in which items is a number rather than a list, so the file exists but is
            // expected to fail as a playlist.
            out.write("{\"timestamp\": 1, \"playlist\": {\"items\": 3}}".getBytes("UTF-8"));
        }
        // The failure comes back as PLAYLIST_NOT_LOADED and not as ERROR, the same broadcast a
        // missing file gives.
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", send("LOAD", "bad.json"));
        // After the failed load the manager must report that it is neither loading nor expanding.
        assertFalse(Audio188944_PlaylistManager.isLoadingOrExpanding(app));
    }
}
