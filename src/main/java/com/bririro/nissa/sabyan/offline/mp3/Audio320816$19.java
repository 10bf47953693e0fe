package com.bririro.nissa.sabyan.offline.mp3;

import android.widget.Toast;

final class Audio320816$19 implements Runnable {
    final Audio320816 audio;

    Audio320816$19(Audio320816 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast when no track info can be shown.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
