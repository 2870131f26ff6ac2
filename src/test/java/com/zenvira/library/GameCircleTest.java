package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.amazon.ags.api.AmazonGamesClient;
import com.zenvira.springer.Springer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Game services through GameCircle, reached the way the native game reaches them. */
public class GameCircleTest extends AppTest {
    private static final String GC = "gamecircle";
    private static final String ALIAS = "FireRider";
    /**
     * GameCircle starts only when the leaderboard and achievement keys are both present (see the
     * last test).
     */
    private static final String CONFIGURED = "gamecircle,gamecircleLeaderboard,gamecircleAchievements,amazon";

    /** Each test starts with a new helper singleton and no GameCircle client, as on a new launch. */
    @Before
    public void freshHelper() throws Exception {
        Field helper = GameCircleHelper.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        // Also makes isInitialized false at the start of each test.
        AmazonGamesClient.shutdown();
    }

    /** The profile is polled on the helper's timer thread: idle until its answer has come in. */
    private static String awaitUser() throws InterruptedException {
        // The wait is capped at 300 rounds of 10 ms, about 3 s. On timeout the user is still ""
        // and the caller's assert fails.
        for (int i = 0; i < 300 && CoreActivity.getGameUser(GC).isEmpty(); i++) {
            idle();
            Thread.sleep(10);
        }
        return CoreActivity.getGameUser(GC);
    }

    @Test
    public void signsInOnResumeSubmitsScoresAndAwards() throws Exception {
        start(CONFIGURED);
        assertTrue(CoreActivity.initApp("gameservices"));
        assertEquals(ALIAS, awaitUser());
        assertTrue(CoreActivity.isGameAuthenticated(GC));

        CoreActivity.submitGameScore(GC, "distance", 500);
        idle();
        assertFalse(CoreActivity.isGameBusy(GC));
        // Weekly list first (the player's row marked local), then the player's own all-time line.
        String line = "500," + ALIAS + ",0,gamecircle," + ALIAS + ",0,1\n";
        // The same line appears twice: once in the weekly list and once as the all-time line.
        assertEquals(line + line, CoreActivity.getGameScores(GC, "distance"));

        // A score of 0 is kept by the service but left out of both parts.
        CoreActivity.submitGameScore(GC, "zero", 0);
        idle();
        assertEquals("", CoreActivity.getGameScores(GC, "zero"));

        // The overlays list what the service keeps.
        CoreActivity.showGameScores(GC, "distance");
        idle();
        assertTrue(overlay().contains("distance: 500"));
        CoreActivity.submitGameAward(GC, "first_jump");
        CoreActivity.showGameAwards(GC);
        idle();
        assertTrue(overlay().contains("first_jump: 100.0%"));
    }

    private static String overlay() {
        // The cast fails if the latest dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void logoffClearsUserAndStopsAutoInitUntilNextLogin() throws Exception {
        ActivityController<Springer> controller = start(CONFIGURED);
        CoreActivity.initApp("gameservices");
        assertEquals(ALIAS, awaitUser());

        CoreActivity.logoffGame(GC, false);
        assertEquals("", CoreActivity.getGameUser(GC));
        assertFalse(CoreActivity.isGameAuthenticated(GC));

        // Resuming after a log-off must not start GameCircle again.
        controller.pause().resume();
        idle();
        assertFalse(AmazonGamesClient.isInitialized());
        assertEquals("", CoreActivity.getGameUser(GC));

        // Logging in again starts GameCircle and brings the player back.
        CoreActivity.loginGame(GC, false);
        // Even with false, loginGame starts GameCircle again after a log-off.
        assertEquals(ALIAS, awaitUser());
    }

    @Test
    public void withoutLeaderboardsOrAchievementsNothingStarts() throws Exception {
        start("gamecircle");
        CoreActivity.initApp("gameservices");
        idle();
        assertFalse(AmazonGamesClient.isInitialized());

        CoreActivity.loginGame(GC, true);
        idle();
        // Without those keys even an interactive login starts nothing and never turns busy.
        assertFalse(AmazonGamesClient.isInitialized());
        assertFalse(CoreActivity.isGameBusy(GC));
        assertEquals("", CoreActivity.getGameUser(GC));
    }
}
