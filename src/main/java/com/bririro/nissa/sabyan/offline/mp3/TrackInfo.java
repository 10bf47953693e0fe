package com.bririro.nissa.sabyan.offline.mp3;

/**
 * Tags of a media file; a field is null when the file has no such tag.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /**
     * Takes the tags in the order title, artist, album, year, which MetadataTask.read and the
     * listener share.
     */
    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
