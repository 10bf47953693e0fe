/*
 * Forwards metadata-fetch callbacks to the owning Audio320807 instance, pairing each track result
 * with the AudioItem captured at construction, so the result is shown against the item this
 * callback was created with.
 */
package com.bririro.nissa.sabyan.offline.mp3;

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
	public final void onStatus(final String url, final int code) {
		// Only codes -3 and -1 store the stream URL; all other error codes are ignored.
		switch (code) {
		case -3:
		case -1:
			// Each matching status overwrites the field, so only the most recent failing URL is
			// kept.
			this.audio.lastBadStreamUrl = url;
			break;
		default:
			break;
		}
	}
}
