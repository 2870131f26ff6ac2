// Stand-in for Amazon GameCircle (game service): the device's player, always signed in.
package com.amazon.ags.api.player;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.ErrorCode;

public class PlayerClient {
    private AGSignedInListener mListener;

    /** Kept; the sign-in state never changes, so it is never called. */
    public void setSignedInListener(AGSignedInListener listener) {
        mListener = listener;
    }

    public boolean isSignedIn() {
        return true;
    }

    public AGResponseHandle<RequestPlayerResponse> getLocalPlayer(Object... userData) {
        RequestPlayerResponse response = AmazonGamesClient.isInitialized()
                ? new RequestPlayerResponse(null, Player.LOCAL)
                : new RequestPlayerResponse(ErrorCode.SERVICE_NOT_READY, null);
        return new AGResponseHandle<RequestPlayerResponse>(response);
    }
}
