// Stand-in for Google Play games: the matches and invitations a load found.
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.multiplayer.InvitationBuffer;

public final class LoadMatchesResponse {
    /**
     * Only my-turn matches are kept; the real response also holds others.
     */
    private final TurnBasedMatchBuffer mMyTurn;
    private final InvitationBuffer mInvitations;

    public LoadMatchesResponse(TurnBasedMatchBuffer myTurn, InvitationBuffer invitations) {
        mMyTurn = myTurn;
        mInvitations = invitations;
    }

    public TurnBasedMatchBuffer getMyTurnMatches() {
        return mMyTurn;
    }

    public InvitationBuffer getInvitations() {
        return mInvitations;
    }

    public void close() {
        mMyTurn.close();
        mInvitations.close();
    }
}
