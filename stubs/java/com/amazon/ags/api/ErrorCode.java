// Stand-in for Amazon GameCircle (game service): why a request failed.
package com.amazon.ags.api;

public enum ErrorCode {
    /** The client was released or shut down, or the feature was not asked for at initialize. */
    SERVICE_NOT_READY,
    AUTHENTICATION_ERROR
}
