package com.bririro.nissa.sabyan.offline.mp3;

import android.content.Context;

/** Playback preferences. */
final class PodcastPreferences {
    /** How tracks are played: always streamed by the player, the only way this app has. */
    static PlayerType getPlayerType(Context context) {
        // Gives the same result for every context, and reads no preference.
        return PlayerType.STREAM;
    }
}
