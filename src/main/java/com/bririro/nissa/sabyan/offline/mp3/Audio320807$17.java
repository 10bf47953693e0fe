package com.bririro.nissa.sabyan.offline.mp3;

/**
 * Fills the track info fields from the lookup result and opens dialog 2 after closing dialog 3.
 */
final class Audio320807$17 implements InfoCallback {
	final Audio320807 this$0;
	final AudioItem C$audioItem;

	Audio320807$17(final Audio320807 audio320807, final AudioItem audioItem) {
		this.this$0 = audio320807;
		C$audioItem = audioItem;
	}

	@Override
	public final void onInfo(final TrackInfo info) {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : C$audioItem.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = C$audioItem.description;
		this.this$0.updateTrackInfoViews();
		// This flag is set before showDialog so that dialog preparation sees that track info is
		// being shown.
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
