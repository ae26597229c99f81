/*
 * A plain data holder with two public mutable flags that default to false; the one-argument
 * constructor sets only hasConnection.
 */
package com.alvavex.svenbenny.applib.events;

public class NetworkConnectivityEvent {
    public boolean hasConnection = false;
    public boolean startBroadcastReceiver = false;

    public NetworkConnectivityEvent() {
    }

    public NetworkConnectivityEvent(boolean hasConnection) {
        this.hasConnection = hasConnection;
    }
}
