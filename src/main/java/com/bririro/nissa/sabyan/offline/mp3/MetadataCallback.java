package com.bririro.nissa.sabyan.offline.mp3;

/**
 * Receives the stream statistics that the track info dialog shows for a track;
 * TrackResult.empty() means none.
 */
interface MetadataCallback {
    /**
     * TrackResult.empty(), not null, signals that no statistics exist.
     */
    void onMetadataReady(TrackResult result);
}
