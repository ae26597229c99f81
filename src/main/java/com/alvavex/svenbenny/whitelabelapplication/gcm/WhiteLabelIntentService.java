/*
 * Handles incoming cloud-messaging intents. It logs send errors and deleted-message notices. For
 * ordinary messages it parses the JSON payload, posts a notification and asks the fulfillment
 * service to reload the library. The notification text comes from the message or, failing that,
 * from the issue title, and tapping it opens an internal URI for that issue or for the library.
 * Notification IDs come from a counter kept in private shared preferences, so successive pushes
 * stack rather than replace each other, and the superclass handler runs last for every intent.
 */
package com.alvavex.svenbenny.whitelabelapplication.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.alvavex.svenbenny.applib.gcm.GcmIntentService;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;
import com.pagesuite.umcdroid.R;

public class WhiteLabelIntentService extends GcmIntentService {
    private static final String TAG = WhiteLabelIntentService.class.getSimpleName();
    /**
     * Shared preferences used for saving the notification number.
     */
    public SharedPreferences preferences;
    /**
     * Number used for the next notification.
     */
    public int            notificationCount;

    public WhiteLabelIntentService() {
        super(WhiteLabelIntentService.class.getSimpleName());
    }

    public WhiteLabelIntentService(final String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Opened in onCreate, before any intent is handled, so showNotification can always read
        // it; because the file name is fixed, the counter survives service restarts.
        preferences = getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.gcm.WhiteLabelIntentService", Context.MODE_PRIVATE);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Bundle extras = intent.getExtras();
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        final String messageType = gcm.getMessageType(intent);

        Logger.info(TAG, "onHandleIntent:\nintent: " + intent.toString() + "\n\ttype: " + messageType + "\n\textras: " + extras.toString());

        // An intent with no extras carries no message, so everything except the superclass call is
        // skipped.
        if (!extras.isEmpty()) {
            // The analytics library is told the push was opened only when both brand flags are
            // set; this happens whatever the message type.
            if(getResources().getBoolean(R.bool.brand_localytics_push_enabled) && getResources().getBoolean(R.bool.brand_localytics_key_enabled)) {
                Localytics.handlePushNotificationOpened(intent);
            }

            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Logger.error(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Logger.error(TAG, "Deleted messages on server: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                showNotification(extras);

                Logger.info(TAG, "Received message: " + extras.toString());

                /* Reload the library whenever a push message arrives */
                FulfillmentService mService = FulfillmentService.getInstance();
                // getInstance can return null here; the reload is then skipped and only the
                // notification is shown.
                if (mService != null) {
                    mService.loadLibrary();
                }
            }
        }
        // The superclass handles every intent after this class does, including intents with empty
        // extras.
        super.onHandleIntent(intent);
    }

    /**
     * Shows a notification in the device with the text provided.
     *
     * @param extras Key value data from the push provider.
     */
    private void showNotification(final Bundle extras) {
        // A missing payload key gives null JSON, for which Gson returns null, so no notification
        // is shown.
        final String json = extras.getString("payload");
        final Gson gson = new Gson();
        final PushMessage message = gson.fromJson(json, PushMessage.class);

        if (message != null) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Both helpers receive a non-null message here, but the text can still be null when
            // the payload has neither a message nor an issue title.
            final Uri uri = buildUri(message);
            final String messageText = buildMessageText(message);

            // The internal issue or library URI travels as the intent's data, together with
            // ACTION_VIEW, to WhiteLabelActivity.
            final PendingIntent contentIntent = PendingIntent.getActivity(this,
                                                                          0,
                                                                          new Intent(Intent.ACTION_VIEW,
                                                                                     uri,
                                                                                     this,
                                                                                     WhiteLabelActivity.class),
                                                                          0);

            // The title is always the brand app name; the message text fills both the collapsed
            // line and the expanded big-text style, and auto-cancel removes the notification once
            // tapped.
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(getResources().getString(R.string.brand_app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                        .setContentText(messageText)
                        .setColor(getResources().getColor(R.color.brand_color))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setAutoCancel(true);

            mBuilder.setContentIntent(contentIntent);

            // Read fresh from preferences on each notification rather than taken from the field,
            // which starts at 0 in every new service instance.
            notificationCount = preferences.getInt("notificationNumber", 0);
            // Distinct IDs keep earlier notifications visible; for example, a stored value of 3
            // posts ID 3 and saves 4 for the next push.
            notificationManager.notify(notificationCount, mBuilder.build());

            // increase the notification number
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("notificationNumber", ++notificationCount);
            // commit writes synchronously, so the new counter is stored before the method returns.
            editor.commit();
        }
    }

    /**
     * Prefers the explicit message; otherwise puts the issue title in place of every %& in the
     * new-issue string; returns null when both are absent.
     */
    private String buildMessageText(final PushMessage pushMessage) {
        String messageText = null;
        if (pushMessage != null) {
            final String pushMessageText = pushMessage.getMessage();
            if (pushMessageText != null) {
                messageText = pushMessageText;
            } else {
                if (pushMessage.getIssueTitle() != null) {
                    messageText = getResources().getString(R.string.push_new_issue_message).replace("%&", pushMessage.getIssueTitle());
                }
            }
        }
        return messageText;
    }

    private Uri buildUri(final PushMessage pushMessage) {
        final Uri uri;

        // open specific publication in library if ID is provided, else show library
        if (pushMessage != null && pushMessage.getIssueId() != -1) {
            uri = Uri.parse("internal://issue/" + pushMessage.getIssueId());
        } else {
            uri = Uri.parse("internal://library/open");
        }

        return uri;
    }


}
