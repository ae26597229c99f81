/*
 * Holds one HTTP answer as received: its status code, its body as text, and its headers keyed by
 * name, each with a list of values, all set once in the constructor.
 */
package com.calravik.retail.android.internal.network;

import java.util.List;
import java.util.Map;

public final class HttpResponse {
    private final int statusCode;
    private final String body;
    private final Map<String, List<String>> headers;

    public HttpResponse(int statusCode, String body, Map<String, List<String>> headers) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
