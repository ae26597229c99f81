package com.calravik.retail.android.internal.network;

/**
 * HTTP transport interface, implemented by the HttpTransport class.
 */
public interface RequestSender {
    void send(HttpRequest request, HttpCallback httpCallback);
}
