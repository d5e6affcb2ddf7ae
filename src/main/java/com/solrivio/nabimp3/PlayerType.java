/*
 * A one-value enum, so any PlayerType is STREAM.
 */
package com.solrivio.nabimp3;

/**
 * How the audio screens play their tracks. Only streaming from the item's location exists here.
 */
enum PlayerType {
    STREAM
}
