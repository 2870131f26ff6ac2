// Stand-in for Amazon GameCircle (game service): a player's score on a leaderboard.
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.player.Player;

public class Score {
    private final Player mPlayer;
    private final long mValue;

    Score(Player player, long value) {
        mPlayer = player;
        mValue = value;
    }

    public Player getPlayer() {
        return mPlayer;
    }

    public long getScoreValue() {
        return mValue;
    }
}
