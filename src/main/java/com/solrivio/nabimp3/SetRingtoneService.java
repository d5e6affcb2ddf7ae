/*
 * Takes an AudioItem, an optional asset folder and a RingtoneManager type as intent extras.
 * onHandleIntent checks the item, copyToMediaStore chooses the target folder and the media store
 * columns, openTrack supplies the bytes and copy moves them. Any IOException or RuntimeException
 * raised anywhere in that chain becomes the error broadcast, so each non-null intent that ends in
 * an exception still answers with exactly one of the two broadcasts.
 */
package com.solrivio.nabimp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes one track the system's ringtone, notification or alarm sound, one request at a time on
 * the IntentService worker thread. The track (a bundled asset under AUDIO_FOLDER, or a remote
 * file) is copied to the shared Ringtones, Notifications or Alarms folder, registered with the
 * media store as that kind of sound and set as the default through RingtoneManager. The outcome
 * is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * These extra keys and broadcast actions are the contract with senders and receivers, which
     * must use exactly these strings.
     */
    static final String EXTRA_AUDIO_ITEM =
            "com.restubunda.zikir.munajat.dan.doa.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER =
            "com.restubunda.zikir.munajat.dan.doa.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE =
            "com.restubunda.zikir.munajat.dan.doa.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET =
            "com.restubunda.zikir.munajat.dan.doa.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR =
            "com.restubunda.zikir.munajat.dan.doa.SetRingtoneService.ERROR";
    /**
     * Used as both the connect and the read timeout for remote tracks, so a stalled server fails
     * the request instead of holding the worker thread forever.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and nothing is broadcast.
        if (intent == null) return;
        AudioItem item = (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without this extra the type defaults to the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // Items that are neither assets nor downloadable go through the same catch and end in
            // the error broadcast.
            if (item == null || !(item.isAsset() || item.isDownloadable())) {
                throw new IOException("Only a bundled or downloadable track can be set");
            }
            Uri soundUri = copyToMediaStore(item, folder, type);
            // Runs only after the media store entry exists, so the default never points at a copy
            // that was not made.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

            Intent result = new Intent(BROADCAST_RINGTONE_SET);
            // Every category on the intent must appear in a receiver's filter, so receivers have
            // to declare CATEGORY_DEFAULT.
            result.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(result);
        } catch (IOException | RuntimeException e) {
            // A SecurityException (no WRITE_SETTINGS) ends here as well.
            e.printStackTrace();
            Intent result = new Intent(BROADCAST_ERROR);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(result);
        }
    }

    /**
     * From API 29 the media store owns the copy, written through its uri while it is pending;
     * before that the file is written to the public folder and then inserted by its path, in
     * place of any older entry for that path. Returns the new entry's uri.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // The name comes from the last path segment of the uri; for example, a/b.MP3 gives b.MP3.
        // The same name is used for the copy and for the MIME lookup.
        String fileName = new File(Uri.parse(item.uri).getPath()).getName();
        // The text after the last dot is lower-cased for the lookup, so b.MP3 looks up mp3. A name
        // without a dot uses the whole name, and an unknown extension gives null.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        // Notification and alarm types get their own folders; any other value, such as a combined
        // flag, falls back to Ringtones.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ?
                Environment.DIRECTORY_NOTIFICATIONS :
                (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS :
                        Environment.DIRECTORY_RINGTONES;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // audio/mpeg is assumed when the extension maps to no MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // Each of the three known types sets exactly one of these flags; any other type value sets
        // none of them, even though it is stored under Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // The entry is created first with IS_PENDING 1 so it stays hidden while it is written; the
        // media store picks the file's location from RELATIVE_PATH and DISPLAY_NAME.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Audio.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) {
                throw new IOException("The media store did not take " + fileName);
            }
            // If opening or copying fails, the half-written entry is deleted before the exception
            // is rethrown, so no pending row is left behind.
            try (OutputStream out = resolver.openOutputStream(uri, "w")) {
                copy(openTrack(item, folder), out);
            } catch (IOException | RuntimeException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
            // Clearing the values makes the update touch only IS_PENDING, which publishes the
            // finished file.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        } else {
            // Before API 29 the file is written straight into the public folder, which is created
            // first if it is missing.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, fileName);
            // FileOutputStream truncates, so an earlier file with the same name is overwritten.
            try (OutputStream out = new FileOutputStream(file)) {
                copy(openTrack(item, folder), out);
            }
            String path = file.getAbsolutePath();
            Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
            // Removing any existing row for this path first means that setting the same track
            // twice does not leave two entries for one file.
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            values.put(MediaStore.MediaColumns.DATA, path);
            // The size is read after the stream is closed, so it covers the whole copy.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + path);
            }
        }
        return uri;
    }

    /**
     * An asset's uri is relative to the playlist folder when one is set.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Example: an item uri of tone_a4.wav with folder sounds opens sounds/tone_a4.wav in the
        // assets; with a null or empty folder it opens tone_a4.wav at the assets root.
        if (item.isAsset()) {
            String fileName = item.uri;
            if (folder != null && folder.length() > 0) {
                fileName = folder + "/" + fileName;
            }
            return getAssets().open(fileName);
        }
        // Only a 200 answer is accepted from the remote server.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            // The connection is disconnected before the throw; on success it stays open until copy
            // closes its stream.
            connection.disconnect();
            throw new IOException(item.uri + " answered " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }

    /**
     * Closes in; out is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8192-byte chunks, so the whole track is never held in memory at once.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closing in here means the stream from openTrack, whether asset or network, is closed
            // even when a write fails.
            in.close();
        }
    }
}
