package com.bririro.nissa.sabyan.offline.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records "KEY is downloaded at PATH" in the cache file AUDIO_CACHE_FILENAME, which is not the
 * service's current one, then broadcasts SAVED with the request's extras, or ERROR with the KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.bririro.nissa.sabyan.offline.mp3.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.bririro.nissa.sabyan.offline.mp3.extra.";
    /** Outside the R.id range that AudioCacheService's notification uses. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Its own id, so the saver's and the updater's notifications do not replace each other.
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"), key = request.getStringExtra(EXTRA + "KEY");
        Intent result;
        try {
            // The file's map in memory if it is registered, else the file as saved.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A missing file counts as an empty map; any other read error ends in ERROR.
            if (map == null) {
                map = new AudioCacheMap(null);
                try (InputStream in = openFileInput(filename)) {
                    map.readFrom(in);
                } catch (FileNotFoundException e) {
                    // no file yet: start from the empty map
                }
            }
            // Path and flag first, state last: only setState tells a listener, and by then the
            // entry is whole.
            map.setPath(key, request.getStringExtra(EXTRA + "PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The registered map is written too, so the file matches it.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
            }
            // SAVED carries every request extra, KEY and PATH among them.
            result = new Intent(BROADCAST + "SAVED").putExtras(request);
        } catch (IOException e) {
            // ERROR carries only the KEY.
            result = new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
