/*
 * Holds a popup's display settings: type, transition, centring, close box, initial visibility, URL
 * and title. The static parse methods turn source strings into the two nested enums and return
 * null for anything unrecognised. All fields go through a Parcel in one fixed order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvavex.svenbenny.mibkit.utils.MibUtils;

public class PopupInfo implements Parcelable {

    public static final Parcelable.Creator<PopupInfo> CREATOR = new Parcelable.Creator<PopupInfo>() {

        @Override
        public PopupInfo createFromParcel(Parcel source) {
            return new PopupInfo(source);
        }

        @Override
        public PopupInfo[] newArray(int size) {
            return new PopupInfo[size];
        }
    };
    /**
     * Both enums stay null when unset or unparsed, and the parcel format carries that null.
     */
    private PopupType type = null;
    private PopupTransitionType transition = null;

    private boolean centered = false;
    private boolean closeBoxEnabled = false;
    private boolean initiallyVisible = false;
    private String url = null;
    private String title;

    /**
     * "0" gives STANDARD and "1" gives MODAL. null or any other text, such as "2", gives null.
     */
    public static PopupType parseType(String source) {
        if (source != null) {
            if (source.equalsIgnoreCase("0")) {
                return PopupType.STANDARD;
            } else if (source.equalsIgnoreCase("1")) {
                return PopupType.MODAL;
            }
        }
        return null;
    }

    /**
     * Matches the four names ignoring case, so "Zoom" gives ZOOM. Any other text or null gives
     * null.
     */
    public static PopupTransitionType parseTransition(String source) {
        if (source != null) {
            if (source.equalsIgnoreCase("default")) {
                return PopupTransitionType.DEFAULT;
            } else if (source.equalsIgnoreCase("none")) {
                return PopupTransitionType.NONE;
            } else if (source.equalsIgnoreCase("zoom")) {
                return PopupTransitionType.ZOOM;
            } else if (source.equalsIgnoreCase("flip")) {
                return PopupTransitionType.FLIP;
            }
        }
        return null;
    }

    public PopupInfo() {

    }

    public PopupType getType() {
        return type;
    }

    public void setType(PopupType type) {
        this.type = type;
    }

    public PopupTransitionType getTransition() {
        return transition;
    }

    public void setTransition(PopupTransitionType transition) {
        this.transition = transition;
    }

    public boolean isCentered() {
        return centered;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public boolean isCloseBoxEnabled() {
        return closeBoxEnabled;
    }

    public void setCloseBoxEnabled(boolean closeBoxEnabled) {
        this.closeBoxEnabled = closeBoxEnabled;
    }

    public boolean isInitiallyVisible() {
        return initiallyVisible;
    }

    public void setInitiallyVisible(boolean initiallyVisible) {
        this.initiallyVisible = initiallyVisible;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel expects each enum as a flag byte, followed by the constant's name only
        // when the flag is positive, so MibUtils.writeEnum must write that layout.
        MibUtils.writeEnum(type, dest);
        MibUtils.writeEnum(transition, dest);
        dest.writeByte(centered ? (byte) 1 : (byte) 0);
        dest.writeByte(closeBoxEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(initiallyVisible ? (byte) 1 : (byte) 0);
        // url and title may be null; writeString and readString carry null through.
        dest.writeString(url);
        dest.writeString(title);
    }

    private void readFromParcel(Parcel in) {
        // valueOf throws IllegalArgumentException if the parcelled name matches no constant.
        type = in.readByte() > 0 ? PopupType.valueOf(in.readString()) : null;
        transition = in.readByte() > 0 ? PopupTransitionType.valueOf(in.readString()) : null;
        centered = in.readByte() > 0;
        closeBoxEnabled = in.readByte() > 0;
        initiallyVisible = in.readByte() > 0;
        url = in.readString();
        title = in.readString();
    }

    private PopupInfo(Parcel in) {
        readFromParcel(in);
    }
    /**
     * Only parseType maps source text to these constants, and the parcel stores them by name.
     */
    public enum PopupType {
        STANDARD,
        MODAL;
    }

    public enum PopupTransitionType {
        DEFAULT,
        NONE,
        ZOOM,
        FLIP
    }
}
