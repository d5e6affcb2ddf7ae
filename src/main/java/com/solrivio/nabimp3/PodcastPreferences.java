/*
 * Reads the chosen player type from the default shared preferences and falls back to STREAM, with
 * the key and the reader kept together in one static holder.
 */
package com.solrivio.nabimp3;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    /**
     * Key in the default shared preferences holding a PlayerType name.
     */
    static final String PLAYER_TYPE = "player_type";

    /**
     * Private, so the class is only a home for its static key and reader.
     */
    private PodcastPreferences() {
    }

    /**
     * STREAM unless another type was stored. A stored name that is no longer a constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
