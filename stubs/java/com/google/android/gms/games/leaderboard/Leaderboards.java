// Stand-in for Google Play games: holder of the leaderboard results (calls are in Games).
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.Result;

public interface Leaderboards {
    interface LoadScoresResult extends Result {
        LeaderboardScoreBuffer getScores();
    }

    interface SubmitScoreResult extends Result {
    }
}
