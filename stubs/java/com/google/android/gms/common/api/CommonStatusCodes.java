// Stand-in for Google Play services: status codes of results.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    /** The client is not connected (signed in). */
    public static final int SIGN_IN_REQUIRED = 4;
    /** The request cannot be done (unknown id, wrong state). */
    public static final int ERROR = 13;
}
