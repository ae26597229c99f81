package com.calravik.retail.android.internal.service.network.json;

import com.calravik.retail.android.internal.model.response.ApiResponse;
import com.calravik.retail.android.internal.model.response.NotificationsResult;
import com.google.gson.TypeAdapter;

import java.io.IOException;

/**
 * Reads the server's answers, with the keys and values JsonEncoder writes. In the answer's own fields a
 * key left out reads as absent; within the notifications, absent values have to be there as null.
 */
public final class ResponseParser {
    public static final TypeAdapter<NotificationsResult> NOTIFICATIONS_READER = JsonEncoder.GSON.getAdapter(NotificationsResult.class);
    private static final TypeAdapter<ApiResponse> API_RESPONSE_READER = JsonEncoder.GSON.getAdapter(ApiResponse.class);

    private ResponseParser() {
    }

    public static <T> T parse(String body, TypeAdapter<T> reader) throws JsonParseException {
        T result;
        try {
            result = reader.fromJson(body);
        } catch (IOException | RuntimeException e) {
            throw new JsonParseException("Not a valid answer: " + body, e);
        }
        if (result == null) {
            throw new JsonParseException("Empty answer: " + body, null);
        }
        return result;
    }

    public static ApiResponse parseApiResponse(String body) throws JsonParseException {
        return parse(body, API_RESPONSE_READER);
    }
}
