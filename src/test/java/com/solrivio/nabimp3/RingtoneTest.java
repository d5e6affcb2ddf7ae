/*
 * Checks that choosing a ringtone, notification or alarm entry from a track's context menu copies
 * the sound into the media store and makes it the default of that type. Screens are opened and
 * menu choices made through TrackInfoTest's helpers. Results are read back from the shadow content
 * resolver's inserts and deletes, the defaults from RingtoneManager, and messages from the latest
 * toast or dialog. A local HttpServer serves remote files and is stopped after each test.
 */
package com.solrivio.nabimp3;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound, from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the actions SetRingtoneService broadcasts; the tests append RINGTONE_SET and ERROR
     * to it.
     */
    private static final String SET = "com.restubunda.zikir.munajat.dan.doa.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost(app);
    /**
     * Set only by the test that needs remote files; tearDown stops it even when that test fails.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Each test starts where setting a sound can succeed: write permission granted, storage
        // mounted and a GSM phone. A test removes one of these to reach a refusal.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** The uri of the media store's n-th entry. */
    private static Uri entry(int n) {
        // Appends n to the audio uri of the primary external volume; the tests expect their n-th
        // inserted sound to get id n.
        return Uri.parse(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/" + n);
    }

    /** What the media store holds for uri, read back through the resolver. */
    private byte[] stored(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private void setCanWrite(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package: MODE_ERRORED denies the
        // right to change system settings and MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private void awaitDefault(int type, Uri uri) {
        // Polls through the host, which also delivers started services, until RingtoneManager
        // reports uri as the default for type, for up to ten seconds.
        host.runUntil(() -> uri.equals(RingtoneManager.getActualDefaultRingtoneUri(app, type)), 10000);
    }

    private Intent last() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast, which the tests read to see how the latest request ended.
        return sent.get(sent.size() - 1);
    }

    private void assertLongToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Refusals are shown as long toasts, so both the text and the duration are checked.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void bundledTrackBecomesEachDefaultSound() throws Exception {
        // One asset track, so each choice below is for track 0.
        Audio188944 screen = TrackInfoTest.openScreen(host,
                new AudioItem("Tone", "tone_a4.wav", "", AudioItem.Type.ASSET)).get();
        byte[] asset;
        // The asset is read from the screen's Audio188944/ folder so it can be compared byte for
        // byte with what the media store receives.
        try (InputStream in = app.getAssets().open("Audio188944/tone_a4.wav")) {
            asset = in.readAllBytes();
        }
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] folders = {"Ringtones/", "Notifications/", "Alarms/"};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        // Going by these calls, choose takes the menu group and then the track's position. Group g
        // picks entry g - 1 of each array: group 2 expects entry(2) from the second insert, the
        // path Notifications/ and only IS_NOTIFICATION true.
        for (int group = 1; group <= 3; group++) {
            Uri uri = entry(group);
            TrackInfoTest.choose(screen, group, 0);
            awaitDefault(types[group - 1], uri);

            assertArrayEquals(asset, stored(uri));
            // Insert statements build up in order, one for each choice, so statement group - 1 is
            // the one this choice made.
            ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements()
                    .get(group - 1).getContentValues();
            assertEquals(folders[group - 1], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("tone_a4.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            for (String flag : flags) {
                assertEquals(flag.equals(flags[group - 1]), values.getAsBoolean(flag));
            }
        }
        // After all three choices the last broadcast is RINGTONE_SET.
        assertEquals(SET + "RINGTONE_SET", last().getAction());
    }

    @Test
    public void missingWriteSettingsLeadsToTheSystemScreenThenGoesOn() throws Exception {
        // Without the write-settings app op the notification choice is expected to ask first, with
        // a dialog.
        setCanWrite(AppOpsManager.MODE_ERRORED);
        Audio188944 screen = TrackInfoTest.openScreen(host,
                new AudioItem("Tone", "tone_c5.wav", "", AudioItem.Type.ASSET)).get();
        TrackInfoTest.choose(screen, 2, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's work run, and that work starts the system
        // settings screen for a result.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // The data uri names this app's package, so the settings screen opens on this app's own
        // entry.
        assertEquals("package:com.restubunda.zikir.munajat.dan.doa", request.intent.getDataString());
        // Granting before the result comes back lets the pending choice go on; the notification
        // sound becomes entry(1), the first insert in this test.
        setCanWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        awaitDefault(TYPE_NOTIFICATION, entry(1));
    }

    @Test
    public void refusalsSetNothing() throws Exception {
        // Track 0 is a live stream and track 1 an asset.
        Audio188944 screen = TrackInfoTest.openScreen(host,
                new AudioItem("Radio", "http://127.0.0.1/live", "", AudioItem.Type.STREAM),
                new AudioItem("Tone", "tone_e5.wav", "", AudioItem.Type.ASSET)).get();
        // The alarm choice for the stream is refused with a long toast.
        TrackInfoTest.choose(screen, 3, 0);
        assertLongToast("A live stream cannot be set as the alarm sound.");

        // Without telephony the menu offers no ringtone, and the action refuses one.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The menu for track 1 is built into a fresh ContextMenuBuilder to check that it offers
        // nothing in group 1, the ringtone group. A group 1 item is then added by hand and
        // selected to reach the action's own refusal.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, 1);
        for (int i = 0; i < menu.size(); i++) assertFalse(menu.getItem(i).getGroupId() == 1);
        screen.onContextItemSelected(menu.add(1, 1, 0, "ringtone"));
        assertLongToast(screen.getString(R.string.unable_to_set_ringtone_on_wifi));

        // With storage unmounted the notification choice for the asset is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TrackInfoTest.choose(screen, 2, 1);
        assertLongToast("Unable to set the notification sound: no external storage is available.");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage permission denied, the alarm choice asks for it; answering with
        // PERMISSION_DENIED must leave nothing inserted and no alarm default.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        TrackInfoTest.choose(screen, 3, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A condition that is already true gives one pass of delivering started services and
        // idling the looper, so any work the denial set off shows in the checks below.
        host.runUntil(() -> true, 1000);
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }

    @Test
    public void remoteFileIsCopiedAndAFailedDownloadReportsAnError() throws Exception {
        // Bytes served as /song.mp3; the Gone track points at a path the server was not given.
        byte[] sound = "ID3 remote sound bytes".getBytes("UTF-8");
        server = TrackInfoTest.serve("/song.mp3", sound, null);
        // The track URLs use whatever port the server is listening on.
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        Audio188944 screen = TrackInfoTest.openScreen(host,
                new AudioItem("Song", site + "/song.mp3", "", AudioItem.Type.FILE),
                new AudioItem("Gone", site + "/gone.mp3", "", AudioItem.Type.FILE)).get();

        // The first copy in this test gets entry(1).
        Uri uri = entry(1);
        TrackInfoTest.choose(screen, 1, 0);
        awaitDefault(TYPE_RINGTONE, uri);
        assertArrayEquals(sound, stored(uri));

        TrackInfoTest.choose(screen, 3, 1);
        // The failed download ends in an ERROR broadcast; its entry, entry(2) as the second
        // insert, is deleted and no alarm default is set.
        host.runUntil(() -> last().getAction().equals(SET + "ERROR"), 10000);
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(entry(2)));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }
}
