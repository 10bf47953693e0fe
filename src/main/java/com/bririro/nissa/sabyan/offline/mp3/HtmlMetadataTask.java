package com.bririro.nissa.sabyan.offline.mp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a media file given by URL (http and https, or a local path); delivers null
 * when they cannot be read.
 */
final class HtmlMetadataTask extends MetadataTask<String, TrackInfo> {
    private final InfoCallback callback;

    HtmlMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8)) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened or read gives null rather than an exception.
            return null;
        } finally {
            // Released on success and failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfo(info);
    }
}
