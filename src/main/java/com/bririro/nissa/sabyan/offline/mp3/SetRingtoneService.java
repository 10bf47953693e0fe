package com.bririro.nissa.sabyan.offline.mp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, a local file or a remote url) into the public Ringtones, Notifications or Alarms
 * folder, adds it to the MediaStore and makes it the default sound of that type. It answers with a local
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.bririro.nissa.sabyan.offline.mp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any exception below, a missing item included, turns this into ERROR, and a reply is sent
        // in every case.
        String result = PREFIX + "RINGTONE_SET";

        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // With no type extra the track becomes the ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            setSound(item, folder, type);
        } catch (Exception e) {
            result = PREFIX + "ERROR";
        }
        Intent reply = new Intent(result);
        // Every category of an intent must be in the receiver's filter, so listeners have to add
        // CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Every type other than NOTIFICATION or ALARM goes to the Ringtones folder.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = new File(item.url).getName();
        ContentValues values = new ContentValues();
        // An empty or null title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        // The MIME type is always audio/mpeg, whatever the file holds.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Exactly one of these three flags is true for each of the three known types.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri;

        // try-with-resources closes the source after either branch.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the MediaStore places the file in the folder and hands out a stream to fill it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                // Inserted first, because the returned uri is where the bytes go.
                uri = insert(values);
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                // Before, the app writes the file itself and gives the MediaStore its path.
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                File file = new File(dir, name);
                // FileOutputStream fails when the folder is absent, so it is created first.
                dir.mkdirs();
                copy(in, new FileOutputStream(file));
                // The file is complete before insert, so the MediaStore entry never points at a
                // partial file.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = insert(values);
            }
        }
        // Runs only after the copy and the insert succeeded, since any failure throws before
        // reaching this.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        // A null uri becomes an IOException, and so an ERROR reply.
        if (uri == null) {
            throw new IOException("MediaStore refused " + values);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream target) throws IOException {
        // Closes the output stream only; the caller closes the input.
        try (OutputStream out = target) {
            byte[] buffer = new byte[8192];
            int n;

            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    // The asset under the playlist folder, a local file, or a remote track read from its url.
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path is "folder/url" ("dir/a.mp3"), or the url alone when the folder is
            // null or empty.
            return getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
        }
        Uri uri = Uri.parse(item.url);

        // Any scheme other than file goes through java.net.URL.
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            return new URL(item.url).openStream();
        }
        // A plain path with no scheme, or a file: uri, is read from disk.
        return new FileInputStream(uri.getPath());
    }
}
