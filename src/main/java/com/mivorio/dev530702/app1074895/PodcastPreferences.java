/*
 * Reads the player type from the app's private preferences, turning a missing key or a name that
 * matches no PlayerType constant into STREAM.
 */
package com.mivorio.dev530702.app1074895;

import android.content.Context;

/**
 * The listener's playback settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type stored under "player_type" in the "PodcastPreferences" preferences, STREAM
     * when none or an unknown one is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());
        try {
            // valueOf is case-sensitive and throws IllegalArgumentException for any other name.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
