package com.bririro.nissa.sabyan.offline.mp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. url is an asset path relative to the playlist's asset folder, or an http(s)/file URL;
 * it is also the cache key. The other texts are for display and sharing and may be null.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem();

    /**
     * url and title start empty, not null; the other texts start null.
     */
    public String url = "";
    public String title = "";
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type = TrackType.URL;

    public AudioItem() {
    }

    private AudioItem(Parcel in) {
        // Reads in exactly the order writeToParcel writes.
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // valueOf throws on a name TrackType does not have.
        type = TrackType.valueOf(in.readString());
    }

    // A shared placeholder that matches no real track.
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isUrlShareable() {
        return !isAsset() && url != null && url.matches("(?i)(https?|rtsp):.*");
    }

    public boolean isDownloadable() {
        return !isAsset() && url != null && url.matches("(?i)https?:.*");
    }

    // Same url, ignoring case and a trailing "/". Empty urls match nothing.
    public boolean isSameTrack(AudioItem other) {
        if (other == null || url == null || other.url == null || url.isEmpty() || other.url.isEmpty()) {
            return false;
        }
        return trimSlash(url).equalsIgnoreCase(trimSlash(other.url));
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // A null a gives false, as a null b does.
        return a != null && a.isSameTrack(b);
    }

    private static String trimSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must not be null, or name() throws.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
