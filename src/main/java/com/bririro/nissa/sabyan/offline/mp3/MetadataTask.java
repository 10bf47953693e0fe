package com.bririro.nissa.sabyan.offline.mp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that look up what the track info dialog shows. Results reach the
 * callbacks from onPostExecute on the main thread; a cancelled task calls back nothing.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Receives a track's tags, each null when the file has no such tag, for the track info dialog.
     */
    interface TrackInfoListener {
        /**
         * Called from onPostExecute on the main thread, with the tags in the same order as
         * TrackInfo's constructor.
         */
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set.
     */
    protected static TrackInfo read(MediaMetadataRetriever retriever) {
        // Four separate lookups, each null for a missing tag, which TrackInfo keeps as null.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Releases a retriever; release() declares IOException from API 29 on.
     */
    protected static void release(MediaMetadataRetriever retriever) {
        try {
            // Call only once every tag is read, since the retriever cannot be used after release.
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
