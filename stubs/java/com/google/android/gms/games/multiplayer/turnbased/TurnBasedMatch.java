// Stand-in for Google Play games: a turn-based match as the service last answered it.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcelable;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public interface TurnBasedMatch extends Parcelable {
    int MATCH_STATUS_ACTIVE = 1;
    int MATCH_STATUS_COMPLETE = 2;
    int MATCH_STATUS_CANCELED = 4;

    int MATCH_TURN_STATUS_INVITED = 0;
    int MATCH_TURN_STATUS_MY_TURN = 1;
    int MATCH_TURN_STATUS_THEIR_TURN = 2;
    int MATCH_TURN_STATUS_COMPLETE = 3;

    String getMatchId();

    int getStatus();

    /** The turn status for the device's player. */
    int getTurnStatus();

    ArrayList<String> getParticipantIds();

    /** Null when no participant has that id. */
    Participant getParticipant(String participantId);

    /** Null when the player is not in this match. */
    String getParticipantId(String playerId);

    byte[] getData();

    String getLastUpdaterId();
}
