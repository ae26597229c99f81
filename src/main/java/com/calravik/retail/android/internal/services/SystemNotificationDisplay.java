/*
 * Posts notifications to the system and routes their clicks through PlotBackgroundService. A
 * FilterableNotification either brings its own Android notification or only a message. With its
 * own notification, the existing content intent is swapped for one aimed at the service, with the
 * original carried inside it. Otherwise, or when a landing page is requested, a notification is
 * built from the message, app label, icon and accent color. Click intents carry the notification
 * and the landingPage and applink flags as extras. Each is created with a random request code, and
 * each displayed notification gets a random id, so earlier ones are neither replaced nor reused.
 */
package com.calravik.retail.android.internal.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.internal.data.NotificationDisplay;
import com.calravik.retail.android.internal.service.PendingIntentFactory;
import com.calravik.retail.android.internal.platform.services.notification.NotificationBuilders;
import com.calravik.retail.android.internal.util.ActionNames;

import java.util.Random;

public class SystemNotificationDisplay implements NotificationDisplay {

	private final Context context;
	private final NotificationManager notificationManager;

	private final PendingIntentFactory pendingIntentFactory;

	/**
	 * One generator supplies both PendingIntent request codes and notification ids.
	 */
	private final Random random = new Random();


	public SystemNotificationDisplay(Context context,
                                     NotificationManager notificationManager,
                                     PendingIntentFactory pendingIntentFactory) {
		this.context = context;
		this.notificationManager = notificationManager;
		this.pendingIntentFactory = pendingIntentFactory;
	}

    /**
     * A supplied notification with no content intent is returned unchanged, so its clicks are not
     * routed to the service.
     */
    private Notification applyClickIntent(FilterableNotification filterable) {
        Notification androidNotification = filterable.getNotification();
        PendingIntent pendingIntent = androidNotification.contentIntent;

        if (pendingIntent != null) {
            androidNotification.contentIntent = this.createClickIntent(
                    filterable, pendingIntent, false, false);
        }

        return androidNotification;
    }

    private PendingIntent createClickIntent(FilterableNotification filterable,
                                            PendingIntent pendingIntent,
                                            boolean landingPage,
                                            boolean applink) {
        String intentAction = ActionNames.resolve(context,
                "plot.internal.clicked_notification");

        Intent intent = new Intent(intentAction);
        // The explicit class makes the click go to PlotBackgroundService no matter which
        // components handle the resolved action.
        intent.setClass(context, PlotBackgroundService.class);

        //send notification information
        intent.putExtra("notification", filterable);
        // Both flags travel with the click so the service receives the same choices that were used
        // to build the notification.
        intent.putExtra("landingPage", landingPage);
        intent.putExtra("applink", applink);

        //also send original pendingIntent if it exist
        if (pendingIntent != null) {
            // The original intent rides along as an extra, so the service receives it together
            // with the click.
            intent.putExtra("pendingIntent", pendingIntent);
        }

        //determine correct flag
        int flags;

        // Intents for notifications built here, which have no original intent, are one-shot; those
        // wrapping an existing intent use no flags.
        if (pendingIntent == null) {
            flags = PendingIntent.FLAG_ONE_SHOT;
        } else {
            flags = 0;
        }

        //Obtain PendingIntent

        int uniqueId = this.random.nextInt(Integer.MAX_VALUE);
        // PendingIntent matching ignores extras, and these intents differ only in extras. A random
        // request code in [0, Integer.MAX_VALUE) therefore keeps each notification's click intent
        // distinct instead of reusing another's.
        return this.pendingIntentFactory.create(uniqueId, intent, flags);
    }

    @SuppressWarnings("deprecation")
	private int getSmallIcon(FilterableNotification filterable) {
        int smallIcon;

        if (filterable.getNotificationSmallIcon() != 0) {
            smallIcon = filterable.getNotificationSmallIcon();
        } else {
            smallIcon = context.getApplicationInfo().icon;

            if (smallIcon == 0) {
                smallIcon = android.R.drawable.star_on;
            }
        }
        return smallIcon;
    }

    private Notification buildNotification(FilterableNotification filterable,
                                           boolean landingPage, boolean applink) {
        // A landing page always gets a freshly built notification, even when the filterable
        // supplies its own.
        if (filterable.getNotification() == null || landingPage) {
            return this.createNotification(filterable, landingPage, applink);
        } else {
            return this.applyClickIntent(filterable);
        }
    }

    private Notification createNotification(FilterableNotification filterable,
                                            boolean landingPage, boolean applink) {
        // Passing no original intent makes this click intent one-shot and leaves out the
        // pendingIntent extra.
        PendingIntent pendingIntent = this.createClickIntent(filterable, null, landingPage,
                applink);


        //determine smallIcon to use

        int smallIcon = this.getSmallIcon(filterable);

        int accentColor = filterable.getNotificationAccentColor();

        String message = filterable.getMessage();

        PackageManager pm = context.getPackageManager();
        ApplicationInfo pAppInfo = context.getApplicationInfo();

        CharSequence appName = pAppInfo.loadLabel(pm);

        // Vibration is only requested when the VIBRATE permission is held. With it, the defaults
        // are DEFAULT_VIBRATE, DEFAULT_SOUND and DEFAULT_LIGHTS combined; without it, only sound
        // and lights.
        int vibrateFlag = (PackageManager.PERMISSION_GRANTED ==
                context.checkCallingOrSelfPermission(
                        android.Manifest.permission.VIBRATE)) ?
                Notification.DEFAULT_VIBRATE : 0x00;


        //Generate Notification
        NotificationBuilders.NotificationBuilder builder = new NotificationBuilders.NotificationBuilder(context);
        // The title is the app label, and the message serves as content text, ticker and expanded
        // big text.
        Notification n = builder.setAutoCancel()
                .setContentIntent(pendingIntent)
                .setContentTitle(appName)
                .setContentText(message)
                .setDefaults(vibrateFlag | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setSmallIcon(smallIcon)
                .setTicker(message)
                .setColor(accentColor)
                .setHighPriority()
                .setStyle(new NotificationBuilders.BigTextStyle()
                    .bigText(message)
                    .build())
                .build();

        return n;
    }

	@Override
	public final void display(FilterableNotification filterable,
                        boolean landingPage, boolean applink) {

        // The notification is built on every call, so repeated calls each create a new click
        // intent.
        Notification androidNotification = this.buildNotification(
                filterable, landingPage, applink);

		//Display Notification

        int uniqueId = random.nextInt();
        // The id comes from the full int range, negatives included. A fresh id adds a notification
        // rather than updating an earlier one.
        notificationManager.notify(uniqueId, androidNotification);
	}

	@Override
	public final void cancelAll() {
		// This removes every notification this app has posted, not only those shown through this
		// class.
		this.notificationManager.cancelAll();
	}
}
