/*
 * A plain holder that TrackInfoLoader.parse fills field by field; the fields are package-visible
 * and are set directly, with no setters.
 */
package com.solrivio.nabimp3;

/**
 * What a stream's server reports on its Shoutcast-style status page (7.html). The shared empty()
 * instance stands for "nothing found": Audio188944 compares against it by identity and then
 * shows only the track's own title and description.
 */
final class StreamMetadata {
    /**
     * Built once with every count at 0 and an empty title. Every caller shares it and compares
     * against it by identity, so any change to its fields would reach all of them.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** 0 when the server has no source connected, any other value when it is on air. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    /** Never null, so callers can read its length. */
    String title = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }
}
