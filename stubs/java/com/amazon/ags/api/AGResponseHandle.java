// Stand-in for Amazon GameCircle (game service): the pending answer of a request. The request is
// done when it is made; the callback gets the answer on the main looper.
package com.amazon.ags.api;

import android.os.Handler;
import android.os.Looper;

public class AGResponseHandle<T> {
    private final T mResponse;

    public AGResponseHandle(T response) {
        mResponse = response;
    }

    public void setCallback(final AGResponseCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onComplete(mResponse);
            }
        });
    }
}
