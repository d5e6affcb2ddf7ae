/*
 * Tests Audio188944's track info end to end. Each test saves a playlist file, opens the screen
 * with ServiceHost running its services, and picks the group 6 entry of a row's context menu. It
 * then idles the main looper until the info dialog appears and reads its text views. Stream items
 * are served by a loopback HttpServer, while asset and remote file tags come from Robolectric's
 * shadow MediaMetadataRetriever. Other tests cover recreation during and after a lookup, a failed
 * lookup that is not repeated, and cancelling. tearDown stops the server and resets the shadow
 * DataSource, so no test's static state reaches the next.
 */
package com.solrivio.nabimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info, driven through Audio188944's context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected dialog texts are joined with the platform line separator, so the assertions
     * hold on any OS.
     */
    private static final String NL = System.lineSeparator();
    /**
     * JUnit makes a new instance for each test, so every test gets its own host.
     */
    private final ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
    /**
     * Set either by site() or directly by a test; tearDown stops it only when it is not null.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        if (server != null) server.stop(0);
        // Clears static shadow state such as the file descriptor transform that
        // bundledAssetShowsItsTagsOrJustTheTrack installs.
        DataSource.reset();
    }

    /** Opens the screen on a saved playlist of items; host runs the services it starts. */
    static ActivityController<Audio188944> openScreen(ServiceHost host, AudioItem... items)
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The playlist is written before the activity is built, so the screen reads exactly these
        // items when it starts.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.expanderName = "Audio188944/playlist_663769_574534_188944";
        for (AudioItem item : items) builder.items.add(item);
        try (DataOutputStream out = new DataOutputStream(
                app.openFileOutput("Audio188944_playlist.json", 0))) {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }
        host.bindable(AudioService.class);
        ActivityController<Audio188944> controller = Robolectric.buildActivity(Audio188944.class).setup();
        // Waits for the exact item count, not just a non-empty list; with no items this holds as
        // soon as an adapter is set.
        host.runUntil(() -> loaded(controller.get(), items.length), 10000);
        return controller;
    }

    private static boolean loaded(Audio188944 screen, int count) {
        return screen.recyclerView.getAdapter() != null
                && screen.recyclerView.getAdapter().getItemCount() == count;
    }

    /** Builds the row's context menu as the list does and picks the entry of group. */
    static void choose(Audio188944 screen, int group, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The screen fills the menu for row index itself, and the first entry whose group id
        // matches is passed back, as a long press would.
        screen.onCreateItemContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        fail("no menu entry of group " + group);
    }

    /** Waits for the lookup and returns the info dialog that screen shows. */
    private static Dialog awaitInfoDialog(Audio188944 screen) throws InterruptedException {
        // Idles for up to 1000 rounds with a 10 ms sleep in each, so a lookup on another thread
        // has about ten seconds to post its result. A dialog counts only if this screen owns it,
        // it is showing and it has a title_text view, which leaves out the ProgressDialog.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.getOwnerActivity() == screen && dialog.isShowing()
                        && dialog.findViewById(R.id.title_text) != null) {
                    return dialog;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    /**
     * Closes the info dialog. Robolectric's activity shadow shows a kept dialog again without the
     * onPrepareDialog that the framework calls on every showDialog, so the screen drops it.
     */
    private static void close(Audio188944 screen, Dialog dialog) {
        dialog.dismiss();
        // Id 2 is the one the tests also pass to showDialog to bring the info dialog back.
        screen.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden view reads as null, so tests check that a section is absent with assertNull;
        // the id must exist in the dialog and belong to a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** A loopback server answering path with body (after hold, if given); other paths get 404. */
    static HttpServer serve(String path, byte[] body, CountDownLatch hold) throws Exception {
        // Port 0 lets the system choose a free port on loopback only; a backlog of 0 means the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            try {
                // With a latch the handler thread blocks until the test counts down, which keeps
                // the request open while the test cancels.
                if (hold != null) hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The length is sent in advance; for an empty body, HttpServer takes 0 to mean chunked
            // encoding.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private String site(String path, String body, CountDownLatch hold) throws Exception {
        // Kept in the field so tearDown stops it; the base URL returned has no trailing slash.
        server = serve(path, body.getBytes(StandardCharsets.UTF_8), hold);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void streamShowsItsStatusPage() throws Exception {
        // Worked case: from "12,1,30,100,9,128,Band, The &amp; Song" the dialog shows 12
        // listeners, peak 30, maximum 100, 9 unique and 128 kbit/s. Everything after the sixth
        // comma is kept whole, commas included, with &amp; decoded to &.
        String site = site("/7.html", "<html><head></head><body>12,1,30,100,9,128,"
                + "Band, The &amp; Song</body></html>", null);
        // The stream path is /;stream.mp3, but the server answers only /7.html, so the expected
        // text can only come from the screen reading that page on the stream's host.
        Audio188944 screen = openScreen(host, new AudioItem("Radio", site + "/;stream.mp3", "Live",
                AudioItem.Type.STREAM)).get();

        choose(screen, 6, 0);
        // The progress dialog is up as soon as the entry is chosen, before the lookup has
        // answered.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog dialog = awaitInfoDialog(screen);

        // For a stream, the title is the item name, a blank line, then the song from the status
        // page.
        assertEquals("Radio" + NL + NL + "Band, The & Song", text(dialog, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbit/s", text(dialog, R.id.shoutcast_text));
        assertEquals("Live", text(dialog, R.id.description_text));
    }

    @Test
    public void bundledAssetShowsItsTagsOrJustTheTrack() throws Exception {
        // Every asset descriptor reads as the data source "tagged" in the shadow retriever.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tagged");
        // Tags are keyed by the same data source that the transform maps every asset descriptor
        // to, so any asset that opens shows these three tags.
        DataSource tagged = DataSource.toDataSource("tagged");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ActivityController<Audio188944> controller = openScreen(host,
                new AudioItem("Tone", "tone_a4.wav", "A bundled tone", AudioItem.Type.ASSET),
                new AudioItem("Missing", "missing.wav", "Not bundled", AudioItem.Type.ASSET));
        Audio188944 screen = controller.get();
        choose(screen, 6, 0);
        Dialog dialog = awaitInfoDialog(screen);
        assertEquals("Tone", text(dialog, R.id.title_text));
        assertEquals("Band", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertEquals("A bundled tone", text(dialog, R.id.description_text));
        // Non-stream items hide the status page section.
        assertNull(text(dialog, R.id.shoutcast_text));

        close(screen, dialog);
        choose(screen, 6, 1); // the asset cannot be opened
        dialog = awaitInfoDialog(screen);
        assertEquals("Missing", text(dialog, R.id.title_text));
        // With no tags read, the artist row is hidden, while the description from the playlist is
        // still shown.
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("Not bundled", text(dialog, R.id.description_text));

        // Recreated during the lookup, the screen asks again before its playlist is back
        close(screen, dialog);
        choose(screen, 6, 0);
        // Recreation happens while the lookup is still running, and the new instance is asked for
        // dialog 3 directly. The info dialog must still appear with Tone, so the result has to
        // reach the new screen.
        controller.recreate();
        controller.get().showDialog(3);
        assertEquals("Tone", text(awaitInfoDialog(controller.get()), R.id.title_text));
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        String file = "http://127.0.0.1/song.mp3"; // read by the shadow retriever, never fetched
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio188944 screen = openScreen(host,
                new AudioItem("Remote", file, "A remote file", AudioItem.Type.FILE)).get();
        choose(screen, 6, 0);
        Dialog dialog = awaitInfoDialog(screen);
        assertEquals("Remote", text(dialog, R.id.title_text));
        assertEquals("Band", text(dialog, R.id.artist_text));
        // No album tag was added, so that row stays hidden.
        assertNull(text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void failedLookupIsNotRepeatedAndSurvivesRecreation() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Each request is counted and answered 404 with no body, because a length of -1 means no
        // response body.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        StringBuilder description = new StringBuilder("Line 0");
        // Two hundred lines make the description long enough for the scroll view to scroll to 300.
        for (int i = 1; i < 200; i++) description.append("\nLine ").append(i);
        ActivityController<Audio188944> controller = openScreen(host, new AudioItem("Gone",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/", description.toString(),
                AudioItem.Type.STREAM));

        choose(controller.get(), 6, 0);
        Dialog dialog = awaitInfoDialog(controller.get());
        assertEquals("Gone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(description.toString(), text(dialog, R.id.description_text));

        ScrollView scroll = (ScrollView) dialog.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 300);
        // The position is checked before recreation, so the later check shows that it was restored
        // and not just reached again.
        assertEquals(300, scroll.getScrollY());
        controller.recreate();
        // Recreation reloads the playlist, so the test waits for the single row again before it
        // uses the screen.
        host.runUntil(() -> loaded(controller.get(), 1), 10000);
        // The framework shows a managed dialog again on recreation; Robolectric's activity shadow
        // keeps its own and does not, so the restored screen is asked to show it as it would be.
        assertTrue(controller.get().showingTrackInfo);
        controller.get().showDialog(2);
        dialog = awaitInfoDialog(controller.get());
        assertEquals("Gone", text(dialog, R.id.title_text));
        // The restored dialog keeps the scroll position it had before recreation.
        assertEquals(300, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());

        close(controller.get(), dialog);
        choose(controller.get(), 6, 0);
        dialog = awaitInfoDialog(controller.get());
        assertEquals("Gone", text(dialog, R.id.title_text));
        assertEquals(description.toString(), text(dialog, R.id.description_text));
        // Three track info views took only one request, so the failed result was reused both after
        // recreation and when the entry was chosen again.
        assertEquals(1, requests.get());
    }

    @Test
    public void cancellingProgressStopsTheLookup() throws Exception {
        // Holding the response lets the test cancel while the request is still in flight.
        CountDownLatch hold = new CountDownLatch(1);
        String site = site("/7.html", "<body>1,1,1,1,1,64,Late</body>", hold);
        Audio188944 screen = openScreen(host, new AudioItem("Radio", site + "/", "", AudioItem.Type.STREAM)).get();

        choose(screen, 6, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Taken before cancel, because cancelling clears the screen's lookupTask.
        LookupTask lookup = screen.lookupTask;
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(lookup.isCancelled());
        assertNull(screen.lookupTask);
        assertFalse(progress.isShowing());
        // Releases the late answer, gives it 300 ms to arrive and runs whatever was posted; the
        // cancelled lookup must still not open the info dialog.
        hold.countDown();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
    }
}
