// Stand-in for the Facebook SDK (sign-in service): the error in a Graph response.
package com.facebook;

public class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** The stand-in carries no user-facing error texts, so no error asks to be shown. */
    public boolean shouldNotifyUser() {
        return false;
    }

    /**
     * Always 0; the SDK returns a string resource id.
     */
    public int getUserActionMessageId() {
        return 0;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: code " + errorCode + ", " + errorMessage + "}";
    }
}
