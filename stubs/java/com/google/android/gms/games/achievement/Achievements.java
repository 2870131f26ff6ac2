// Stand-in for Google Play games: holder of the achievement results (calls are in Games).
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.Result;

public interface Achievements {
    interface UpdateAchievementResult extends Result {
        String getAchievementId();
    }
}
