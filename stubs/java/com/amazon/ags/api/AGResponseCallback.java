// Stand-in for Amazon GameCircle (game service): receives a request's response.
package com.amazon.ags.api;

public interface AGResponseCallback<T> {
    void onComplete(T response);
}
