/*
 * Shows the track info dialog for one Audio320816 item without any lookup result. Title and
 * description come from the item; artist, album, year and shoutcast are blank. It calls
 * prepareTrackInfo before filling the fields, whereas the callback calls it after
 * refreshTrackInfo.
 */
package com.bririro.nissa.sabyan.offline.mp3;

final class Audio320816_TrackInfoFallback implements Runnable {
    final Audio320816 audio;
    final AudioItem audioItem;

    Audio320816_TrackInfoFallback(Audio320816 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio320816.Constants.DIALOG_TRACK_INFO_PROGRESS);
        this.audio.clearTrackInfo();
        this.audio.prepareTrackInfo();
        this.audio.trackInfoTitle = this.audioItem.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio320816.Constants.DIALOG_SHOW_TRACK_INFO);
    }
}
