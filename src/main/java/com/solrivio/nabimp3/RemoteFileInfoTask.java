/*
 * Runs a background tag lookup for one remote uri and hands the result, which may be null, to a
 * TrackInfoListener when the task completes. Reading the tags and releasing the retriever are both
 * left to FileInfoTask.
 */
package com.solrivio.nabimp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file through its http(s) uri, as FileInfoTask does for an asset.
 * A file that cannot be reached or read gives null.
 */
final class RemoteFileInfoTask extends LookupTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    RemoteFileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        TrackInfo info = null;
        // Only the first uri is used; a missing or null one goes straight to a null result.
        if (uris != null && uris.length > 0 && uris[0] != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // This overload takes request headers for a network source, so an empty map is
                // passed.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
                info = FileInfoTask.readTags(retriever);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so the native retriever is freed even when setDataSource
                // throws.
                FileInfoTask.release(retriever);
            }
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
