/*
 * Immutable record of a matched rule (ids, name, payload and trigger) passed between services as a
 * Parcelable; equality and hash code use only matchId, the same way as FilterableNotification.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A matched rule handed to the integrator's GeotriggerHandler instead of being shown. Two geotriggers are
 * equal when their match ids are.
 */
public final class Geotrigger implements Parcelable {
    private final String id;
    private final String matchId;
    private final String name;
    private final String data;
    private final String trigger;

    public Geotrigger(String id, String matchId, String name, String data, String trigger) {
        this.id = id;
        this.matchId = matchId;
        this.name = name;
        this.data = data;
        this.trigger = trigger;
    }

    public String getId() {
        return id;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    /** "enter" or "exit". */
    public String getTrigger() {
        return trigger;
    }

    @Override
    public boolean equals(Object o) {
        // A null matchId compares as the text "null", so two geotriggers without match ids are
        // equal.
        return o instanceof Geotrigger && String.valueOf(matchId).equals(String.valueOf(((Geotrigger) o).matchId));
    }

    @Override
    public int hashCode() {
        // Hashes the same String.valueOf value that equals compares, so equal geotriggers hash
        // alike.
        return String.valueOf(matchId).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(matchId);
        out.writeString(name);
        out.writeString(data);
        out.writeString(trigger);
    }

    public static final Creator<Geotrigger> CREATOR = new Creator<Geotrigger>() {
        @Override
        public Geotrigger createFromParcel(Parcel in) {
            // The five reads run left to right in the order writeToParcel writes id, matchId,
            // name, data and trigger, so the two must change together.
            return new Geotrigger(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Geotrigger[] newArray(int size) {
            return new Geotrigger[size];
        }
    };
}
