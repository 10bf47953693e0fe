package com.bririro.nissa.sabyan.offline.mp3;

/**
 * Fallback that opens the track info dialog with only the title and description of the item.
 */
final class Audio320807$18 implements Runnable {
	final Audio320807 this$0;
	final AudioItem C$audioItem;

	Audio320807$18(final Audio320807 audio320807, final AudioItem audioItem) {
		this.this$0 = audio320807;
		C$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		// This prepares the dialog before the fields are filled; updateTrackInfoViews afterwards
		// pushes the new values.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = C$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = C$audioItem.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
