package com.bririro.nissa.sabyan.offline.mp3;

import android.widget.Toast;

/**
 * Used when the lookup gives nothing to show; the fields and showingTrackInfo are left as they
 * were.
 */
final class Audio320816_TrackInfoFailure implements Runnable {
    final Audio320816 audio;

    Audio320816_TrackInfoFailure(Audio320816 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes the progress dialog and shows a long toast when no track info can be shown.
        this.audio.removeDialog(Audio320816.Constants.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
