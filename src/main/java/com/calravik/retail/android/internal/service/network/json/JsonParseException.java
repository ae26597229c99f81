package com.calravik.retail.android.internal.service.network.json;

/**
 * A server answer that is not the JSON expected.
 */
public final class JsonParseException extends Exception {
    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
