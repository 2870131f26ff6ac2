// Stand-in for Amazon GameCircle (game service): an Amazon player.
package com.amazon.ags.api.player;

public class Player {
    /** The one player the device is signed in to. */
    public static final Player LOCAL = new Player("amzn1.account.SPRINGER7F3K", "FireRider");

    private final String mPlayerId;
    private final String mAlias;

    private Player(String playerId, String alias) {
        mPlayerId = playerId;
        mAlias = alias;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getAlias() {
        return mAlias;
    }
}
