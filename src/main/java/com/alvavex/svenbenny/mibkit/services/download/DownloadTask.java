/*
 * Abstract base for a download task that shows progress in notifications. Subclasses supply the
 * start, pause, stop, bundle and JSON save/restore hooks. Static helpers post and cancel
 * notifications under a fixed tag and build a one-shot broadcast PendingIntent for the service's
 * delete action. DownloadRequest identifies a request by type, URL and optional variant, and
 * orders requests by priority, then URL, type and variant.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public abstract class DownloadTask {

    protected static void showNotification(Context context, int notificationid, Notification notification) {
        NotificationManager nmanager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // A notification is keyed by tag plus id, so cancelNotification must be given the same id
        // to remove it.
        nmanager.notify("MIBDownloadService", notificationid, notification);
    }

    public static void cancelNotification(Context context, int notificationid) {
        NotificationManager nmanager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        nmanager.cancel("MIBDownloadService", notificationid);
    }

    public abstract void update(Context context, DownloadRequest request, long progress, long totalBytes);

    protected static PendingIntent createPendingIntent(Context context, int requestcode, Bundle extras) {
        Intent intent = new Intent(MIBDownloadService.getDeleteAction(context)).putExtras(extras);
        // Android treats PendingIntents with the same request code and an equal intent as the same
        // one, and extras are not compared, so requestcode is what keeps intents with different
        // extras apart. FLAG_ONE_SHOT lets the intent be sent only once.
        return PendingIntent.getBroadcast(context, requestcode, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    public abstract void onBundle(Context context, Bundle extras);

    public abstract void startWithFlags(Context context, DownloadRequest request, int serviceId);

    public abstract void start(Context context, DownloadRequest request);


    public abstract void stop(Context context, DownloadRequest request);

    /**
     * Pause the current download
     * @param context
     * @param request
     */
    public abstract void pause(Context context, DownloadRequest request);

    public abstract void fromJson(JSONObject json);

    public abstract JSONObject toJson();

    public static class DownloadRequest implements Comparable {
        private int type;
        private String url;
        private String variant;
        /**
         * -1 when a constructor gives no priority.
         */
        private long priority;


        public DownloadRequest(int type, String url) {
            this.type = type;
            this.url = url;
            this.variant = null;
            this.priority = -1;
        }

        public DownloadRequest(int type, String url, String variant) {
            this.type = type;
            this.url = url;
            this.variant = variant;
            this.priority = -1;
        }

        public DownloadRequest(int type, String url, long priority) {
            this.type = type;
            this.url = url;
            this.variant = null;
            this.priority = priority;
        }

        public DownloadRequest(int type, String url, String variant, long priority) {
            this.type = type;
            this.url = url;
            this.variant = variant;
            this.priority = priority;
        }

        public int getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DownloadRequest request = (DownloadRequest) o;

            if (type != request.type) return false;
            if (!url.equals(request.url)) return false;
            // Variants are compared null-safely, so two null variants match but a null variant
            // never matches a non-null one. Priority takes no part in equality.
            if (variant != null ? !variant.equals(request.variant) : request.variant != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = type;
            result = 31 * result + url.hashCode();
            result = 31 * result + (variant != null ? variant.hashCode() : 0);
            return result;
        }

        @Override
        public int compareTo(Object another) {
            return compareToRequest((DownloadRequest) another);
        }

        public int compareToRequest(DownloadRequest another) {
            // Priority decides first and lower values sort first: 1 against 5 returns -1, and the
            // default -1 sorts before 0.
            if (priority < another.priority) return -1;
            if (priority > another.priority) return 1;

            // Equal priorities fall back to lexicographic URL order and then to type.
            int iresult = this.url.compareTo(another.url);

            if (iresult != 0) {
                return iresult;
            }
            if (type < another.type) return -1;
            if (type > another.type) return 1;

            // Variants break the tie only when both are non-null, so a request without a variant
            // compares as 0 against an otherwise matching one that has a variant, even though
            // equals says they differ.
            if (variant != null && another.variant != null) {
                iresult = this.variant.compareTo(another.variant);
                if (iresult != 0) {
                    return iresult;
                }
            }

            return 0;
        }
    }
}
