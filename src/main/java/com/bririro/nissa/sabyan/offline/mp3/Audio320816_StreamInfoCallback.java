package com.bririro.nissa.sabyan.offline.mp3;

/**
 * Callback for one track's metadata fetch; the result goes to the activity's track-info display
 * for the same item.
 */
final class Audio320816_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
    final Audio320816 audio;
    final AudioItem audioItem;

    Audio320816_StreamInfoCallback(Audio320816 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // The result goes with the item it was fetched for, so it is shown for that item and no
        // other.
        this.audio.showTrackInfo(this.audioItem, trackResult);
    }

    @Override
    public final void onStatus(String url, int code) {
        // Only status codes -1 and -3 keep the stream URL as the last bad one; every other code is
        // ignored.
        switch (code) {
            case -1:
            case -3:
                // Each hit overwrites the previous URL; other codes leave the stored one as it
                // was.
                this.audio.lastBadStreamUrl = url;
                break;
        }
    }
}
