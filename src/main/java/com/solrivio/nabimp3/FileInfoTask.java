package com.solrivio.nabimp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its AssetFileDescriptor, which it closes when done.
 * The result is a StreamMetadata whose title is "artist - title" (or whichever of the two the
 * file has) and whose bitrate is the file's, in kbit/s; a file without either tag, or one that
 * cannot be read, gives StreamMetadata.empty().
 */
final class FileInfoTask extends LookupTask<AssetFileDescriptor> {

    FileInfoTask(ActionListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        StreamMetadata metadata = StreamMetadata.empty();
        if (files != null && files.length > 0 && files[0] != null) {
            AssetFileDescriptor file = files[0];
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength());
                metadata = readTags(retriever);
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
        return metadata;
    }

    /**
     * Shared with RemoteFileInfoTask: the tags of the retriever's data source as a StreamMetadata.
     */
    static StreamMetadata readTags(MediaMetadataRetriever retriever) {
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (title.length() == 0 && artist.length() == 0) {
            return StreamMetadata.empty();
        }
        StreamMetadata metadata = new StreamMetadata();
        if (title.length() > 0 && artist.length() > 0) {
            metadata.title = artist + " - " + title;
        } else {
            metadata.title = (title.length() > 0) ? title : artist;
        }
        String bitrate = tag(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate.length() > 0) {
            try {
                metadata.bitrate = Integer.parseInt(bitrate) / 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value.trim() : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
