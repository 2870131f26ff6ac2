// Stand-in for Amazon GameCircle (game service): achievements of the device's one player. The
// best progress per achievement is kept in memory and logged (tag "AmazonGames"); 100 unlocks
// it. The overlay draws nothing.
package com.amazon.ags.api.achievements;

import android.util.Log;

import com.amazon.ags.api.AmazonGamesClient;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
    private static final Map<String, Float> sProgress = new HashMap<String, Float>();

    private final boolean mEnabled;

    /** enabled: achievements were asked for at initialize. */
    public AchievementsClient(boolean enabled) {
        mEnabled = enabled;
    }

    public void updateProgress(String achievementId, float percentComplete) {
        if (!mEnabled || !AmazonGamesClient.isInitialized()) {
            Log.w("AmazonGames", "Achievements not ready, progress of " + achievementId + " dropped");
            return;
        }
        Float kept = sProgress.get(achievementId);
        if (kept == null || percentComplete > kept) {
            sProgress.put(achievementId, Math.min(percentComplete, 100f));
        }
        Log.i("AmazonGames", "Achievement " + achievementId + " at " + sProgress.get(achievementId) + "%");
    }

    public void showAchievementsOverlay() {
    }
}
