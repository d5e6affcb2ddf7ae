/*
 * The fields start as empty strings, so a missing tag shows as blank rather than null.
 */
package com.solrivio.nabimp3;

/**
 * The tags of one track that the info dialog shows under their own headings.
 */
final class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
}
