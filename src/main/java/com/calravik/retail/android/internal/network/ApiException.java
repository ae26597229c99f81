/*
 * Builds a runtime exception whose message joins an optional server message and an optional error
 * type, using fixed fallback text for whichever part is absent.
 */
package com.calravik.retail.android.internal.network;

import com.calravik.retail.android.internal.util.Optional;

/**
 * Any errors returned by API calls.
 */
public class ApiException extends RuntimeException {

    private ApiException(String message) {
        super(message);
    }

    public ApiException(){}

    public ApiException(Optional<String> msg, Optional<String> type) {
        this(buildMessage(msg, type));
    }

    /**
     * Example: an absent message with type "401" gives "No message<401>".
     */
    private static String buildMessage(Optional<String> msg, Optional<String> type) {
        return (msg.isEmpty()? "No message": msg.get()) + "<" + (type.isEmpty() ? "Unknown" : type.get()) + ">";
    }
}
