package com.bririro.nissa.sabyan.offline.mp3;

/** How the audio player plays tracks. */
enum PlayerType {
    /**
     * The only mode, and the one PodcastPreferences.getPlayerType always returns.
     */
    STREAM
}
