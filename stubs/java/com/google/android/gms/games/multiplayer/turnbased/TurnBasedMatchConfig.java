// Stand-in for Google Play games: who a new turn-based match is played with.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * No variant is kept here, unlike the real config's getVariant.
 */
public final class TurnBasedMatchConfig {
    private final ArrayList<String> mInvited;
    private final Bundle mAutoMatchCriteria;

    private TurnBasedMatchConfig(ArrayList<String> invited, Bundle autoMatchCriteria) {
        mInvited = invited;
        mAutoMatchCriteria = autoMatchCriteria;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ArrayList<String> getInvitedPlayerIds() {
        return mInvited;
    }

    /** Null when no seat is auto-matched. */
    public Bundle getAutoMatchCriteria() {
        return mAutoMatchCriteria;
    }

    public static final class Builder {
        private final ArrayList<String> mInvited = new ArrayList<String>();
        private Bundle mAutoMatchCriteria;

        public Builder addInvitedPlayers(ArrayList<String> playerIds) {
            mInvited.addAll(playerIds);
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle criteria) {
            mAutoMatchCriteria = criteria;
            return this;
        }

        public TurnBasedMatchConfig build() {
            return new TurnBasedMatchConfig(new ArrayList<String>(mInvited), mAutoMatchCriteria);
        }
    }
}
