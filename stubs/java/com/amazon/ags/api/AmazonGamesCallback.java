// Stand-in for Amazon GameCircle (game service): told when the client is ready.
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceNotReady(AmazonGamesStatus status);

    void onServiceReady(AmazonGamesClient client);
}
