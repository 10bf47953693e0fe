package com.bririro.nissa.sabyan.offline.mp3;

/**
 * Same role as the other activity's metadata callback, except that the string is stored in
 * lastHtml.
 */
final class Audio320832$16 implements MetadataFetchTask.LoadCallback {
    final Audio320832 audio;
    final AudioItem audioItem;

    Audio320832$16(Audio320832 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        this.audio.showTrackInfo(this.audioItem, trackResult);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only status codes -1 and -3 keep the accompanying string; every other code is ignored.
        switch (i) {
            case -1:
            case -3:
                this.audio.lastHtml = str;
                break;
        }
    }
}
