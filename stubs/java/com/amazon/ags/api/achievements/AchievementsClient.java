// Stand-in for Amazon GameCircle (game service): achievements of the device's one player. The
// best progress per achievement is kept in memory and logged (tag "AmazonGames"); 100 unlocks
// it. The overlay is a plain dialog listing each achievement's kept progress.
package com.amazon.ags.api.achievements;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.ags.api.AmazonGamesClient;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AchievementsClient {
    private static final Map<String, Float> sProgress = new HashMap<String, Float>();

    private final Activity mActivity;
    private final boolean mEnabled;

    /** enabled: achievements were asked for at initialize. */
    public AchievementsClient(Activity activity, boolean enabled) {
        mActivity = activity;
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

    /** Shows each achievement's kept progress, on the main looper. */
    public void showAchievementsOverlay() {
        final StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Float> kept : new TreeMap<String, Float>(sProgress).entrySet()) {
            text.append(kept.getKey()).append(": ").append(kept.getValue()).append("%\n");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                new AlertDialog.Builder(mActivity).setTitle("Achievements")
                        .setMessage(text.toString().trim()).setPositiveButton("OK", null).show();
            }
        });
    }
}
