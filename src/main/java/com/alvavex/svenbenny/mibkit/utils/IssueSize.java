/*
 * Carries a page height and width and writes them to a Parcel as two ints, height first.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Size of an issue's pages in issue pixels.
 */
public class IssueSize implements Parcelable {

    public int height;
    public int width;

    public IssueSize(int height, int width) {
        this.height = height;
        this.width = width;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(height);
        dest.writeInt(width);
    }

    public static final Parcelable.Creator<IssueSize> CREATOR = new Parcelable.Creator<IssueSize>() {

        @Override
        public IssueSize createFromParcel(Parcel p) {
            // Java evaluates the two readInt calls left to right, so the first int becomes height
            // and the second width, matching the order writeToParcel writes them.
            return new IssueSize(p.readInt(), p.readInt());
        }

        @Override
        public IssueSize[] newArray(int size) {
            return new IssueSize[size];
        }
    };
}
