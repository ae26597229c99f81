package com.calravik.retail.android.internal.model.response;

import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;

/**
 * The server's answer: whether the call succeeded, and if not, why. Filled in by the ResponseParser.
 */
public class ApiResponse {
    private boolean success;
    private Optional<String> message = Absent.instance();
    private Optional<String> errorType = Absent.instance();

    public final boolean isSuccess() {
        return success;
    }

    public final Optional<String> getMessage() {
        return message;
    }

    public final Optional<String> getErrorType() {
        return errorType;
    }
}
