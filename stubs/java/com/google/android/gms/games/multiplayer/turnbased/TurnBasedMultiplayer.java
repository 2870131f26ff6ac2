// Stand-in for Google Play games: holder of the turn-based results (calls are in Games).
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.common.api.Result;

public interface TurnBasedMultiplayer {
    interface InitiateMatchResult extends Result {
        TurnBasedMatch getMatch();
    }

    interface UpdateMatchResult extends Result {
        TurnBasedMatch getMatch();
    }

    interface CancelMatchResult extends Result {
    }

    interface LoadMatchesResult extends Result {
        LoadMatchesResponse getMatches();
    }
}
