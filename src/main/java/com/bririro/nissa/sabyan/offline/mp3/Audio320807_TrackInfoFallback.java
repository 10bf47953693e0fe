/*
 * Shows dialog 2 with only what the AudioItem holds: its title and description, with the other
 * fields blank. Unlike Audio320807_TrackInfoCallback, it calls prepareTrackInfoDialog right after
 * resetTrackInfo, before the fields are filled.
 */
package com.bririro.nissa.sabyan.offline.mp3;

final class Audio320807_TrackInfoFallback implements Runnable {
	final Audio320807 audio;
	final AudioItem audioItem;

	Audio320807_TrackInfoFallback(final Audio320807 audio, final AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.audioItem.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.audioItem.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
