package com.bririro.nissa.sabyan.offline.mp3;

/**
 * The kind of a playlist entry, named in the R.array.*_track_types arrays. ASSET is a file bundled under the
 * playlist's asset folder, URL a remote or local file, LIVE_STREAM a stream with no end, and PLAYLIST a remote
 * playlist file that the expander replaces by the tracks it lists.
 */
public enum TrackType {
    /**
     * The track type arrays are read with valueOf, so entries must match these names exactly, case
     * included.
     */
    ASSET, URL, LIVE_STREAM, PLAYLIST;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
