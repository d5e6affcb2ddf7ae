/*
 * A single-method callback, called when a tag lookup completes.
 */
package com.solrivio.nabimp3;

/**
 * Receives the tags found for a track; a null TrackInfo means none were found.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
