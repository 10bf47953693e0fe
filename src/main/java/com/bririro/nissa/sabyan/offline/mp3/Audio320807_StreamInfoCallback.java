package com.bririro.nissa.sabyan.offline.mp3;

/**
 * Receives metadata lookup results for one audio item and forwards them to the owning activity.
 */
final class Audio320807_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
	final Audio320807 audio;
	final AudioItem audioItem;

	Audio320807_StreamInfoCallback(final Audio320807 audio, final AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final TrackResult result) {
		this.audio.showTrackInfo(this.audioItem, result);
	}

	@Override
	public final void onStatus(final String html, final int result) {
		// Only codes -3 and -1 store the returned HTML; all other error codes are ignored.
		switch (result) {
		case -3:
		case -1:
			this.audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
