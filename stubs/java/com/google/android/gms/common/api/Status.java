// Stand-in for Google Play services: the status every result carries.
package com.google.android.gms.common.api;

public final class Status {
    private final int mCode;

    public Status(int code) {
        mCode = code;
    }

    public int getStatusCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mCode + "}";
    }
}
