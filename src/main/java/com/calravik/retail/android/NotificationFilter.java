package com.calravik.retail.android;

import android.app.Service;

/**
 * Base of the app's own service that filters notifications before they are shown. The SDK finds the one
 * service of the app that extends it and starts it with the action
 * com.calravik.retail.android.plot.FilterNotifications and the notifications in the extra "notifications".
 */
public abstract class NotificationFilter extends Service {
}
