package com.calravik.retail.android.internal.network;

import com.calravik.retail.android.internal.util.Optional;

/**
 * Result of a request: a 2xx response, or a failure with the response or the error.
 */
public interface HttpCallback {
    void onSuccess(HttpResponse response);

    void onFailure(Optional<HttpResponse> response, Optional<Exception> error);
}
