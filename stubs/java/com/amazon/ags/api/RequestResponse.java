// Stand-in for Amazon GameCircle (game service): a request's outcome, an error code or none.
package com.amazon.ags.api;

public class RequestResponse {
    private final ErrorCode mError;

    public RequestResponse(ErrorCode error) {
        mError = error;
    }

    public boolean isError() {
        return mError != null;
    }

    public ErrorCode getError() {
        return mError;
    }
}
