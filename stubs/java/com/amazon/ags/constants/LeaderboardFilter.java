// Stand-in for Amazon GameCircle (game service): which scores a leaderboard request covers.
package com.amazon.ags.constants;

public enum LeaderboardFilter {
    GLOBAL_ALL_TIME, GLOBAL_WEEK
}
