package com.bririro.nissa.sabyan.offline.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files directory into a new map, registers it with
 * AudioCacheService under that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.bririro.nissa.sabyan.offline.mp3.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.bririro.nissa.sabyan.offline.mp3.extra.FILENAME"), event;
        // A fresh map per request, so a failed read never touches a registered map.
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = openFileInput(filename)) {
            map.readFrom(in);
            // Registered before LOADED goes out: the service finds the loaded map only here.
            AudioCacheService.registerCacheMap(filename, map);
            event = "LOADED";
        } catch (FileNotFoundException e) {
            // A missing file is reported apart from read errors.
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            // A partly read map is dropped, since it is never registered.
            event = "ERROR";
        }
        // The broadcast carries every extra of the request; its action is BROADCAST plus the
        // event, e.g. ending in broadcast.LOADED.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
