/*
 * Exercises AudioCacheService end to end against a local HTTP server. Intents sent to
 * onStartCommand ask for downloads, deletes, saves and loads. A receiver registered in setUp
 * collects every AudioCache broadcast into got, and find, await and statuses then search that
 * list. The server answers three paths: a small audio reply, an HTML page under an .mp3 name, and
 * a slow stream that runs until the client goes away. Work the service hands to other services
 * runs only while await drives the ServiceHost, so each check that follows a request first waits
 * for the matching broadcast.
 */
package com.solrivio.nabimp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/** The audio cache, driven by intents to AudioCacheService as its callers send them. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    /**
     * Every action, broadcast and extra name is built from this prefix, and the service's
     * broadcasts have to match these strings exactly for find to see them.
     */
    private static final String APP = "com.restubunda.zikir.munajat.dan.doa";
    private static final String EXTRA = APP + ".extra.";
    /**
     * These bytes are not real audio. The download test compares the stored file with them byte
     * for byte, so the cache must keep whatever arrives with an audio/mpeg type.
     */
    private static final byte[] BODY = "ID3 not really audio, but bytes".getBytes();

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * The server's executor thread writes this field and the test thread reads it, which is why it
     * is volatile.
     */
    private volatile String acceptHeader;
    /**
     * The receiver appends in arrival order, and statuses depends on that order.
     */
    private final List<Intent> got = new ArrayList<>();
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // Port 0 lets the system choose a free port, and base reads that port back once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> {
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length equals BODY, so the client receives the whole reply as a
            // fixed-length body.
            ex.sendResponseHeaders(200, BODY.length);
            ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.createContext("/page.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes the reply chunked. The ERROR message the test expects names this
            // text/html type.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("<html></html>".getBytes());
            ex.close();
        });
        // A slow download: a chunk every 20 ms until the client goes away.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                // 500 chunks at 20 ms each take about ten seconds, which is long enough for a
                // cancel to arrive mid-download.
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception gone) {
                // the download was cancelled
            }
        });
        // A cached pool lets the slow handler keep its thread while other requests are still
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Registering every broadcast name the cache sends means got holds all of them in order.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(APP + ".AudioCache.broadcast." + name);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Stops with no delay, so a slow handler still writing ends in its catch block.
        server.stop(0);
    }

    private AudioCacheService newCacheService() {
        // The service is only created here, and each test calls onStartCommand itself with its own
        // start ids.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private static Intent cacheIntent(String action, String extra, String value) {
        return new Intent(APP + ".AudioCache.action." + action).putExtra(EXTRA + extra, value);
    }

    /**
     * Returns the first broadcast in got that matches. A null extra matches any intent with the
     * action, and value is then ignored; otherwise value must be non-null.
     */
    private Intent find(String name, String extra, String value) {
        for (Intent intent : got) {
            if (intent.getAction().equals(APP + ".AudioCache.broadcast." + name)
                    && (extra == null || value.equals(intent.getStringExtra(EXTRA + extra)))) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the started services and the main looper until the broadcast arrives. */
    private Intent await(String name, String extra, String value) {
        // Polls find until it matches or 10000 ms pass, then searches once more so the caller
        // receives the intent itself.
        host.runUntil(() -> find(name, extra, value) != null, 10000);
        return find(name, extra, value);
    }

    /**
     * Lists the STATUS extras of STATUS_CHANGE broadcasts in arrival order; a clean download gives
     * QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses() {
        List<String> list = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                list.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return list;
    }

    /**
     * Uses start id 1 and waits for this uri's DOWNLOADED broadcast. The returned TO_PATH is where
     * the cache stored the file.
     */
    private String download(AudioCacheService service, String uri) {
        service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", uri), 0, 1);
        return await("DOWNLOADED", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadStoresServedBytesThenAnswersAlreadyInCache() throws Exception {
        AudioCacheService service = newCacheService();
        String uri = base + "/a.mp3";
        String path = download(service, uri);

        // Exactly three status changes are expected, so one clean download reports nothing else
        // through STATUS_CHANGE.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        // The DOWNLOADING broadcast already carries the same final path that DOWNLOADED reports.
        assertEquals(path, await("DOWNLOADING", null, null).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        // The request asks the server for any audio type.
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.isCached(uri));

        // A repeated request for a cached uri is answered with the same path, and no other service
        // is started to fetch it.
        service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", uri), 0, 2);
        assertEquals(path, await("ALREADY_IN_CACHE", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlReplyEndsInErrorWithoutFile() {
        AudioCacheService service = newCacheService();
        String uri = base + "/page.mp3";
        service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", uri), 0, 1);

        // The error message names the content type the server sent.
        assertTrue(await("ERROR", null, null).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItemStatus(uri));
        // Neither the final file nor its temporary file is left behind.
        assertFalse(new File(service.getItemFilePath(uri)).exists());
        assertFalse(new File(service.getItemTempPath(uri)).exists());
    }

    private void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a disconnected Wi-Fi network the active one.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void noConnectionStartsNothing() {
        goOffline();
        AudioCacheService service = newCacheService();
        service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", base + "/a.mp3"), 0, 1);
        // Idling gives any posted work its chance to run. Even so, nothing is started or
        // broadcast, and the uri never becomes an item.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem(base + "/a.mp3"));
        assertTrue(got.isEmpty());
    }

    /** Group 13 of the track menu sends CANCEL straight to FileDownloader. */
    @Test
    public void cancelStopsRunningDownload() {
        AudioCacheService service = newCacheService();
        String uri = base + "/slow.mp3";
        service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", uri), 0, 1);
        await("DOWNLOADING", "FROM_URI", uri);
        // CANCEL is sent straight to FileDownloader by component and names the download by the
        // same FROM_URI extra.
        service.startService(new Intent(APP + ".FileDownloader.action.CANCEL", null, service, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri));

        // Waits for the item's status to reach CANCELLED, and then checks that both file paths are
        // gone.
        await("STATUS_CHANGE", "STATUS", "CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, service.getItemStatus(uri));
        assertFalse(new File(service.getItemFilePath(uri)).exists());
        assertFalse(new File(service.getItemTempPath(uri)).exists());
    }

    @Test
    public void deleteRemovesFileAndKeepsIncompleteItem() {
        AudioCacheService service = newCacheService();
        String uri = base + "/a.mp3";
        String path = download(service, uri);
        // The query string makes this a second, distinct uri, kept for the delete that runs after
        // the service is destroyed.
        String other = download(service, uri + "?2");
        goOffline(); // deleting needs no network
        service.onStartCommand(cacheIntent("DELETE", "FROM_URI", uri), 0, 2);

        assertEquals(path, await("DELETED", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // Deleting removes the file but keeps the item, which goes back to READY and is no longer
        // cached.
        assertTrue(service.hasItem(uri));
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItemStatus(uri));

        // A delete that ends after the service is destroyed is still reported
        service.onStartCommand(cacheIntent("DELETE", "FROM_URI", uri + "?2"), 0, 3);
        // The service is destroyed right after the request, before await lets the delete run.
        service.onDestroy();
        assertEquals(other, await("DELETED", "FROM_URI", uri + "?2").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(other).exists());
    }

    @Test
    public void savedCacheLoadsIntoNewService() {
        AudioCacheService first = newCacheService();
        String uri = base + "/a.mp3";
        download(first, uri);
        // A 1500 ms resume point is stored on the item, so the check after loading shows that the
        // saved file carries more than paths.
        first.setResumePosition(uri, 1500);
        // The name refers to a file in the app's files directory, and the second service loads the
        // same name.
        first.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", "t.dat"), 0, 2);
        await("SAVED", "FILENAME", "t.dat");

        AudioCacheService second = newCacheService();
        second.onStartCommand(cacheIntent("LOAD_CACHE", "FILENAME", "t.dat"), 0, 1);
        await("LOADED", "FILENAME", "t.dat");
        // The loaded map points at the file the first service downloaded, not at a new copy.
        assertEquals(first.getItemFilePath(uri), second.getItemFilePath(uri));
        assertTrue(second.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItemStatus(uri));
        assertEquals(1500, second.getItem(uri).resumePosition);
        // The loaded map reports its changes again
        second.setItemStatus(uri, CacheItem.Status.PLAYING);
        await("STATUS_CHANGE", "STATUS", "PLAYING");
    }

    /** As Audio188944's cacheConnection switches files: save the loaded one, then load its own. */
    @Test
    public void loadAskedDuringSaveWaitsForIt() {
        AudioCacheService service = newCacheService();
        service.loadCache("old.dat");
        await("LOADED", "FILENAME", "old.dat");
        service.setItemStatus(base + "/a.mp3", CacheItem.Status.QUEUED);
        // saveCache hands the write to AudioCacheSaver. The loadCache that follows must start
        // nothing until that save has finished.
        service.saveCache(service.loadedFile);
        service.loadCache("new.dat");

        // Only the saver has been started, and peekNextStartedService shows the load is held back
        // behind it.
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(app).peekNextStartedService());
        // Running the saver by hand finishes the save, after which the held load goes ahead.
        host.get(AudioCacheSaver.class).onStartCommand(saver, 0, 1);
        await("SAVED", "FILENAME", "old.dat");
        await("LOADED", "FILENAME", "new.dat");
        assertEquals("new.dat", service.loadedFile);
        // The QUEUED item belonged to old.dat's map, so it is gone after new.dat loads, while
        // old.dat itself has been written to disk.
        assertFalse(service.hasItem(base + "/a.mp3"));
        assertTrue(new File(app.getFilesDir(), "old.dat").exists());
    }

    @Test
    public void unreadableCacheFileEndsInErrorAndKeepsMap() throws Exception {
        // These bytes make LOAD_CACHE fail.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.dat"))) {
            out.write(new byte[] {0, 0, 0, 5, 1});
        }
        AudioCacheService service = newCacheService();
        // Puts an item in the current map so the test can show that a failed load leaves the map
        // as it was.
        service.setItemStatus(base + "/a.mp3", CacheItem.Status.QUEUED);
        service.onStartCommand(cacheIntent("LOAD_CACHE", "FILENAME", "bad.dat"), 0, 1);

        await("ERROR", null, null);
        // A failed load records no file name.
        assertEquals("", service.loadedFile);
        assertEquals(CacheItem.Status.QUEUED, service.getItemStatus(base + "/a.mp3"));
    }
}
