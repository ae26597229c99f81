/*
 * Runs EventSender against a local JDK HttpServer on a free port. The handler records the
 * request's method, path, Authorization header and body, and answers with one notification.
 * Sending is asynchronous, so the test idles the main looper and sleeps until a callback stores
 * the parsed rules or the failure. It then stops the server, compares the recorded request with
 * the expected JSON and checks the parsed rule.
 */
package com.calravik.retail.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calravik.retail.android.internal.model.Coordinates;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeofenceRule;
import com.calravik.retail.android.internal.network.EventSender;
import com.calravik.retail.android.internal.network.HttpTransport;
import com.calravik.retail.android.internal.service.EventApi;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;
import com.calravik.retail.android.internal.util.Streams;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class EventSenderTest {
    /**
     * Written by the server's handler and read by the test after the wait loop.
     */
    private String request;
    /**
     * Null until a callback runs; afterwards it holds the list of GeofenceRule on success or the
     * Exception on failure.
     */
    private Object result;

    @Test
    public void eventsGoAsJsonAndNotificationsComeBack() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reads back to build the
        // sender's base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " " + Streams.readToString(exchange.getRequestBody());
            // A null start and a numeric end check that parsing yields an empty start and a
            // present end.
            byte[] body = ("{\"success\":true,\"data\":{\"notifications\":[{\"id\":\"a\",\"matchRange\":100,"
                    + "\"timeSpans\":[{\"start\":null,\"end\":1700000000000}]}]}}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Sdk sdk = new Sdk();
        EventSender sender = new EventSender(new HttpTransport("1.0", "app"), sdk, () -> "device", "http://127.0.0.1:" + server.getAddress().getPort());
        // The event is dated 5000 ms before the Sdk clock, which the body sends as delta 5.
        Set<Event> events = Collections.singleton(new Event("e1", "location_acquired", new Date(sdk.time - 5000), Collections.singletonMap("k", "v")));
        // Coordinates (52, 4) and flush interval 1 appear in the body as latitude 52.0, longitude
        // 4.0 and flushInterval 1.0; the empty optionals go out as null, and Present(true) goes
        // out as lowPower true.
        sender.storeEventsAndLoadNotifications(events, new Coordinates(52, 4), 1, Optionals.<Long>empty(), Optionals.<String>empty(),
                new Present<>(true), Collections.<String, String>emptyMap(), new EventApi.NotificationsCallback() {
                    @Override
                    public void onSuccess(Set<Event> events, List<GeofenceRule> notifications, Optional<Long> configRevision,
                                          Optional<String> configVersion, Optional<Map<String, String>> configuration, Optional<String> place,
                                          Optional<String> profile, Optional<Integer> nextRequestInterval, Optional<Boolean> enabled, Optional<String> apiKey) {
                        result = notifications;
                    }

                    @Override
                    public void onFailure(Exception e) {
                        result = e;
                    }
                }, new Present<>("key"), true);
        // Waits up to about five seconds, idling the main looper on each pass so a callback posted
        // to the main thread gets to run.
        for (int i = 0; i < 500 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop(0);

        // The whole request is compared as one string, so the JSON key order and number formats
        // are part of what is checked.
        assertEquals("PUT /storeEventsAndLoadNotifications Basic OmtleQ== {\"deviceId\":\"device\",\"events\":[{\"id\":\"e1\",\"data\":{\"k\":\"v\"},"
                + "\"delta\":5,\"type\":\"location_acquired\"}],\"coordinates\":{\"latitude\":52.0,\"longitude\":4.0},\"flushInterval\":1.0,"
                + "\"latestConfigRevision\":null,\"iBeaconUUID\":null,\"lowPower\":true,\"uploadedProperties\":{},"
                + "\"requestedNotifications\":[\"geofence\",\"beacon\"]}", request);
        // If the send failed, result holds an Exception and this cast fails the test.
        GeofenceRule rule = ((List<GeofenceRule>) result).get(0);
        assertEquals(100, rule.getMatchRange());
        // A null start parses to an empty Optional, and the span itself is still kept.
        assertTrue(rule.getTimeSpans().get(0).getStart().isEmpty());
        assertEquals(1700000000000L, rule.getTimeSpans().get(0).getEnd().get().getTime());
    }
}
