package com.bririro.nissa.sabyan.offline.mp3;

import android.widget.Toast;

/**
 * Used when the lookup gives nothing to show; the fields and showingTrackInfo are left as they
 * were.
 */
final class Audio320832_TrackInfoFailure implements Runnable {
    final Audio320832 audio;

    Audio320832_TrackInfoFailure(Audio320832 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes the progress dialog and shows a long toast when no track info can be shown.
        this.audio.removeDialog(Audio320832.PROGRESS_DIALOG);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
