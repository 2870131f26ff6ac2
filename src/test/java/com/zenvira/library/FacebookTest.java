package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import com.zenvira.springer.Springer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Game services through Facebook, driven as the native game does through CoreActivity. */
public class FacebookTest extends AppTest {
    private static final String FB = "facebook";
    private static final String APP_ID = "4242";
    // The stand-in's one Facebook user.
    private static final String USER_ID = "100004815162342";
    private static final String FIRST_NAME = "Robin";
    private ActivityController<Springer> app;

    /** Logging off forgets the login, so no test starts with one remembered. */
    @After
    public void tearDown() {
        CoreActivity.logoffGame(FB, false);
        // Runs after the logoff, so the logoff still has a live activity.
        app.pause().stop().destroy();
    }

    private void open() {
        open(APP_ID);
    }

    private void open(String appId) {
        // The facebookId define sets which app the helper works for.
        app = start("facebook,facebookId=" + appId);
        assertTrue(CoreActivity.initApp("gameservices"));
        // Lets the work initApp posts finish before the test drives the helper.
        idle();
    }

    private static boolean logged(String text) {
        // Matches a whole message logged under the helper's tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FacebookHelper.TAG)) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loginScoresAndLogoff() throws IOException {
        open();
        // A cached photo keeps the helper from fetching the user's from graph.facebook.com.
        new File(app.get().getCacheDir(), "facebook-" + USER_ID + "-large.png").createNewFile();
        CoreActivity.loginGame(FB, true);
        idle();
        assertTrue(CoreActivity.isGameAuthenticated(FB));
        assertEquals(FIRST_NAME, CoreActivity.getGameUser(FB));
        assertEquals(USER_ID, CoreActivity.getGameUserId(FB));

        // The first score needs the publish permission, then is posted and the scores reloaded.
        CoreActivity.submitGameScore(FB, "", 50);
        idle();
        // Fields of one score: score, first name, 0, "facebook", user id, 0, 1.
        String line = "50," + FIRST_NAME + ",0,facebook," + USER_ID + ",0,1";
        assertEquals(line, CoreActivity.getGameScores(FB, ""));
        // Not busy once the score is posted and the scores reloaded.
        assertFalse(CoreActivity.isGameBusy(FB));

        // A lower score is not posted: the kept score stays 50.
        CoreActivity.submitGameScore(FB, "", 30);
        idle();
        // Reloaded so the check reads back what was kept, not what was sent.
        CoreActivity.reloadGameScores(FB, "");
        idle();
        assertEquals(line, CoreActivity.getGameScores(FB, ""));

        CoreActivity.logoffGame(FB, false);
        assertFalse(CoreActivity.isGameAuthenticated(FB));
        assertEquals("", CoreActivity.getGameUser(FB));
        assertEquals("", CoreActivity.getGameUserId(FB));
        // Logoff also drops the loaded scores.
        assertEquals("", CoreActivity.getGameScores(FB, ""));
    }

    @Test
    public void loginWithoutUiNeedsARememberedLogin() throws Exception {
        // An app of its own, so that its score is apart from the other tests'.
        String appId = "4343";
        open(appId);
        // Logs off first so no login remembered by another test is used.
        CoreActivity.logoffGame(FB, false);
        CoreActivity.loginGame(FB, false);
        idle();
        assertFalse(CoreActivity.isGameAuthenticated(FB));
        assertEquals("", CoreActivity.getGameUser(FB));

        // A login is remembered when the app closes its session at the end ...
        CoreActivity.loginGame(FB, true);
        idle();
        CoreActivity.submitGameScore(FB, "", 70);
        idle();
        app.pause().stop().destroy();
        // A new process: a new helper, which does not know the user's info yet.
        Field helper = FacebookHelper.class.getDeclaredField("mSharedHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        open(appId);
        assertTrue(CoreActivity.isGameAuthenticated(FB));
        assertFalse(CoreActivity.isGameBusy(FB));
        // A score sent before the user's info is known waits for it, then for the publish
        // permission; the game is not busy while that is asked for.
        CoreActivity.submitGameScore(FB, "", 80);
        // Runs only the first queued task, so busy can be checked before the rest of the flow.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(CoreActivity.isGameBusy(FB));
        idle();
        CoreActivity.reloadGameScores(FB, "");
        idle();
        assertEquals("80," + FIRST_NAME + ",0,facebook," + USER_ID + ",0,1", CoreActivity.getGameScores(FB, ""));

        // ... and forgotten on logoff.
        CoreActivity.logoffGame(FB, false);
        app.pause().stop().destroy();
        open(appId);
        CoreActivity.loginGame(FB, false);
        idle();
        assertFalse(CoreActivity.isGameAuthenticated(FB));
    }

    @Test
    public void messageShowsFeedDialog() {
        open();
        CoreActivity.sendGameMessage(FB, "friend", "Beat 50", "New record", "http://zenvira.com");
        idle();
        // Not logged in: no feed dialog is shown.
        assertEquals(null, ShadowDialog.getLatestDialog());

        CoreActivity.loginGame(FB, true);
        idle();
        CoreActivity.sendGameMessage(FB, "friend", "Beat 50", "New record", "http://zenvira.com");
        idle();
        AlertDialog feed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(feed.isShowing());
        // The dialog lists to, name, caption, description and link on their own lines.
        assertEquals("to: friend\nname: Springer\ncaption: New record\ndescription: Beat 50\n"
                + "link: http://zenvira.com", shadowOf(feed).getMessage().toString());
        feed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(feed.isShowing());
        assertTrue(logged("Facebook message successfully sent"));

        CoreActivity.sendGameMessage(FB, "friend", "Beat 60", "New record", "http://zenvira.com");
        idle();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every message opens a dialog of its own.
        assertNotSame(feed, second);
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(second.isShowing());
        assertTrue(logged("Facebook message cancelled by user pressing close button"));
    }
}
