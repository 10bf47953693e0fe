package com.bririro.nissa.sabyan.offline.mp3;

/**
 * Listener form of the stream callback, named by the anonymous listeners in Audio320816.
 */
interface MetadataCallback {
    void onMetadataReady(TrackResult result);
}
