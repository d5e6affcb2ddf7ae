/*
 * Runs the real Audio188944 activity against the playlist manager and AudioService through
 * ServiceHost, reading what the manager broadcasts and what the RecyclerView shows. start builds
 * the activity and waits for an exact sequence of manager broadcasts; stop tears it down and waits
 * for the save that follows. The cases are a first start that expands and saves, a later start
 * that loads the saved copy, and a copy aged past a day that is expanded again. They also cover
 * the refresh item's progress view and tapping and long-pressing rows.
 */
package com.solrivio.nabimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screen's list as a user meets it: first start, later starts, refresh, tap and long press. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * The six titles expected, in this order, after any start or refresh.
     */
    static final List<String> TITLES = Arrays.asList(
            "Tone A4", "Tone C5", "Tone E5", "Tone G5", "Tone A5", "Tone C6");
    /**
     * The broadcasts of a start with no saved copy: the load finds no file, so the list is
     * expanded and the result saved.
     */
    static final String[] FIRST_START =
            {"PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost(app);

    @Before
    public void setUp() {
        // Cleared because the manager's current playlist is static and would otherwise carry over
        // from another test.
        Audio188944_PlaylistManager.setCurrentPlaylist(null);
        // Makes a bind to AudioService connect to the host's instance, set up before any activity
        // is built.
        host.bindable(AudioService.class);
    }

    /** The manager's broadcasts since the last clear, as NAME or NAME:STATUS. */
    private List<String> heard() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            // Only the manager's broadcasts are kept. A STATUS extra is added after a colon, so a
            // broadcast without one gives the bare name, such as PLAYLIST_EXPANDED.
            if (action.contains(".PlaylistManager.broadcast.")) {
                String status = intent.getStringExtra(
                        "com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.STATUS");
                names.add(action.substring(action.lastIndexOf('.') + 1)
                        + (status != null ? ":" + status : ""));
            }
        }
        return names;
    }

    /** Starts the screen and runs what it starts until the manager has said all of expected. */
    private ActivityController<Audio188944> start(String... expected) {
        // Cleared before setup so the list holds only the broadcasts of this start.
        shadowOf(app).clearBroadcastIntents();
        ActivityController<Audio188944> screen = Robolectric.buildActivity(Audio188944.class).setup();
        // Waits for as many broadcasts as expected, then compares the whole list, so any extra,
        // missing or reordered broadcast heard by then fails the test.
        host.runUntil(() -> heard().size() >= expected.length, 20000);
        assertEquals(Arrays.asList(expected), heard());
        return screen;
    }

    private void stop(ActivityController<Audio188944> screen) {
        shadowOf(app).clearBroadcastIntents();
        // Tearing the screen down is expected to save the playlist, so stop waits for
        // PLAYLIST_SAVED; the next start then finds that copy on storage.
        screen.pause().stop().destroy();
        host.runUntil(() -> heard().contains("PLAYLIST_SAVED"), 20000);
    }

    /** The rows' titles, laid out tall enough for all of them. */
    private static List<String> rows(Audio188944 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView creates child views only for the rows that fit, so the list is measured
        // and laid out 4000 pixels tall by 480 wide, room for all six rows, before its children
        // are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.list_item_title))
                    .getText().toString());
        }
        return titles;
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoadsFreshCopyAndStaleCopyIsExpandedAgain()
            throws Exception {
        ActivityController<Audio188944> screen = start(FIRST_START);
        // Saving is the last step of a first start, so the stored status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio188944_PlaylistManager.readStatus(app));
        assertEquals(TITLES, rows(screen.get()));
        stop(screen);

        // PLAYLIST_LOADED comes only with a FRESH copy
        screen = start("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(TITLES, rows(screen.get()));
        stop(screen);

        // A day and an hour later
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // The saved copy is read and written back through PlaylistFile in the same format, so only
        // its timestamp changes.
        file.read(app, "Audio188944_playlist.json");
        // Moving the timestamp back 25 hours ages the copy past a day; the next start is expected
        // to report STALE and expand again instead of loading it.
        file.timestamp -= 25 * 60 * 60 * 1000L;
        try (DataOutputStream out = new DataOutputStream(
                app.openFileOutput("Audio188944_playlist.json", Context.MODE_PRIVATE))) {
            file.write(out);
        }
        screen = start("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(TITLES, rows(screen.get()));
    }

    @Test
    public void refreshExpandsAgainShowingProgressUntilExpandedOrError() {
        ActivityController<Audio188944> screen = start(FIRST_START);
        Menu menu = ((android.support.v7.widget.Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The item has no action view when idle; one is shown only while a refresh is under way.
        assertNull(refresh.getActionView());

        shadowOf(app).clearBroadcastIntents();
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        // The progress view appears as soon as refresh is chosen, before any broadcast has been
        // handled.
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> heard().contains("PLAYLIST_SAVED"), 20000);
        // Refresh skips the load and goes straight to expanding and saving.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertNull(refresh.getActionView());

        shadowOf(app).clearBroadcastIntents();
        menu.performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        // The manager has lost the playlist it was handed
        Audio188944_PlaylistManager.setCurrentPlaylist(null);
        // With the current playlist gone the manager answers ERROR_EXPANDING, and the progress
        // view must go on an error just as it does on success.
        host.runUntil(() -> !heard().isEmpty(), 20000);
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), heard());
        assertNull(refresh.getActionView());
    }

    @Test
    public void tapPlaysTrackAndLongPressMenuChoiceReachesScreen() {
        ActivityController<Audio188944> screen = start(FIRST_START);
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Laid out first so that the row views exist and can be clicked.
        rows(screen.get());
        // Row 4 is Tone A5.
        list.getChildAt(4).performClick();
        // rows is called inside the condition to lay the list out again on each pass, so a rebound
        // row shows its playing mark; the != null check only puts that call into the expression.
        host.runUntil(() -> rows(screen.get()) != null && list.getChildAt(4)
                .findViewById(R.id.list_item_playing).getVisibility() == View.VISIBLE, 20000);
        // Only the tapped row carries the playing mark; row 2 stays INVISIBLE.
        assertEquals(View.INVISIBLE,
                list.getChildAt(2).findViewById(R.id.list_item_playing).getVisibility());
        // A refresh keeps the playing track marked
        shadowOf(app).clearBroadcastIntents();
        ((android.support.v7.widget.Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.refresh, 0);
        host.runUntil(() -> heard().contains("PLAYLIST_SAVED"), 20000);
        rows(screen.get());
        assertEquals(View.VISIBLE,
                list.getChildAt(4).findViewById(R.id.list_item_playing).getVisibility());

        // Long-pressing row 2, Tone E5, opens the item menu as a dialog whose list holds MenuItem
        // objects, and Share is found by its title rather than by its position.
        assertTrue(list.getChildAt(2).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = menu.getListView();
        int share = -1;
        for (int i = 0; i < choices.getCount(); i++) {
            if ("Share".equals(((MenuItem) choices.getItemAtPosition(i)).getTitle().toString())) {
                share = i;
            }
        }
        shadowOf(menu).clickOnItem(share);
        // Choosing Share starts an ACTION_SEND activity whose text names the long-pressed track.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone E5", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
