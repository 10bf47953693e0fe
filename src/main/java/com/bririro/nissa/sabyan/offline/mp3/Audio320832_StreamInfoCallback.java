package com.bririro.nissa.sabyan.offline.mp3;

/**
 * Callback for one live stream's statistics lookup; the result goes to the screen's track info
 * for the same item.
 */
final class Audio320832_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
    final Audio320832 audio;
    final AudioItem audioItem;

    Audio320832_StreamInfoCallback(Audio320832 audio, AudioItem audioItem) {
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
        // Only status codes -1 and -3 keep the URL; every other code is ignored.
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
