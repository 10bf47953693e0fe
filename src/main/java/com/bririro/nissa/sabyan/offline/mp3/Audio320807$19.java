package com.bririro.nissa.sabyan.offline.mp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, since a duration of 1 is Toast.LENGTH_LONG.
 */
final class Audio320807$19 implements Runnable {
	final Audio320807 this$0;

	Audio320807$19(final Audio320807 audio320807) {
		this.this$0 = audio320807;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
