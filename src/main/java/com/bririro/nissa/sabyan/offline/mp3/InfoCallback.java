package com.bririro.nissa.sabyan.offline.mp3;

/**
 * Receives the tags found by AssetInfoTask or HtmlMetadataTask, on the main thread.
 */
interface InfoCallback {
    /**
     * @param info the tags, or null when they could not be read
     */
    void onInfo(TrackInfo info);
}
