// Stand-in for the Facebook SDK (sign-in service): a failure reported by the SDK.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
