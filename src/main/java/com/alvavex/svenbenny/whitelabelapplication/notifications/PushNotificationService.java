/*
 * Turns incoming Firebase data messages into system notifications and triggers a library reload.
 * When both Localytics brand flags are on, Localytics gets each message first and only messages it
 * does not handle are shown; otherwise every data message is shown. showNotification parses the
 * JSON held in the "payload" field into a PushMessage, builds the notification text and the
 * internal URI it opens, and posts it under a running id stored in SharedPreferences.
 */
package com.alvavex.svenbenny.whitelabelapplication.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;
import com.alvavex.svenbenny.whitelabelapplication.gcm.PushMessage;
import com.pagesuite.umcdroid.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a notification when a new message is received from Firebase FCM
 */
public class PushNotificationService extends FirebaseMessagingService
{
    private static final String logTag = PushNotificationService.class.getSimpleName();

    /**
     * Id used for the notification being posted; it is reloaded from prefs before each use.
     */
    public int notificationCount;
    /**
     * Opened in onCreate; its "notificationNumber" entry keeps the next notification id across
     * service instances.
     */
    public SharedPreferences prefs;

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.prefs = getSharedPreferences("com.alvavex.svenbenny.whitelabelapplication.gcm.WhiteLabelIntentService", Context.MODE_PRIVATE);
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        message.getFrom();

        // Messages without a data map are ignored entirely, including the library reload.
        if (message.getData().size() > 0)
        {
            // check if notification was sent from localytics, if so allow them to handle it
            if (getResources().getBoolean((R.bool.brand_localytics_key_enabled)) && getResources().getBoolean(R.bool.brand_fcm_localytics_push_enabled))
            {
                if (!Localytics.handleFirebaseMessage(message.getData()))
                {
                    // if it's not localytics, then assume it is ours and create a notification
                    showNotification(message);
                }
            }
            else
            {
                showNotification(message);
            }

            Logger.debug(logTag, "Received message: " + message.toString());
            // The library reload runs for every data message, whether or not a notification was
            // shown, and is skipped when getInstance returns null.
            FulfillmentService ff = FulfillmentService.getInstance();
            if (ff != null){
                ff.loadLibrary();
            }
        }
    }

    private void showNotification(RemoteMessage message)
    {
        JSONObject payloadObj = null;

        try
        {
            // The data map becomes a JSON object whose "payload" string is itself JSON; if either
            // step throws JSONException, payloadObj stays null.
            JSONObject jsonObject = new JSONObject(message.getData());
            payloadObj = new JSONObject(jsonObject.getString("payload"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        Gson gson = new Gson();
        // String.valueOf(null) is the text "null", which Gson parses to a null PushMessage, so a
        // bad payload ends without a notification.
        PushMessage pushMessage = gson.fromJson(String.valueOf(payloadObj), PushMessage.class);

        if (pushMessage != null)
        {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String app_name = null;
            // The channel id is the brand id with hyphens turned into underscores and cut to 30
            // characters, so "acme-news" becomes "acme_news".
            if (getResources().getString(R.string.brand_id).replace("-", "_").length() > 30)
            {
                app_name = getResources().getString(R.string.brand_id).replace("-", "_").substring(0, 30);
            }
            else
            {
                app_name = getResources().getString(R.string.brand_id).replace("-", "_");
            }

            String CHANNEL_ONE_ID = app_name;
            String CHANNEL_ONE_NAME = "Notification";


            // Channels exist only from Android O on; creating one again with an existing id does
            // not reset that channel's light or vibration settings.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                        CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(notificationChannel);
            }

            Uri notificationUri = buildIssueUri(pushMessage);
            String message_body = buildMessageText(pushMessage);
            // Request code 0 is used for every notification; intents that differ in their data URI
            // still yield separate PendingIntents.
            PendingIntent pending = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, notificationUri, this, WhiteLabelActivity.class), 0);

            // Build the notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(getResources().getString(R.string.brand_app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message_body))
                    .setContentText(message_body)
                    .setColor(getResources().getColor(R.color.brand_color))
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setAutoCancel(true);
            builder.setContentIntent(pending);
            // The id comes from prefs and is bumped after posting, so a stored 5 posts
            // notification 5 and saves 6, and new notifications do not replace earlier ones.
            this.notificationCount = prefs.getInt("notificationNumber", 0);

            // Publish the notification
            notificationManager.notify(notificationCount, builder.build());
            SharedPreferences.Editor e = prefs.edit();
            notificationCount++;
            e.putInt("notificationNumber", notificationCount);
            // commit writes synchronously, so the next message reads the updated count.
            e.commit();

        }
    }

    /**
     * Build the text for the push notification
     *
     * @param pushMessage the received message
     * @return A message body if all is well, otherwise null
     */
    private String buildMessageText(PushMessage pushMessage)
    {
        String messageBody = null;
        if (pushMessage != null)
        {
            String m = pushMessage.getMessage();

            if (m != null)
            {
                messageBody = m;
            }
            else if (pushMessage.getIssueTitle() != null)
            {
                // The push_new_issue_message resource uses "%&" as the placeholder for the issue
                // title; message text, when present, takes precedence, and with neither the body
                // stays null.
                messageBody = getResources().getString(R.string.push_new_issue_message).replace("%&", pushMessage.getIssueTitle());
            }
        }
        return messageBody;
    }

    /**
     * Build the uri to be opened when the notification is touched
     *
     * @param pushMessage the received message
     * @return the issue uri, or the library uri if there is no issue
     */
    private Uri buildIssueUri(PushMessage pushMessage)
    {
        Uri intentUri = null;
        if (pushMessage != null && pushMessage.getIssueId() != -1)
        {
            intentUri = Uri.parse("internal://issue/" + pushMessage.getIssueId());
        }
        else
        {
            intentUri = Uri.parse("internal://library/open");
        }
        return intentUri;
    }
}
