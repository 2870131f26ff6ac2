// Stand-in for Google Play games: a player's seat in a match.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

public interface Participant {
    Player getPlayer();

    String getDisplayName();

    String getParticipantId();
}
