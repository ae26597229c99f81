/*
 * Holds a track's title, artist, album and duration as strings, filled from a
 * MediaMetadataRetriever or read back from a Parcel.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Title, artist, album and duration (ms, as text) of a playlist track.
 */
public class MediaMetaData implements Parcelable {

    public String title;
    public String artist;
    public String album;
    public String duration;

    public MediaMetaData() {
    }

    /**
     * Each field takes whatever extractMetadata returns for its key, which is null when the media
     * has no such entry; duration stays text, in milliseconds.
     */
    public void setFromRetriever(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads the four strings in this same order, so a field
        // added here must be added there at the same place.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(duration);
    }

    private MediaMetaData(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        duration = in.readString();
    }

    public static final Parcelable.Creator<MediaMetaData> CREATOR = new Parcelable.Creator<MediaMetaData>() {

        @Override
        public MediaMetaData createFromParcel(Parcel in) {
            return new MediaMetaData(in);
        }

        @Override
        public MediaMetaData[] newArray(int size) {
            return new MediaMetaData[size];
        }
    };
}
