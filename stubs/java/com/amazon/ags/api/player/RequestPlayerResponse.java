// Stand-in for Amazon GameCircle (game service): the answer to a local player request.
package com.amazon.ags.api.player;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

public class RequestPlayerResponse extends RequestResponse {
    private final Player mPlayer;

    RequestPlayerResponse(ErrorCode error, Player player) {
        super(error);
        mPlayer = player;
    }

    public Player getPlayer() {
        return mPlayer;
    }
}
