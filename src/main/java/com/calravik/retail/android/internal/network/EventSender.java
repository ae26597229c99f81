/*
 * Turns a set of recorded events into a JSON PUT request, sends it through a RequestSender and
 * reports the outcome to an EventApi callback. Both public operations follow the same path. When
 * no API key is given, they report success without any network call. Otherwise they convert the
 * events to DTOs, with ages taken from the Clock, encode the request and send the key as
 * basic-auth credentials. The anonymous HTTP callbacks parse the body with ResponseParser and turn
 * API-level errors and transport exceptions into calls to the caller's onFailure, rather than
 * letting them propagate.
 */
package com.calravik.retail.android.internal.network;

import com.calravik.retail.android.internal.model.Coordinates;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.request.EventDto;
import com.calravik.retail.android.internal.model.request.NotificationsRequest;
import com.calravik.retail.android.internal.model.request.StoreEventsRequest;
import com.calravik.retail.android.internal.model.response.ApiResponse;
import com.calravik.retail.android.internal.model.response.NotificationsResponse;
import com.calravik.retail.android.internal.model.response.NotificationsResult;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.DeviceState;
import com.calravik.retail.android.internal.service.EventApi;
import com.calravik.retail.android.internal.service.network.json.JsonEncoder;
import com.calravik.retail.android.internal.service.network.json.JsonParseException;
import com.calravik.retail.android.internal.service.network.json.ResponseParser;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sends events to the server and loads notifications.
 */
public final class EventSender implements EventApi {
    private final RequestSender sender;
    private final DeviceState deviceState;
    /**
     * Endpoint paths such as "/storeEvents" are appended by plain string concatenation.
     */
    private final String baseUrl;
    private final Clock clock;
    /**
     * Set to an empty map in the constructor and passed to every request, so only the headers
     * HttpTransport sets itself are sent.
     */
    private final Map<String, String> headers;

    public EventSender(RequestSender sender, Clock clock, DeviceState deviceState,
            String baseUrl) {
        this.sender = sender;
        this.clock = clock;
        this.deviceState = deviceState;
        this.baseUrl = baseUrl;
        this.headers = Collections.emptyMap();
    }

    /**
     * The API key travels as the password with an empty username, so HttpTransport encodes ":"
     * followed by the key in the Basic Authorization header.
     */
    private static HttpRequest.Credentials credentialsFor(String pass) {
        return new HttpRequest.Credentials("", pass);
    }

    private List<EventDto> toEventDtos(Set<Event> eventsUnsynced) {
        List<EventDto> eventDtos = new ArrayList<>(eventsUnsynced.size());
        // Read once, so every event in the batch is measured against the same instant.
        long curtime = this.clock.currentDate().getTime();
        for (Event event : eventsUnsynced) {
            // The age is in whole seconds, truncated by integer division: an event 2500 ms old
            // gives 2. A timestamp later than the clock gives a negative delta.
            int delta = (int) ((curtime - event.getTimestamp().getTime()) / 1000);
            eventDtos.add(new EventDto(event.getId(), event.getData(), delta, event.getType()));
        }
        return eventDtos;
    }

    @Override
    public final void storeEventsAndLoadNotifications(final Set<Event> events, Coordinates coordinates,
            float flushInterval, Optional<Long> latestConfigRevision,
            Optional<String> iBeaconUUID, Optional<Boolean> lowPower,
            Map<String, String> uploadedProperties, final EventApi.NotificationsCallback callback, final Optional<String> apiKey,
                  boolean advertiseLocationBasedNotifications) {
        // Without an API key nothing is sent. The callback receives the original events, an empty
        // notification list and every response field absent.
        if(apiKey.isEmpty()){
            callback.onSuccess(events, new ArrayList<>(), Absent.instance(),
                    Absent.instance(), Absent.instance(), Absent.instance(),
                    Absent.instance(), Absent.instance(), Absent.instance(), apiKey);
            return;
        }
        try {
            URI uri = new URI(this.baseUrl + "/storeEventsAndLoadNotifications");
            List<EventDto> eventDtos = toEventDtos(events);

            List<String> requestedNotifications;

            // The beacon type is added to a copy of the defaults, so the shared
            // DEFAULT_NOTIFICATION_TYPES list itself is not modified.
            if (advertiseLocationBasedNotifications) {
                requestedNotifications = new ArrayList<>(NotificationsRequest.DEFAULT_NOTIFICATION_TYPES);
                requestedNotifications.add("beacon");
            } else {
                requestedNotifications = NotificationsRequest.DEFAULT_NOTIFICATION_TYPES;
            }

            NotificationsRequest req = new NotificationsRequest(
                    deviceState.getDeviceId(),
                    eventDtos,
                    coordinates,
                    flushInterval,
                    latestConfigRevision,
                    iBeaconUUID,
                    lowPower,
                    uploadedProperties,
                    requestedNotifications
            );
            String body = JsonEncoder.encode(req);
            HttpRequest httpRequest = new HttpRequest(uri, HttpRequest.HttpMethod.PUT,
                    new Present<HttpRequest.Credentials>(credentialsFor(apiKey.get())), headers,
                    new Present<String>(body));

            HttpCallback httpCallback = new HttpCallback() {
                @Override
                public final void onSuccess(final HttpResponse response) {
                    try {
                        NotificationsResult result;
                        // A 2xx response can still hold an API-level failure, which isSuccess
                        // reports.
                        result = ResponseParser.parse(response.getBody(), ResponseParser.NOTIFICATIONS_READER);

                        if (result.isSuccess()) {
                            // The cast relies on NOTIFICATIONS_READER producing a
                            // NotificationsResponse, and getData is read only once isSuccess is
                            // true.
                            NotificationsResponse data = (NotificationsResponse) result.getData().get();
                            callback.onSuccess(events, data.getNotifications(), data.getConfigRevision(), data.getConfigVersion(),
                                    data.getConfiguration(), data.getPlace(), data.getProfile(), data.getNextRequestInterval(),
                                    data.getEnabled(), apiKey);
                        } else {
                            // Thrown only to reach the catch below, which hands it to
                            // callback.onFailure, as it does any parse error.
                            throw new ApiException(result.getMessage(), result.getErrorType());
                        }
                    } catch (Exception e) {
                        callback.onFailure(e);
                    }
                }

                @Override
                public final void onFailure(Optional<HttpResponse> response, Optional<Exception> error) {
                    try {
                        // When a body exists, the server's JSON error is preferred. If the body
                        // isn't JSON, the raw body becomes the message and the status code the
                        // type, so an HTML page with status 502 yields "<html>…<502>".
                        if (!response.isEmpty()) {
                            String responseBody = response.get().getBody();

                            try {
                                ApiResponse apiError = ResponseParser.parseApiResponse(responseBody);
                                throw new ApiException(apiError.getMessage(), apiError.getErrorType());
                            } catch (JsonParseException e) {
                                throw new ApiException(new Present<>(responseBody), new Present<>(Integer.toString(response.get().getStatusCode())));
                            }
                        } else {
                            // No response means the request failed in transport; rethrowing lets
                            // the catch forward that exception.
                            throw error.get();
                        }
                    } catch (Exception e) {
                        callback.onFailure(e);
                    }
                }
            };

            // Returns at once; the outcome arrives later through httpCallback.
            sender.send(httpRequest, httpCallback);
        } catch (URISyntaxException e) {
            callback.onFailure(e);
        }
    }

    @Override
    public final void storeEvents(final Set<Event> events, Optional<String> iBeaconUUID,
            Optional<Boolean> lowPower, Map<String, String> uploadedProperties,
            final EventApi.StoreEventsCallback callback, final Optional<String> apiKey) {
        // As in storeEventsAndLoadNotifications, a missing key reports the events as stored
        // without sending them.
        if(apiKey.isEmpty()){
            callback.onSuccess(events);
            return;
        }
        try {
            URI uri = new URI(this.baseUrl + "/storeEvents");
            List<EventDto> eventDtos = toEventDtos(events);

            StoreEventsRequest req = new StoreEventsRequest(deviceState.getDeviceId(), eventDtos, iBeaconUUID, lowPower, uploadedProperties);
            String body = JsonEncoder.encode(req);
            HttpRequest httpRequest = new HttpRequest(uri, HttpRequest.HttpMethod.PUT,
                    new Present<HttpRequest.Credentials>(credentialsFor(apiKey.get())), headers,
                    new Present<String>(body));


            HttpCallback httpCallback = new HttpCallback() {
                @Override
                public final void onFailure(final Optional<HttpResponse> response, final Optional<Exception> error) {
                    try {
                        if (!response.isEmpty()) {
                            // Unlike the notifications path, a body that fails to parse is not
                            // turned into an ApiException; the parse exception itself goes to
                            // onFailure.
                            ApiResponse r = ResponseParser.parseApiResponse(response.get().getBody());
                            throw new ApiException(r.getMessage(), r.getErrorType());
                        }
                        throw error.get();
                    } catch (Exception e) {
                        callback.onFailure(e);
                    }
                }

                @Override
                public final void onSuccess(final HttpResponse response) {
                    try {
                        // A 2xx body is still checked for API-level success before the events are
                        // reported as stored.
                        ApiResponse r = ResponseParser.parseApiResponse(response.getBody());

                        if (r.isSuccess()) {
                            callback.onSuccess(events);
                        } else {
                            throw new ApiException(r.getMessage(), r.getErrorType());
                        }
                    } catch (Exception e) {
                        callback.onFailure(e);
                    }
                }
            };

            sender.send(httpRequest, httpCallback);
        } catch (URISyntaxException e) {
            callback.onFailure(e);
        }
    }
}
