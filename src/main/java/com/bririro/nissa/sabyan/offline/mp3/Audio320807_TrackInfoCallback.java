/*
 * onInfo replaces the screen's trackInfo fields with the lookup result, using the AudioItem where
 * the result has nothing. It then refreshes the field views and marks the info as showing before
 * the dialog opens.
 */
package com.bririro.nissa.sabyan.offline.mp3;

/**
 * Fills the track info fields from the lookup result and opens the info dialog (2) after closing
 * the progress dialog (3).
 */
final class Audio320807_TrackInfoCallback implements InfoCallback {
	final Audio320807 audio;
	final AudioItem audioItem;

	Audio320807_TrackInfoCallback(final Audio320807 audio, final AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onInfo(final TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		// Example: a result whose title is null or empty, or no result at all, shows the item's
		// own title.
		this.audio.trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : this.audioItem.title;
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// The lookup never fills the shoutcast field.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.audioItem.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
