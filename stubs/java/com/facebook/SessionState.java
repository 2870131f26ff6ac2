// Stand-in for the Facebook SDK (sign-in service): the states a Session goes through.
package com.facebook;

public enum SessionState {
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED
}
