package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenvira.springer.Springer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Game services through Google Play, driven as the native game does through CoreActivity. */
public class GPlusTest extends AppTest {
    private static final String GP = "gplus";
    // The stand-in's player.
    private static final String NAME = "Alex Hopper";
    private ActivityController<Springer> controller;
    private Springer activity;

    /** A new launch: a new helper singleton and a new activity, with the app's data kept. */
    private void launch() throws Exception {
        // Clears the static helper through reflection so sharedHelper builds a new one.
        // Preferences and other app data survive, which is what lets the next launch sign in
        // without a screen.
        Field helper = GPlusHelper.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        controller = start(GP);
        activity = controller.get();
        assertTrue(CoreActivity.initApp("gameservices"));
    }

    /** The screen the app started for result last; it must be there. */
    private ShadowActivity.IntentForResult screen() {
        // Each call takes the next queued screen off the queue, so a screen can be read only once.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(screen);
        return screen;
    }

    /** Closes a screen with the given result, as Android hands it back. */
    private void answer(ShadowActivity.IntentForResult screen, int resultCode, Intent data) {
        // The result is routed by the intent back to the request code it was started with.
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        idle();
    }

    /** Asks to sign in and answers the sign-in screen; returns that screen's request code. */
    private int signIn(int resultCode) {
        // With true the sign-in screen opens; with false no screen opens (see the asserts after
        // each loginGame(GP, false)).
        CoreActivity.loginGame(GP, true);
        idle();
        ShadowActivity.IntentForResult signIn = screen();
        answer(signIn, resultCode, null);
        return signIn.requestCode;
    }

    /** The opponent picker's answer: the friend picked. */
    private static Intent friendPicked() {
        // The picked id becomes the opponent's pid, and the opponent gets uid p_2.
        return new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList("friend_1")));
    }

    private static boolean logged(String text) {
        // Only messages under GPlusHelper.TAG are searched, and the text must match exactly.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GPlusHelper.TAG)) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void signsInThroughTheSignInScreenAndOut() throws Exception {
        launch();
        assertTrue(CoreActivity.isGameAvailable(GP));

        // Cancelled on the sign-in screen, whose request code is none of GPlusHelper's own.
        int requestCode = signIn(Activity.RESULT_CANCELED);
        assertTrue(requestCode < GPlusHelper.RC_SELECT_PLAYERS || requestCode > GPlusHelper.RC_SELECT_OTHER);
        assertFalse(CoreActivity.isGameAuthenticated(GP));
        // Signed out, the user is "", not null.
        assertEquals("", CoreActivity.getGameUser(GP));

        // A second sign-in uses the same request code.
        assertEquals(requestCode, signIn(Activity.RESULT_OK));
        assertTrue(CoreActivity.isGameAuthenticated(GP));
        assertTrue(CoreActivity.isGameUpdated(GP));
        assertEquals(NAME, CoreActivity.getGameUser(GP));
        assertFalse(CoreActivity.getGameUserId(GP).isEmpty());

        // The next launch signs in again without any screen.
        launch();
        CoreActivity.loginGame(GP, false);
        idle();
        assertTrue(CoreActivity.isGameAuthenticated(GP));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // After logging off, signing in needs the screen again.
        CoreActivity.logoffGame(GP, false);
        assertFalse(CoreActivity.isGameAuthenticated(GP));
        assertEquals("", CoreActivity.getGameUser(GP));
        CoreActivity.loginGame(GP, false);
        idle();
        // No screen opened here. Otherwise signIn below would take this screen off the queue
        // instead of its own.
        assertFalse(CoreActivity.isGameAuthenticated(GP));
        assertEquals(requestCode, signIn(Activity.RESULT_OK));
        assertTrue(CoreActivity.isGameAuthenticated(GP));
    }

    @Test
    public void submitsScoresUnlocksAwardsAndShares() throws Exception {
        launch();
        // The share screen opens while the client is not connected too.
        GPlusHelper.sharedHelper().sendMessage("friend_1", "Springer", "Springer", "Hi", "http://example.com/springer");
        // Reading it takes the share screen off the queue, so signIn below answers the sign-in
        // screen.
        assertEquals(GPlusHelper.RC_SELECT_OTHER, screen().requestCode);
        signIn(Activity.RESULT_OK);
        String id = CoreActivity.getGameUserId(GP);

        CoreActivity.submitGameScore(GP, "highscores", 1200);
        // Busy from the submit until idle runs the queued work.
        assertTrue(CoreActivity.isGameBusy(GP));
        idle();
        assertFalse(CoreActivity.isGameBusy(GP));
        CoreActivity.reloadGameScores(GP, "highscores");
        idle();
        // One line per score, each ending in a newline, with the player's id in the fifth field.
        assertEquals("1200," + NAME + ",0,gplus," + id + ",0,1\n", CoreActivity.getGameScores(GP, "highscores"));

        // A board with no string resource has no id: nothing is sent.
        CoreActivity.submitGameScore(GP, "nosuchboard", 5000);
        // Not busy: the unknown board is refused before anything is queued.
        assertFalse(CoreActivity.isGameBusy(GP));
        assertTrue(logged("Failed to retrieve leaderboard id for nosuchboard"));
        idle();
        assertEquals("", CoreActivity.getGameScores(GP, "nosuchboard"));

        CoreActivity.showGameScores(GP, "highscores");
        assertEquals(GPlusHelper.RC_SELECT_LEADERBOARD, screen().requestCode);

        // The award's id is the string resource achievement_<award>.
        String awardId = activity.getString(activity.getResources()
                .getIdentifier("achievement_first_game", "string", activity.getPackageName()));
        CoreActivity.submitGameAward(GP, "first_game");
        assertTrue(CoreActivity.isGameBusy(GP));
        idle();
        assertFalse(CoreActivity.isGameBusy(GP));
        assertTrue(logged("Successfully unlocked achievement with id: " + awardId));
        CoreActivity.showGameAwards(GP);
        assertEquals(GPlusHelper.RC_SELECT_AWARDS, screen().requestCode);

        assertTrue(CoreActivity.canGameMessage(GP));
        CoreActivity.sendGameMessage(GP, id, "Beat my score", "Springer", "http://example.com/springer");
        ShadowActivity.IntentForResult share = screen();
        assertEquals(GPlusHelper.RC_SELECT_OTHER, share.requestCode);
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals("Beat my score", share.intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playsATurnBasedMatch() throws Exception {
        launch();
        signIn(Activity.RESULT_OK);
        assertTrue(CoreActivity.canGameMatch(GP));
        // Earlier matches may already count, so only differences from this value are checked.
        int before = CoreActivity.getGameMatchCount(GP);

        // Picking no one makes no match.
        CoreActivity.newGameMatch(GP);
        ShadowActivity.IntentForResult select = screen();
        assertEquals(GPlusHelper.RC_SELECT_PLAYERS, select.requestCode);
        answer(select, Activity.RESULT_CANCELED, null);
        assertFalse(CoreActivity.haveGameMatch(GP));

        // A friend picked: a new match, the player's turn.
        CoreActivity.newGameMatch(GP);
        Intent picked = friendPicked();
        answer(screen(), Activity.RESULT_OK, picked);
        assertTrue(CoreActivity.haveGameMatch(GP));
        StringParams data = new StringParams(CoreActivity.getGameMatch(GP));
        assertEquals("gplus", data.get("handle"));
        assertEquals("p_1", data.get("uid"));
        assertEquals("p_1", data.get("turn"));
        assertEquals(NAME, data.get("player.name.1"));
        assertEquals("p_2", data.get("player.uid.2"));
        assertEquals("friend_1", data.get("player.pid.2"));
        // "update" counts the writes to a match: 0 when new, 1 after the turn, 2 after the finish.
        assertEquals("0", data.get("update"));
        String firstMatch = data.get("matchid");
        assertTrue(data.validChecksum());
        // A string without its checksum is rejected.
        assertFalse(new StringParams("turn:p_1").validChecksum());

        // The count is refreshed when a games screen closes normally.
        CoreActivity.showGameScores(GP, "");
        answer(screen(), Activity.RESULT_OK, null);
        assertEquals(before + 1, CoreActivity.getGameMatchCount(GP));

        // A turn hands the match to the friend, who takes it: the player's turn again.
        data.add("move", "e2e4");
        CoreActivity.setGameMatch(GP, data.encode());
        idle();
        data = new StringParams(CoreActivity.getGameMatch(GP));
        assertEquals("p_2", data.get("turn"));
        assertEquals("1", data.get("update"));
        assertEquals("e2e4", data.get("move"));
        // A turn leaves the match count unchanged.
        assertEquals(before + 1, CoreActivity.getGameMatchCount(GP));

        // A win finishes it: the friend lost.
        data.set("gameState", "win");
        CoreActivity.setGameMatch(GP, data.encode());
        idle();
        assertTrue(logged("Successfully finished game..."));
        data = new StringParams(CoreActivity.getGameMatch(GP));
        assertEquals("win", data.get("player.state.1"));
        assertEquals("lost", data.get("player.state.2"));
        assertEquals("2", data.get("update"));

        // A match quit before any turn has no data yet: it is cancelled instead.
        CoreActivity.newGameMatch(GP);
        answer(screen(), Activity.RESULT_OK, picked);
        data = new StringParams(CoreActivity.getGameMatch(GP));
        // Each new match gets its own id.
        assertNotEquals(firstMatch, data.get("matchid"));
        data.set("gameState", "quit");
        CoreActivity.setGameMatch(GP, data.encode());
        idle();
        assertTrue(logged("Successfully cancelled the match."));
        assertEquals(before, CoreActivity.getGameMatchCount(GP));

        // Signing out inside a games screen (result 10001) logs the player out here too.
        CoreActivity.newGameMatch(GP);
        // The picker closed with 10001 instead of a pick.
        answer(screen(), 10001, null);
        assertFalse(CoreActivity.isGameAuthenticated(GP));
    }

    @Test
    public void aPickerThatCoversTheGameStillMakesTheMatch() throws Exception {
        launch();
        signIn(Activity.RESULT_OK);
        CoreActivity.newGameMatch(GP);
        ShadowActivity.IntentForResult select = screen();
        // The picker covers the game: Android stops it, then starts it before handing the result.
        controller.pause().stop().restart();
        answer(select, Activity.RESULT_OK, friendPicked());
        // Resume comes after the result, as on a device.
        controller.resume();
        idle();
        assertTrue(CoreActivity.haveGameMatch(GP));
        assertTrue(CoreActivity.isGameAuthenticated(GP));
        assertEquals(NAME, CoreActivity.getGameUser(GP));

        // Logging off signs out of games: the next sign-in needs the screen.
        CoreActivity.logoffGame(GP, false);
        // signIn fails in screen() if no sign-in screen opens.
        signIn(Activity.RESULT_OK);
        assertTrue(CoreActivity.isGameAuthenticated(GP));
    }

    @Test
    public void theFriendsTurnComesBackAsANotification() throws Exception {
        launch();
        signIn(Activity.RESULT_OK);
        CoreActivity.newGameMatch(GP);
        answer(screen(), Activity.RESULT_OK, friendPicked());
        StringParams data = new StringParams(CoreActivity.getGameMatch(GP));
        // Creating a match raises no turn notification.
        assertFalse(CoreActivity.haveGameTurnNotification(GP));

        data.add("move", "e2e4");
        CoreActivity.setGameMatch(GP, data.encode());
        idle();
        assertTrue(CoreActivity.haveGameTurnNotification(GP));
        // The description names the opponent by pid.
        assertEquals("It is your turn against friend_1. Play now?", CoreActivity.getGameTurnDescription(GP));
        // The notification id is the match id.
        assertEquals(data.get("matchid"), CoreActivity.getGameNotificationId(GP));
        CoreActivity.setupGameNotificationMatch(GP);
        // Setting up the match from the notification clears the notification.
        assertFalse(CoreActivity.haveGameTurnNotification(GP));
        data = new StringParams(CoreActivity.getGameMatch(GP));
        assertEquals("e2e4", data.get("move"));

        // The stand-in's friend leaves the data as it was: the game gives itself the turn back.
        data.set("turn", "p_1");
        CoreActivity.setGameMatch(GP, data.encode());
        idle();
        assertTrue(CoreActivity.haveGameTurnNotification(GP));
        CoreActivity.deleteGameTurnNotification(GP);
        assertFalse(CoreActivity.haveGameTurnNotification(GP));
        // After deleting, the id is "", not null.
        assertEquals("", CoreActivity.getGameNotificationId(GP));
    }
}
