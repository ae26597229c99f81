/*
 * Wraps NotificationCompat.Builder and its big-text style behind small fluent classes. Each
 * NotificationBuilder setter forwards one value to the support-library builder and returns the
 * same builder, so calls chain up to build(). BigTextStyle only records its text and makes the
 * support style in build(). That style can then be handed to NotificationBuilder.setStyle before
 * the notification is built.
 */
package com.calravik.retail.android.internal.platform.services.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 * Notification building over the support library, so that it runs on every SDK the app supports.
 */
public final class NotificationBuilders {

    /**
     * The class holds only nested classes, so the private constructor keeps it from being
     * instantiated.
     */
    private NotificationBuilders() {
    }

    public static final class NotificationBuilder {
        private final NotificationCompat.Builder builder;

        public NotificationBuilder(Context context) {
            this.builder = new NotificationCompat.Builder(context);
        }

        /**
         * Always passes true, so this wrapper offers no way to turn auto-cancel off again.
         */
        public NotificationBuilder setAutoCancel() {
            builder.setAutoCancel(true);
            return this;
        }

        public NotificationBuilder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public NotificationBuilder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public NotificationBuilder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public NotificationBuilder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public NotificationBuilder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public NotificationBuilder setTicker(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public NotificationBuilder setColor(int color) {
            builder.setColor(color);
            return this;
        }

        /**
         * Fixed to PRIORITY_HIGH; no other priority can be chosen through this wrapper.
         */
        public NotificationBuilder setHighPriority() {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            return this;
        }

        public NotificationBuilder setStyle(NotificationCompat.Style style) {
            builder.setStyle(style);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    public static final class BigTextStyle {
        private CharSequence text;

        /**
         * Only stores the text, and a later call replaces it; nothing reaches the support library
         * until build().
         */
        public BigTextStyle bigText(CharSequence text) {
            this.text = text;
            return this;
        }

        /**
         * Makes a new support style on each call, so one instance can yield several independent
         * styles. If bigText was never called, text is still null and is passed on as null.
         */
        public NotificationCompat.Style build() {
            return new NotificationCompat.BigTextStyle().bigText(text);
        }
    }
}
