package com.bririro.nissa.sabyan.offline.mp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files directory, then
 * broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.bririro.nissa.sabyan.offline.mp3.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME";
    /** Outside the R.id range that AudioCacheService's notification uses. */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this, NOTIFICATION_ID);
        // Each start posts the notification again under the same id, replacing it.
        return super.onStartCommand(intent, flags, startId);
    }

    /** AudioCacheService starts its savers through startForegroundService, which from API 26 asks for this. */
    static void startForeground(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 no notification is posted. Channel id is "audio_cache".
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Starts as ERROR, so a name with no registered map reports ERROR without writing.
        String filename = request.getStringExtra(EXTRA_FILENAME), event = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            // MODE_PRIVATE replaces the file; a write failing part way leaves part of a file and
            // reports ERROR.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
                event = "SAVED";
            } catch (IOException e) {
                // event stays ERROR
            }
        }
        // Only FILENAME goes out with the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }
}
