package com.bririro.nissa.sabyan.offline.mp3;

/**
 * Receives metadata lookup results for one audio item and forwards them to the owning activity.
 */
final class Audio320807$16 implements MetadataFetchTask.LoadCallback {
	final Audio320807 this$0;
	final AudioItem C$audioItem;

	Audio320807$16(final Audio320807 audio320807, final AudioItem audioItem) {
		this.this$0 = audio320807;
		C$audioItem = audioItem;
	}

	@Override
	public final void onResult(final TrackResult result) {
		this.this$0.showTrackInfo(C$audioItem, result);
	}

	@Override
	public final void onStatus(final String html, final int result) {
		// Only codes -3 and -1 store the returned HTML; all other error codes are ignored.
		switch (result) {
		case -3:
		case -1:
			this.this$0.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
