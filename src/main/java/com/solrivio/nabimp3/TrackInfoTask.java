/*
 * A holder that cannot be instantiated, whose only content is PlaybackListener. On failure
 * TrackInfoLoader calls onStatusChanged and then onStreamMetadata; on success it calls
 * onStreamMetadata alone.
 */
package com.solrivio.nabimp3;

/**
 * Holds the callback through which a stream's status page lookup (TrackInfoLoader) reports.
 */
final class TrackInfoTask {

    private TrackInfoTask() {
    }

    interface PlaybackListener {
        /** The stream's status page was read into data. */
        void onStreamMetadata(StreamMetadata data);

        /**
         * The status page changed; statusCode is negative when the page could not be used, and
         * statusHtml then holds the stream uri whose page was bad.
         */
        void onStatusChanged(String statusHtml, int statusCode);
    }
}
