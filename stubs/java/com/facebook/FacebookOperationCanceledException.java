// Stand-in for the Facebook SDK (sign-in service): the user cancelled an operation.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
