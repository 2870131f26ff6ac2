// Stand-in for Amazon GameCircle (game service): the player's own score and rank on a board.
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

public class GetPlayerScoreResponse extends RequestResponse {
    private final int mRank;
    private final long mScore;

    GetPlayerScoreResponse(ErrorCode error, int rank, long score) {
        super(error);
        mRank = rank;
        mScore = score;
    }

    public int getRank() {
        return mRank;
    }

    public long getScoreValue() {
        return mScore;
    }
}
