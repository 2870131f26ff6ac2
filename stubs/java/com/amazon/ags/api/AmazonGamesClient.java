// Stand-in for Amazon GameCircle (game service): a Fire device signed in to one Amazon player.
// initialize() makes a client that is ready once onServiceReady has been delivered on the main
// looper; release() and shutdown() end it. The overlays are plain dialogs on the activity given to
// initialize().
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.PlayerClient;

import java.util.EnumSet;

public class AmazonGamesClient {
    private static volatile AmazonGamesClient sInstance;
    private static volatile boolean sReady;

    private final PlayerClient mPlayers = new PlayerClient();
    private final LeaderboardsClient mLeaderboards;
    private final AchievementsClient mAchievements;
    private PopUpLocation mPopUpLocation;

    private AmazonGamesClient(Activity activity, EnumSet<AmazonGamesFeature> features) {
        mLeaderboards = new LeaderboardsClient(activity, features.contains(AmazonGamesFeature.Leaderboards));
        mAchievements = new AchievementsClient(activity, features.contains(AmazonGamesFeature.Achievements));
    }

    public static void initialize(Activity activity, final AmazonGamesCallback callback,
                                  EnumSet<AmazonGamesFeature> features) {
        final AmazonGamesClient client = new AmazonGamesClient(activity, features);
        sInstance = client;
        sReady = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // A release before the service answered leaves this client unused.
                if (sInstance == client) {
                    sReady = true;
                    callback.onServiceReady(client);
                }
            }
        });
    }

    public static boolean isInitialized() {
        return sReady;
    }

    public static AmazonGamesClient getInstance() {
        return sReady ? sInstance : null;
    }

    public static void release() {
        sReady = false;
        sInstance = null;
    }

    public static void shutdown() {
        release();
    }

    /** No error while this client is ready. */
    private static RequestResponse outcome() {
        return new RequestResponse(sReady ? null : ErrorCode.SERVICE_NOT_READY);
    }

    public void setPopUpLocation(PopUpLocation location) {
        mPopUpLocation = location;
    }

    public PlayerClient getPlayerClient() {
        return mPlayers;
    }

    public LeaderboardsClient getLeaderboardsClient() {
        return mLeaderboards;
    }

    public AchievementsClient getAchievementsClient() {
        return mAchievements;
    }

    public AGResponseHandle<RequestResponse> showGameCircle(Object... userData) {
        return new AGResponseHandle<RequestResponse>(outcome());
    }

    /** The player is already signed in, so the page has nothing to do. */
    public AGResponseHandle<RequestResponse> showSignInPage(Object... userData) {
        return new AGResponseHandle<RequestResponse>(outcome());
    }
}
