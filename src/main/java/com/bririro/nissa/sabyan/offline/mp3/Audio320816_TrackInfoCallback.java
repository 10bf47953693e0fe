/*
 * Receives the result of a track info lookup for one Audio320816 item and fills the screen's track
 * info fields. The title and description come from the item, and the artist, album and year come
 * from the result. The track info dialog is shown only after refreshTrackInfo and prepareTrackInfo
 * have run.
 */
package com.bririro.nissa.sabyan.offline.mp3;

final class Audio320816_TrackInfoCallback implements InfoCallback {
    final Audio320816 audio;
    final AudioItem audioItem;

    Audio320816_TrackInfoCallback(Audio320816 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the info dialog is shown, so the two never appear
        // together.
        this.audio.removeDialog(Audio320816.Constants.DIALOG_TRACK_INFO_PROGRESS);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.audioItem.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfo();
        this.audio.showDialog(Audio320816.Constants.DIALOG_SHOW_TRACK_INFO);
    }
}
