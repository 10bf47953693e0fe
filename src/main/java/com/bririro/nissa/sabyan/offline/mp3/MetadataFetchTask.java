package com.bririro.nissa.sabyan.offline.mp3;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the statistics page 7.html from the host and port of a live stream and reads the
 * listener counts, bitrate and current song from it. On failure it reports a code through
 * onStatus (-3 HTTP status not OK, -1 not a 7.html line, -2 I/O failure) and then delivers
 * TrackResult.empty().
 */
final class MetadataFetchTask extends MetadataTask<String, TrackResult> {

    interface LoadCallback {
        void onResult(TrackResult result);

        void onStatus(String url, int code);
    }

    /**
     * Receives the statistics of a live stream for the track info dialog; TrackResult.empty()
     * means none.
     */
    interface StreamInfoListener {
        void onStreamInfo(TrackResult result);
    }

    private static final int TIMEOUT_MS = 15000;

    private final LoadCallback callback;
    private String url;
    /**
     * Set only on a failure path and read in onPostExecute.
     */
    private int code;

    MetadataFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    code = -3;
                    return null;
                }
                StringBuilder body = new StringBuilder();
                try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    char[] buffer = new char[1024];
                    // Reading stops at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.append(buffer, 0, n);
                    }
                }
                TrackResult result = parse(body.toString());
                if (result == null) {
                    code = -1;
                }
                return result;
            } finally {
                // Disconnected on every path, including the early return.
                connection.disconnect();
            }
        } catch (IOException e) {
            code = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result == null) {
            callback.onStatus(url, code);
            // onStatus sees the failure first; onResult always gets a non-null result.
            result = TrackResult.empty();
        }
        callback.onResult(result);
    }

    /**
     * Parses a 7.html body, "currentListeners,status,peakListeners,maxListeners,uniqueListeners,
     * bitrate,songTitle" inside HTML tags; the song title is the rest of the line and may hold
     * commas. Returns null when the body is not such a line.
     */
    static TrackResult parse(String body) {
        // The limit of 7 keeps commas in the song title: "<b>5,1,9,100,4,128,A, B</b>" gives the
        // title "A, B".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Fields go to TrackResult in the order 1, 0, 4, 2, 3, 5, 6, not in the order of the
            // line.
            return new TrackResult(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            // Any count or bitrate that is not a number makes the body unusable, reported as -1.
            return null;
        }
    }
}
