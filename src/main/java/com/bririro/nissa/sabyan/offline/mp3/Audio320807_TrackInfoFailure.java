/*
 * Holds one Audio320807 screen; run removes the progress dialog before the toast reports that no
 * track info could be got.
 */
package com.bririro.nissa.sabyan.offline.mp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio320807_TrackInfoFailure implements Runnable {
	final Audio320807 audio;

	Audio320807_TrackInfoFailure(final Audio320807 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
