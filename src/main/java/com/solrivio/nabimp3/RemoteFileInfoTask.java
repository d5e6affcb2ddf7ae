package com.solrivio.nabimp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file through its http(s) uri, as FileInfoTask does for an asset.
 * A file that cannot be reached or read gives StreamMetadata.empty().
 */
final class RemoteFileInfoTask extends LookupTask<String> {

    RemoteFileInfoTask(ActionListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        StreamMetadata metadata = StreamMetadata.empty();
        if (uris != null && uris.length > 0 && uris[0] != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
                metadata = FileInfoTask.readTags(retriever);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                FileInfoTask.release(retriever);
            }
        }
        return metadata;
    }
}
