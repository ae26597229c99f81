package com.calravik.retail.android;

import android.app.Service;

/**
 * Base of the app's own service that handles geotriggers. The SDK finds the one service of the app that
 * extends it and starts it with the action com.calravik.retail.android.plot.HandleGeotriggers and the
 * geotriggers in the extra "geotriggers".
 */
public abstract class GeotriggerHandler extends Service {
}
