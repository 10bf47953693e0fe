package com.bririro.nissa.sabyan.offline.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL to a file per request, one at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo the request's extras. A CANCEL
 * request ends the queued and running requests for its URL made before it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.bririro.nissa.sabyan.offline.mp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.bririro.nissa.sabyan.offline.mp3.FileDownloader.broadcast.";
    private static final String EXTRA = "com.bririro.nissa.sabyan.offline.mp3.extra.";
    /**
     * Progress is reported every 65536 bytes at most.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /** URL to the time of its latest cancel. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is noted here, as it arrives, so that it does not wait behind the running download. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A later cancel for the same URL replaces the earlier time. Without TIMESTAMP the
            // time is 0, which ends only requests stamped 0 or earlier.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        // The cancel still goes through the queue, where onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI"), path = request.getStringExtra(EXTRA + "TO_PATH");
        long time = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (uri == null || path == null) {
            // A request without a URL or a target path is reported as an error, with no download.
            send(broadcast("ERROR", request));
            return;
        }
        if (isCancelled(uri, time)) {
            send(broadcast("CANCELLED", request));
            return;
        }
        File file = new File(path);
        // An existing file counts as downloaded unless OVERWRITE is set.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            send(broadcast("DOWNLOADED", request).putExtra(EXTRA + "TO_PATH", file.getAbsolutePath()));
            return;
        }

        send(broadcast("DOWNLOADING", request));
        boolean cancelled = false;
        try {
            URLConnection connection = new URL(uri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Servers that answer with, say, an HTML page instead of audio are turned down.
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String rejected : unacceptable) {
                    // A prefix match, so "text/html; charset=utf-8" is rejected by "text/html".
                    if (type.startsWith(rejected)) {
                        throw new IOException("Unacceptable MIME type " + type);
                    }
                }
            }

            // getContentLength gives -1 when unknown, so TOTAL_BYTES is 0 then.
            long total = Math.max(connection.getContentLength(), 0), done = 0, reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before every write, so a cancel stops the download within one
                    // 8192-byte read.
                    if (isCancelled(uri, time)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // With full 8192-byte reads, progress is sent at 65536, 131072 bytes and so
                    // on.
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        send(broadcast("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
        } catch (IOException e) {
            // A partly written file is removed, so it never passes for a download.
            file.delete();
            send(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
            return;
        }

        if (cancelled) {
            // The partial file of a cancelled download is removed as well.
            file.delete();
            send(broadcast("CANCELLED", request));
        } else {
            send(broadcast("DOWNLOADED", request).putExtra(EXTRA + "TO_PATH", file.getAbsolutePath()));
        }
    }

    /** A request is cancelled by a cancel for its URL made at or after the request. */
    private boolean isCancelled(String uri, long time) {
        Long cancelTime = cancelTimes.get(uri);
        // A cancel at 1000 ends requests stamped 1000 or earlier; a request stamped 1001 runs.
        return cancelTime != null && time <= cancelTime;
    }

    private static Intent broadcast(String event, Intent request) {
        // Every broadcast carries all the request's extras, so receivers can tell which request it
        // answers.
        return new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
