// Stand-in for Amazon GameCircle (game service): leaderboards of the device's one player. The
// player's best score per leaderboard is kept in memory, as the service would keep it; every
// kept score counts as this week's. The overlay is a plain dialog listing each board's kept score.
package com.amazon.ags.api.leaderboards;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.constants.LeaderboardFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LeaderboardsClient {
    /**
     * Static, so every client shares the kept scores, and they last only as long as the process;
     * the service keeps them on its side.
     */
    private static final Map<String, Long> sBest = new HashMap<String, Long>();

    private final Activity mActivity;
    private final boolean mEnabled;

    /** enabled: leaderboards were asked for at initialize. */
    public LeaderboardsClient(Activity activity, boolean enabled) {
        mActivity = activity;
        mEnabled = enabled;
    }

    private ErrorCode error() {
        return mEnabled && AmazonGamesClient.isInitialized() ? null : ErrorCode.SERVICE_NOT_READY;
    }

    public AGResponseHandle<SubmitScoreResponse> submitScore(String leaderboardId, long score) {
        ErrorCode error = error();
        Long best = sBest.get(leaderboardId);
        if (error == null && (best == null || score > best)) {
            sBest.put(leaderboardId, score);
        }
        return new AGResponseHandle<SubmitScoreResponse>(new SubmitScoreResponse(error));
    }

    /** Rank 1 with the kept score; rank and score 0 when the player has none. */
    public AGResponseHandle<GetPlayerScoreResponse> getLocalPlayerScore(
            String leaderboardId, LeaderboardFilter filter, Object... userData) {
        ErrorCode error = error();
        Long best = error == null ? sBest.get(leaderboardId) : null;
        GetPlayerScoreResponse response = best == null
                ? new GetPlayerScoreResponse(error, 0, 0)
                : new GetPlayerScoreResponse(null, 1, best);
        return new AGResponseHandle<GetPlayerScoreResponse>(response);
    }

    public AGResponseHandle<GetScoresResponse> getScores(
            String leaderboardId, LeaderboardFilter filter, Object... userData) {
        ErrorCode error = error();
        List<Score> scores = null;
        if (error == null) {
            scores = new ArrayList<Score>();
            Long best = sBest.get(leaderboardId);
            if (best != null) {
                scores.add(new Score(Player.LOCAL, best));
            }
        }
        return new AGResponseHandle<GetScoresResponse>(new GetScoresResponse(error, scores));
    }

    /** Shows each board's kept score, on the main looper. */
    public void showLeaderboardsOverlay() {
        final StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Long> best : new TreeMap<String, Long>(sBest).entrySet()) {
            text.append(best.getKey()).append(": ").append(best.getValue()).append('\n');
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                new AlertDialog.Builder(mActivity).setTitle("Leaderboards")
                        .setMessage(text.toString().trim()).setPositiveButton("OK", null).show();
            }
        });
    }
}
