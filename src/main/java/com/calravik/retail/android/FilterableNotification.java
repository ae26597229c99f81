/*
 * Immutable value carrying a notification's ids, text, payload, trigger and display options
 * between services as a Parcelable. Equality and hash code depend only on matchId, so two
 * instances with different messages but the same matchId count as equal in sets and lists.
 * writeToParcel and the creator must keep the same field order.
 */
package com.calravik.retail.android;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification to be shown, as the integrator's NotificationFilter gets it. The match id tells this
 * sending of the rule apart from others; two notifications are equal when their match ids are.
 */
public final class FilterableNotification implements Parcelable {
    private final String id;
    private final String matchId;
    private final String message;
    private final String data;
    private final String trigger;
    private final Notification notification;
    private final int notificationSmallIcon;
    private final int notificationAccentColor;

    public FilterableNotification(String id, String matchId, String message, String data, String trigger,
                                  Notification notification, int notificationSmallIcon, int notificationAccentColor) {
        this.id = id;
        this.matchId = matchId;
        this.message = message;
        this.data = data;
        this.trigger = trigger;
        this.notification = notification;
        this.notificationSmallIcon = notificationSmallIcon;
        this.notificationAccentColor = notificationAccentColor;
    }

    public String getId() {
        return id;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    /** "enter" or "exit". */
    public String getTrigger() {
        return trigger;
    }

    /** The Android notification to show instead of one built from the message; null for none. */
    public Notification getNotification() {
        return notification;
    }

    /** 0 for the app's icon. */
    public int getNotificationSmallIcon() {
        return notificationSmallIcon;
    }

    public int getNotificationAccentColor() {
        return notificationAccentColor;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf turns a null matchId into "null", so two notifications with null match
        // ids are equal, and a null one equals one whose matchId is the text "null".
        return o instanceof FilterableNotification && String.valueOf(matchId).equals(String.valueOf(((FilterableNotification) o).matchId));
    }

    @Override
    public int hashCode() {
        // Uses the same String.valueOf form as equals, so equal objects hash alike, a null matchId
        // included.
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
        out.writeString(message);
        out.writeString(data);
        out.writeString(trigger);
        // writeParcelable also writes a null notification, which readParcelable returns as null.
        out.writeParcelable(notification, flags);
        out.writeInt(notificationSmallIcon);
        out.writeInt(notificationAccentColor);
    }

    public static final Creator<FilterableNotification> CREATOR = new Creator<FilterableNotification>() {
        @Override
        public FilterableNotification createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads follow the write order: five
            // strings, the notification, then icon and colour; Notification's class loader lets
            // its class be found.
            return new FilterableNotification(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.<Notification>readParcelable(Notification.class.getClassLoader()), in.readInt(), in.readInt());
        }

        @Override
        public FilterableNotification[] newArray(int size) {
            return new FilterableNotification[size];
        }
    };
}
