/*
 * doInBackground runs on a worker thread: it points a MediaMetadataRetriever at the asset's byte
 * range, reads the tags through readTags, and in finally always releases the retriever and closes
 * the descriptor. onPostExecute then passes the result, which may be null, to the listener on the
 * main thread. readTags, tag and release are static, so they need no task instance.
 */
package com.solrivio.nabimp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a bundled asset through its AssetFileDescriptor, which
 * it closes when done, and hands them to a TrackInfoListener; a file without any of those tags,
 * or one that cannot be read, gives null.
 */
final class FileInfoTask extends LookupTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        TrackInfo info = null;
        // Only the first descriptor is used; no argument, or a null one, gives null without
        // creating a retriever.
        if (files != null && files.length > 0 && files[0] != null) {
            AssetFileDescriptor file = files[0];
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength());
                info = readTags(retriever);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                release(retriever);
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    /**
     * Shared with RemoteFileInfoTask: the tags of the retriever's data source, or null for none.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // tag turns missing values into empty strings, so a file with only a year still gives an
        // info; null comes only when all three are blank.
        boolean none = info.artist.isEmpty() && info.album.isEmpty() && info.year.isEmpty();
        return none ? null : info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trimmed, so a tag holding only spaces counts as missing.
        return (value != null) ? value.trim() : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failed release is only logged, so it cannot discard tags already read.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
