// Stand-in for Amazon GameCircle (game service): the features a game asks for at initialize.
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Achievements, Leaderboards
}
