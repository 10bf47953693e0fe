package com.bririro.nissa.sabyan.offline.mp3;

/**
 * Statistics of a live stream as read from its 7.html page. empty() is one shared instance that
 * the screens compare by reference to mean "no statistics".
 */
final class TrackResult {
    /**
     * All zeros and an empty title. Screens test for it with ==, so a new TrackResult with the
     * same values does not count as empty.
     */
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    TrackResult(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always returns the same instance.
     */
    static TrackResult empty() {
        return EMPTY;
    }

    /**
     * The song now playing, or "" when the stream names none; never null.
     */
    String getSongTitle() {
        return songTitle;
    }
}
