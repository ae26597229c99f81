/*
 * One playlist entry (a URI, its media metadata and an enabled flag) that can be passed between
 * components as a Parcelable and compared by value. writeToParcel and readFromParcel must keep the
 * same field order: URI, then flag byte, then metadata. equals and hashCode both cover all three
 * fields.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class PlaylistItem implements Parcelable {

    public Uri uri = null;
    public MediaMetaData metaData = null;
    public boolean enabled = false;

    public PlaylistItem() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records the value's type along with it, so the matching readValue is given
        // the Uri class loader.
        dest.writeValue(uri);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeParcelable(metaData, flags);
    }

    private void readFromParcel(Parcel in) {
        uri = (Uri) in.readValue(Uri.class.getClassLoader());
        // Any non-zero byte reads back as true, matching the 1 or 0 written for the flag.
        enabled = in.readByte() > 0;
        metaData = in.readParcelable(MediaMetaData.class.getClassLoader());
    }

    private PlaylistItem(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<PlaylistItem> CREATOR =
            new Parcelable.Creator<PlaylistItem>() {

                @Override
                public PlaylistItem createFromParcel(Parcel source) {
                    return new PlaylistItem(source);
                }

                @Override
                public PlaylistItem[] newArray(int size) {
                    return new PlaylistItem[size];
                }
            };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlaylistItem item = (PlaylistItem) o;

        if (enabled != item.enabled) return false;
        if (metaData != null ? !metaData.equals(item.metaData) : item.metaData != null)
            return false;
        if (uri != null ? !uri.equals(item.uri) : item.uri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // With a null URI, enabled true and no metadata, the result is 31 * (31 * 0 + 1) + 0 = 31.
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (metaData != null ? metaData.hashCode() : 0);
        return result;
    }
}
