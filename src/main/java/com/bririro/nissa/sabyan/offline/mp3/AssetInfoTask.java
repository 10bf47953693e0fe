/*
 * Opens a MediaMetadataRetriever over the asset's bytes and reads its tags with the inherited read
 * helper. onPostExecute hands the result to the callback, or null after a RuntimeException.
 */
package com.bririro.nissa.sabyan.offline.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset file; delivers null when they cannot be read.
 */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit reading to the asset, which can sit inside a
            // larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This runs on success and on failure. The descriptor is closed here, so callers must
            // not reuse it.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // The tags are already read.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfo(info);
    }
}
