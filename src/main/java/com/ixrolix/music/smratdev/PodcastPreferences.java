/*
 * Reads the player type from the app's private PodcastPreferences store, giving STREAM when none
 * is stored.
 */
package com.ixrolix.music.smratdev;

import android.content.Context;

/** The stored player settings. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that PlayerType lacks makes valueOf throw.
        return PlayerType.valueOf(name);
    }
}
