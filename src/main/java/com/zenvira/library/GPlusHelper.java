package com.zenvira.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class GPlusHelper implements OnTurnBasedMatchUpdateReceivedListener, OnInvitationReceivedListener {

    public static final String TAG = "GPlusHelper";

    /**
     * Single shared instance, created lazily by `sharedHelper()` and kept for the life of the
     * process.
     */
    private static GPlusHelper mHelper = null;

    /**
     * Written into the "p" field of every newly created match data by `createNewMatchData()`, so
     * changing it affects only matches whose data is created afterwards.
     */
    private static int PROTOCOL_VERSION = 2;

    /**
     * Request codes passed to `startActivityForResult()` by the UI-launching methods and matched
     * again in `handleOnActivityResult()`; `RC_SELECT_OTHER` is the code used by `sendMessage()`.
     */
    public final static int RC_SELECT_PLAYERS = 1000;
    public final static int RC_SELECT_MATCH = 1001;
    public final static int RC_SELECT_AWARDS = 1002;
    public final static int RC_SELECT_LEADERBOARD = 1003;
    public final static int RC_SELECT_OTHER = 1004;

    /**
     * When set, `sendMessage()` points the PLAY call-to-action at this URL instead of at the
     * shared link.
     */
    public static String storeUrl = null;

    /**
     * `photoSize` is appended as "?sz=" to profile photo URLs before downloading; `thumbnailSize`
     * is handed to the downloader for the small copy.
     */
    public static int photoSize = 512;
    public static int thumbnailSize = 64;

    /**
     * Created by `setup()`; until then, nearly every public method only logs an error and returns
     * an empty or false result.
     */
    private GoogleGameHelper mGoogleHelper = null;
    /**
     * Set by `setup()` and `handleOnStart()` and cleared by `handleOnStop()`; it supplies
     * preferences, resources, the cache directory and the Activity used to launch Games UI
     * screens.
     */
    private Activity mActivityContext = null;

    // other fields
    private Downloader downloader;
    /**
     * True while a sign-in, score or achievement request is outstanding; the matching result
     * callback sets it back to false.
     */
    private boolean mBusy = false;
    /**
     * Set whenever an asynchronous result or a login/logout changes visible state; `isUpdated()`
     * returns it and resets it, so each change is reported once.
     */
    private boolean mUpdated = false;
    private boolean mRefreshScores = false;
    /**
     * Maps the leaderboard resource name (not the service id) to the CSV text built by
     * `refreshScores()`; logout clears it.
     */
    private Map<String, String> mScores = new HashMap<String, String>();
    /**
     * Player id to display name, filled from leaderboard entries; `getDisplayName()` reads it to
     * pick a share recipient, and logout clears it.
     */
    private Map<String, String> mUsers = new HashMap<String, String>();
    /**
     * The match that `getMatch()` and `setMatch()` operate on; it is replaced by a selected,
     * created or accepted match, or by the match returned from a server update.
     */
    private TurnBasedMatch mCurrentMatch = null;
    /**
     * Number of matches waiting on the local player (my turn plus invitations), recomputed by
     * `refreshActiveMatchCount()` and decremented immediately when a turn is submitted or a match
     * is finished or cancelled.
     */
    private int mActiveMatches = 0;
    /**
     * Added to `mActiveMatches` by `getMatchCount()`.
     */
    private int mActiveInvites = 0;
    /**
     * Match id to the newest encoded data this device has produced or accepted. Every read and
     * write synchronizes on the map itself, and `getMatch()` uses it so a local submit is not lost
     * while the server copy is still older.
     */
    private Map<String, String> mDataCache = new HashMap<String, String>();
    /**
     * True from the moment a turn, finish or cancel request is sent until its callback runs; while
     * it is set, `setupMatch()` does not initialize the "turn" field.
     */
    private boolean mSubmittingMatch = false;
    /**
     * Invitation from the most recent `onInvitationReceived()` call. It takes precedence over
     * `mNotificationMatch` in every notification method, and `setupNotificationMatch()` or
     * `deleteTurnNotification()` clears it.
     */
    private Invitation mNotificationInvite = null;
    /**
     * Match that arrived at sign-in or through an update in which the local player is invited or
     * has the turn; it waits here until the game picks it up.
     */
    private TurnBasedMatch mNotificationMatch = null;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized GPlusHelper sharedHelper() {
        if (mHelper == null) {
            mHelper = new GPlusHelper();
        }
        return mHelper;
    }

    public static void setProtocolVersion(int protocol) {
        PROTOCOL_VERSION = protocol;
    }

    /**
     * Persists the flag with `commit()`, so it is written before the call returns. With no
     * Activity attached, nothing is written and the stored value stays as it was.
     */
    private void setLoggedIn(boolean loggedIn) {
        if (mActivityContext != null) {
            SharedPreferences prefs = mActivityContext.getSharedPreferences("gplus", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("logged_in", loggedIn).commit();
        }
    }

    /**
     * Returns false whenever no Activity is attached, so `isAuthenticated()` is false between
     * `handleOnStop()` and the next `handleOnStart()`.
     */
    private boolean isLoggedIn() {
        if (mActivityContext != null) {
            SharedPreferences prefs = mActivityContext.getSharedPreferences("gplus", Context.MODE_PRIVATE);
            return prefs.getBoolean("logged_in", false);
        }
        else {
            return false;
        }
    }

    /**
     * Must be called before any other method. It creates the `GoogleGameHelper` with the Activity
     * and the value 3, and registers the sign-in callbacks. Connecting on start is turned off, so
     * a connection is made only through `login()`.
     */
    public void setup(Activity activity) {
        mActivityContext = activity;
        // games and plus clients
        mGoogleHelper = new GoogleGameHelper(activity, 3);
        // Both outcomes clear `mBusy`, raise `mUpdated` and re-enable error dialogs; the dialogs
        // are switched off for silent reconnects in `login()`.
        mGoogleHelper.setup(new GoogleGameHelper.GameHelperListener() {
            public void onSignInFailed() {
                CoreActivity.sendGAEvent("social", "gplus", "login: auth failed");
                Log.d(TAG, "Sign in failed.");
                // Clearing the stored flag stops later `login(false)` calls from attempting a
                // silent connect that just failed.
                setLoggedIn(false);
                mBusy = false;
                mUpdated = true;
                mGoogleHelper.setShowErrorDialogs(true);
            }

            public void onSignInSucceeded() {
                CoreActivity.sendGAEvent("social", "gplus", "login: auth succeeded");
                Log.d(TAG, "Sign in succeeded.");
                setLoggedIn(true);
                mBusy = false;
                mUpdated = true;
                mGoogleHelper.setShowErrorDialogs(true);

                // The match and invitation listeners are registered only once the client is
                // connected; from then on, this object receives the `onTurnBasedMatch*` and
                // `onInvitation*` callbacks.
                Games.TurnBasedMultiplayer.registerMatchUpdateListener(mGoogleHelper.getApiClient(), GPlusHelper.this);
                Games.Invitations.registerInvitationListener(mGoogleHelper.getApiClient(), GPlusHelper.this);

                // Runs after `setLoggedIn(true)`, so the `isAuthenticated()` check inside it can
                // pass.
                refreshActiveMatchCount();

                // fetch user info so we can display it later
                Player localPlayer = Games.Players.getCurrentPlayer(mGoogleHelper.getApiClient());
                // Starts caching the local player's photo so it is ready when scores or matches
                // are shown.
                if (localPlayer != null) {
                    fetchProfilePicIfNeeded(localPlayer);
                }

                // A match the helper already holds at sign-in becomes the pending notification,
                // which `setupNotificationMatch()` later turns into the current match.
                if (mGoogleHelper.hasTurnBasedMatch()) {
                    mNotificationMatch = mGoogleHelper.getTurnBasedMatch();
                    Log.d(TAG, "Found match on sign in with id: " + mNotificationMatch.getMatchId());
                }
                return;
            }
        });
        // Debug logging is switched on after connecting on start has been disabled.
        mGoogleHelper.setConnectOnStart(false);
        mGoogleHelper.enableDebugLog(true);
    }

    /**
     * Call from the Activity's `onStart()`. It re-attaches the Activity, which may be a new
     * instance, and forwards the start to the helper, with auto-connect disabled again first.
     */
    public void handleOnStart(Activity activity) {
        mActivityContext = activity;
        if (mGoogleHelper == null) {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
        }
        else {
            mGoogleHelper.setConnectOnStart(false);
            mGoogleHelper.onStart(activity);
        }
        return;
    }

    /**
     * Call from the Activity's `onStop()`. Dropping the Activity makes context-dependent calls log
     * and return, and makes `isAuthenticated()` report false until the next start.
     */
    public void handleOnStop() {
        mActivityContext = null;
        if (mGoogleHelper == null) {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
        }
        else {
            mGoogleHelper.onStop();
        }
        return;
    }

    /**
     * Call from the Activity's `onActivityResult()`; a true return means the result was consumed.
     * Player and match selection are handled here, the three Games UI codes are handled here
     * unless the result is OK, and everything else goes to `GoogleGameHelper`.
     */
    public boolean handleOnActivityResult(int reqCode, int resultCode, Intent data) {
        Log.d(TAG, "handleOnActivityResult reqCode = " + reqCode + " resultCode = " + resultCode + " data = " + data);

        // handle our special activity codes
        boolean handled = false;
        if ( mGoogleHelper == null ) {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            handled = false;
        }
        else if ( reqCode == RC_SELECT_PLAYERS ) {
            // user finished selecting players
            if ( resultCode != Activity.RESULT_OK ) {
                // The result code 10001 leads to `fakeLogout()`; any other non-OK result is
                // treated as a cancel. Either way, the result counts as handled.
                if ( resultCode == 10001 ) {
                    Log.d(TAG, "User signed out of games services");
                    fakeLogout();
                }
                else {
                    Log.d(TAG, "User canceled player select.");
                }
                handled = true;
            }
            else {
                // On OK, the intent extras carry the chosen players and auto-match range used to
                // create the match.
                createMatchFromResponse(data);
                handled = true;
            }
        }
        else if ( reqCode == RC_SELECT_MATCH ) {
            // user finished selecting a match

            if ( resultCode != Activity.RESULT_OK ) {
                if ( resultCode == 10001 ) {
                    Log.d(TAG, "User signed out of games services");
                    fakeLogout();
                }
                else {
                    Log.d(TAG, "User canceled match select.");
                }
                handled = true;
            }
            else {
                // The inbox returns the chosen match as a parcelable extra under
                // "turn_based_match".
                mCurrentMatch = data.getParcelableExtra("turn_based_match");
                if ( mCurrentMatch != null ) {
                    Log.d(TAG, "Selected match with id: " + mCurrentMatch.getMatchId());
                    // a completed match where it is still our turn gets finished here
                    int matchStatus = mCurrentMatch.getStatus();
                    int turnStatus = mCurrentMatch.getTurnStatus();
                    // A match that is already complete but still shows the local player's turn is
                    // finished here without new data. The count is decremented first, and the
                    // callback stores the server's match and recounts.
                    if ( matchStatus ==  TurnBasedMatch.MATCH_STATUS_COMPLETE && turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN ) {
                        mActiveMatches--;
                        PendingResult<TurnBasedMultiplayer.UpdateMatchResult> pr = Games.TurnBasedMultiplayer.finishMatch(mGoogleHelper.getApiClient(), mCurrentMatch.getMatchId());
                        pr.setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                            @Override
                            public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
                                int status = result.getStatus().getStatusCode();
                                if ( status == CommonStatusCodes.SUCCESS ) {
                                    Log.d(TAG, "Successully finished match.");
                                }
                                else {
                                    Log.d(TAG, "Failed to finish match with code: " + status);
                                }
                                mCurrentMatch = result.getMatch();
                                refreshActiveMatchCount();
                            }
                        });
                    }
                }
                else {
                    Log.e(TAG, "Failed to retrieve the selected match!");
                }
                handled = true;
            }
        }
        else if ( reqCode == RC_SELECT_AWARDS || reqCode == RC_SELECT_LEADERBOARD || reqCode == RC_SELECT_OTHER ) {
            // On OK, the counts are refreshed and the helper decides whether the result is
            // handled. On any other result it is handled here, and 10001 also leads to
            // `fakeLogout()`.
            if ( resultCode == Activity.RESULT_OK ) {
                // user closed dialog normally, let google helper handle this
                refreshActiveMatchCount();
                handled = mGoogleHelper.onActivityResult(reqCode, resultCode, data);
            }
            else {
                if ( resultCode == 10001 ) {
                    Log.d(TAG, "User signed out of games services");
                    fakeLogout();
                }
                handled = true;
            }
        }
        else {
            // Unrecognized request codes go to `GoogleGameHelper`, whose return value is passed
            // back unchanged.
            refreshActiveMatchCount();
            handled = mGoogleHelper.onActivityResult(reqCode, resultCode, data);
        }
        return handled;
    }

    /**
     * With `bAllowUI` true, an interactive sign-in starts on the UI thread and marks the helper
     * busy. Separately, if an earlier sign-in left the stored flag set, the client reconnects with
     * error dialogs off. Both can happen in one call. A null Activity at this point would fail
     * inside `runOnUiThread()`.
     */
    public void login(boolean bAllowUI) {
        if (mGoogleHelper == null) {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
        }
        else {
            Log.d(TAG, "Login - allowUI = " + bAllowUI);
            if (bAllowUI) {
                CoreActivity.sendGAEvent("social", "gplus", "login: auth started");

                mBusy = true;
                mGoogleHelper.setShowErrorDialogs(true);
                mActivityContext.runOnUiThread(new Runnable() {
                    public void run() {
                        // sign in errors are logged instead of thrown
                        try {
                            // Exceptions from starting the sign-in are only logged; `mBusy` stays
                            // true until a sign-in callback resets it.
                            mGoogleHelper.beginUserInitiatedSignIn();
                        }
                        catch (Exception e) {
                            Log.e(TAG, "Java::Exception Google Login: " + e.getMessage());
                        }
                    }
                });
            }
            // A silent reconnect happens only on the strength of the persisted flag; its outcome
            // arrives through the same listener set up in `setup()`.
            if (isLoggedIn()) {
                mGoogleHelper.setShowErrorDialogs(false);
                mGoogleHelper.getApiClient().connect();
            }
        }
        return;
    }

    /**
     * Signs out through the helper, clears the stored flag and both caches, and reports an update.
     * The `bAllowUI` argument is not read.
     */
    public void logout(boolean bAllowUI) {
        if (mGoogleHelper == null) {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
        }
        else {
            CoreActivity.sendGAEvent("social", "gplus", "logout");
            mGoogleHelper.signOut();
            setLoggedIn(false);
            mScores.clear();
            mUsers.clear();
            mBusy = false;
            mUpdated = true;
        }
        return;
    }

    /**
     * Same cleanup as `logout()`, but it only disconnects the API client instead of signing out.
     * It is reached when a Games UI screen returns 10001.
     */
    private void fakeLogout() {
        if (mGoogleHelper == null) {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
        }
        else {
            CoreActivity.sendGAEvent("social", "gplus", "logout");
            mGoogleHelper.getApiClient().disconnect();
            setLoggedIn(false);
            mScores.clear();
            mUsers.clear();
            mBusy = false;
            mUpdated = true;
        }
        return;
    }
    
    /**
     * `board` is the name of a string resource whose value is the service leaderboard id. If no
     * such resource exists, `getIdentifier()` returns 0 and `getString()` throws
     * `Resources.NotFoundException`, which is caught, so the method returns null.
     */
    private String getLeaderboardId(String board) {
        String id = null;

        if (mActivityContext == null) {
            Log.e(TAG, "Activity context is null, unable to fetch leaderboard id. Did you set the activity context?");
        }
        else {
            try {
                // We are required to pass along the leaderboard or achievement id, which we store
                // in our apps resources so we lookup the string resource dynamically and return the
                // value associated.
                Resources res = mActivityContext.getResources();
                String pkgName = mActivityContext.getPackageName();
                int res_id = res.getIdentifier(board, "string", pkgName);
                id = res.getString(res_id);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                id = null;
            }
        }

        return id;
    }

    /**
     * Does nothing unless signed in and the resource resolves to a non-empty id. It requests up to
     * 25 entries centred on the player, with forced reload, and the callback rebuilds the cached
     * CSV for this board.
     */
    public void refreshScores(final String board) {
        if (isAuthenticated()) {
            final String gserviceBoard = getLeaderboardId(board);
            if ( gserviceBoard != null && gserviceBoard.length() > 0 ) {

                if (mGoogleHelper == null) {
                    Log.e(TAG, "Google Helper is not configured, did you call setup?");
                }
                else {
                    mBusy = true;

                    Log.d(TAG, "Refreshing scores for " + board + " id: " + gserviceBoard);
                    PendingResult<Leaderboards.LoadScoresResult> result = Games.Leaderboards.loadPlayerCenteredScores(mGoogleHelper.getApiClient(), gserviceBoard, 2, 1, 25, true);
                    result.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
                        @Override
                        public void onResult(Leaderboards.LoadScoresResult result) {
                            // On failure, the previously cached scores for the board stay as they
                            // are, but `mBusy` and `mUpdated` are still reset below.
                            int status = result.getStatus().getStatusCode();
                            if ( status == CommonStatusCodes.SUCCESS ) {
                                // Each score becomes one line: raw score, name, 0, "gplus", player
                                // id, 0, and 1 if it is the local player, else 0. For example, an
                                // unnamed holder of 1500 yields "1500,Friend 1,0,gplus,<id>,0,0".
                                StringBuilder sb = new StringBuilder("");


                                LeaderboardScoreBuffer scoresBuffer = result.getScores();
                                Iterator<LeaderboardScore> scoresIt = scoresBuffer.iterator();

                                // The current player's id is used to flag the local player's own
                                // row; the comparison ignores case.
                                Player mePlayer = Games.Players.getCurrentPlayer(mGoogleHelper.getApiClient());
                                String myPlayerId = mePlayer.getPlayerId();

                                int friendNum = 1;
                                while ( scoresIt.hasNext() ) {
                                    LeaderboardScore score = scoresIt.next();
                                    Player scoreHolderPlayer = score.getScoreHolder();
                                    String scorePlayerId = scoreHolderPlayer.getPlayerId();
                                    String name = scoreHolderPlayer.getDisplayName();
                                    // Entries without a valid name are numbered in buffer order:
                                    // "Friend 1", "Friend 2", and so on; the counter rises only
                                    // for these entries.
                                    if ( StringUtils.isValid(name) == false ) {
                                        name = "Friend " + friendNum;
                                        friendNum++;
                                    }
                                    boolean bMe = myPlayerId.equalsIgnoreCase(scorePlayerId);

                                    sb.append(score.getRawScore());
                                    sb.append(",");

                                    sb.append(name + ",");
                                    sb.append(0);
                                    sb.append(",");
                                    sb.append("gplus,");
                                    sb.append(scorePlayerId + ",");
                                    sb.append(0);
                                    sb.append(",");
                                    sb.append(bMe ? 1 : 0);
                                    sb.append("\n");

                                    // update users
                                    mUsers.put(scorePlayerId, name);

                                    // refresh photo if needed
                                    fetchProfilePicIfNeeded(scoreHolderPlayer);
                                }


                                String data = sb.toString();
                                Log.d(TAG, "Retrieved scores for " + board + ": " + data);

                                // Stored under the resource name the caller passed, which is the
                                // same key `getScores()` looks up.
                                mScores.put(board, data);

                                // The score buffer is closed once every entry has been copied into
                                // the string and `mUsers`.
                                scoresBuffer.close();
                            }

                            // always reset the busy and updated flag, even if we fail
                            mBusy = false;
                            mUpdated = true;
                        }
                    });
                }
            }
            else {
                Log.e(TAG, "Failed to retrieve leaderboard id");
            }
        }
    }

    /**
     * Submits immediately once the resource resolves. The callback clears `mBusy`, raises
     * `mUpdated`, and then calls `refreshScores()` so the cached CSV reflects the new score.
     */
    public void submitScore(final String leaderboard, int score) {
        if (isAuthenticated()) {
            final String gserviceLeaderboard = getLeaderboardId(leaderboard);
            if (gserviceLeaderboard != null && gserviceLeaderboard.length() > 0) {
                if (mGoogleHelper == null) {
                    Log.e(TAG, "Google Helper is not configured, did you call setup?");
                }
                else {
                    Log.d(TAG, "Submitting score of " + score + " to " + leaderboard + ": " + gserviceLeaderboard);

                    mBusy = true;

                    PendingResult<Leaderboards.SubmitScoreResult> result = Games.Leaderboards.submitScoreImmediate(mGoogleHelper.getApiClient(), gserviceLeaderboard, score);
                    result.setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>() {
                        @Override
                        public void onResult(Leaderboards.SubmitScoreResult result) {
                            int status = result.getStatus().getStatusCode();
                            if (status == CommonStatusCodes.SUCCESS) {
                                Log.d(TAG, "Successfully submitted score: " + result);
                            }
                            else {
                                Log.d(TAG, "Failed to submit score: " + status + " result: " + result);
                            }

                            // always reset the busy and updated flag, even if we fail
                            mBusy = false;
                            mUpdated = true;

                            // refresh the scores for this board
                            refreshScores(leaderboard);
                        }
                    });

                    // The analytics event is sent as soon as the request is issued, before its
                    // outcome is known.
                    CoreActivity.sendGAEvent("social", "gplus", "score", score);
                }
            }
            else {
                Log.e(TAG, "Failed to retrieve leaderboard id for " + leaderboard);
            }
        }
    }
    
    /**
     * Prefixes "achievement_" to the award name before the resource lookup; for example, award
     * "first_win" reads the string resource "achievement_first_win". It returns null when the
     * resource is missing or no Activity is attached.
     */
    public String getAwardId(String award) {
        String id = null;

        if (mActivityContext == null) {
            Log.e(TAG, "Activity context is null, unable to fetch award id for " + award + ". Did you set the activity context?");
        }
        else {
            try {
                // We are required to pass along the achievement id, which we store
                // in our apps resources so we lookup the string resource dynamically and return the
                // value associated.
                Resources res = mActivityContext.getResources();
                String pkgName = mActivityContext.getPackageName();
                int res_id = res.getIdentifier("achievement_" + award, "string", pkgName);
                id = res.getString(res_id);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                id = null;
            }
        }

        return id;
    }

    /**
     * Unlocks the resolved achievement immediately. The result callback only clears `mBusy` and
     * logs; unlike the score path, it does not raise `mUpdated`.
     */
    public void submitAward(String award) {
        if (isAuthenticated()) {
            String gserviceAward = getAwardId(award);
            if (gserviceAward != null && gserviceAward.length() > 0) {
                if (mGoogleHelper == null) {
                    Log.e(TAG, "Google Helper is not configured, did you call setup?");
                }
                else {
                    Log.d(TAG, "Unlocking achievement for award: " + award);

                    mBusy = true;

                    PendingResult<Achievements.UpdateAchievementResult> result = Games.Achievements.unlockImmediate(mGoogleHelper.getApiClient(), gserviceAward);
                    result.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                        @Override
                        public void onResult(Achievements.UpdateAchievementResult result) {
                            mBusy = false;

                            int status = result.getStatus().getStatusCode();
                            if ( status == CommonStatusCodes.SUCCESS ) {
                                Log.d(TAG, "Successfully unlocked achievement with id: " + result.getAchievementId());
                            }
                            else {
                                Log.d(TAG, "Failed to unlock achievement with id: " + result.getAchievementId());
                            }
                        }
                    });

                }
            }
            else {
                Log.e(TAG, "Failed to retrieve id for award: " + award);
            }
        }
    }

    /**
     * Opens the achievements screen; when it closes, the result comes back through
     * `handleOnActivityResult()` under `RC_SELECT_AWARDS`.
     */
    public void showAwards() {
        if (isAuthenticated()) {
            if (mActivityContext == null) {
                Log.e(TAG, "Activity context is null, unable show awards UI. Did you set the activity context?");
            }
            else {
                if (mGoogleHelper == null) {
                    Log.e(TAG, "Google Helper is not configured, did you call setup?");
                }
                else {
                    Intent achievementsIntent = Games.Achievements.getAchievementsIntent(mGoogleHelper.getApiClient());
                    mActivityContext.startActivityForResult(achievementsIntent, RC_SELECT_AWARDS);
                }
            }
        }
    }

    /**
     * Checks only for an attached Activity, a configured helper and a connected client; unlike
     * `isAuthenticated()`, it ignores the stored login flag.
     */
    public boolean canSendMessage() {
        if (mActivityContext == null || mGoogleHelper == null) {
            return false;
        }
        else {
            return mGoogleHelper.getApiClient().isConnected();
        }
    }

    /**
     * Returns "" for ids never seen in a leaderboard load, since `refreshScores()` is the only
     * writer of `mUsers`.
     */
    private String getDisplayName(String uid) {
        if (mUsers == null) {
            return "";
        }
        else {
            String name = mUsers.get(uid);
            if (name == null) {
                return "";
            }
            else {
                return name;
            }
        }
    }

    /**
     * Builds and launches a Google+ share intent. The `name` and `caption` arguments are only
     * logged. A disconnected client is logged but does not stop the share.
     */
    public void sendMessage(String uid, String name, String caption, String description, String link) {

        if (mActivityContext == null) {
            Log.e(TAG, "Unable to send message, activity context is null. Did you call setup?");
        }
        else if ( mGoogleHelper == null ) {
            Log.e(TAG, "Unable to send message, GoogleHelper is not configured. Did you call setup?");
        }
        else {
            if ( mGoogleHelper.getApiClient().isConnected() == false ) {
                Log.d(TAG, "Unable to send message, Plus client is not connected.");
            }

            Log.d(TAG, "Sending message with uid: " + uid + " name: " + name + " caption: " + caption + " description: " + description + " url: " + link);

            // The link is both the shared content and, when `storeUrl` is unset, the PLAY action
            // target.
            Uri contentUri = Uri.parse(link);
            Uri actionUri = contentUri;

            if ( storeUrl != null ) {
                actionUri = Uri.parse(storeUrl);
            }

            PlusShare.Builder builder = new PlusShare.Builder(mActivityContext);

            // Call to a "Play" action, that uses the store url if set,
            // otherwise the link.
            builder.addCallToAction("PLAY", actionUri, null);

            builder.setText(description);
            builder.setContentUrl(contentUri);
            builder.setType("text/plain");

            // A disconnected client has no current person; the recipient is named then too.
            Person me = mGoogleHelper.getApiClient().isConnected() ? Plus.PeopleApi.getCurrentPerson(mGoogleHelper.getApiClient()) : null;
            // A recipient is preset only when `uid` is not the current person and `mUsers` has a
            // name for it. For example, a uid from a loaded leaderboard row becomes the recipient,
            // while an unknown uid leaves the recipient list unset.
            if (me == null || !me.getId().equalsIgnoreCase(uid)) {
                String displayName = getDisplayName(uid);
                if (displayName != null && displayName.length() > 0) {
                    ArrayList<Person> people = new ArrayList<Person>();
                    Person person = PlusShare.createPerson(uid, displayName);
                    people.add(person);
                    builder.setRecipients(people);
                }
            }

            // Launched with `RC_SELECT_OTHER`, so its result goes through the UI branch of
            // `handleOnActivityResult()`.
            Intent shareIntent = builder.getIntent();
            mActivityContext.startActivityForResult(shareIntent, RC_SELECT_OTHER);

            CoreActivity.sendGAEvent("social", "gplus", "sendMessage");
        }
    }

    /**
     * Returns only what `refreshScores()` has cached, or "" if that board was never loaded; it
     * does not start a load.
     */
    public String getScores(String leaderboard) {
        Log.d(TAG, "Getting scores for leaderboard: " + leaderboard);

        String data = mScores.get(leaderboard);
        if (data == null) {
            Log.w(TAG, "Scores not found for leaderboard " + leaderboard);
            data = "";
        }
        else {
            Log.d(TAG, "Retrieved scores for loaderboard: " + leaderboard + " data: " + data);
        }
        return data;
    }

    /**
     * An empty `board` opens the list of all leaderboards; otherwise the resource name is resolved
     * and that single board is shown. The result returns under `RC_SELECT_LEADERBOARD`.
     */
    public void showScores(final String board) {
        if (isAuthenticated()) {
            if (mActivityContext == null) {
                Log.e(TAG, "Activity context is null, unable show awards UI. Did you set the activity context?");
            }
            else {
                if (mGoogleHelper == null) {
                    Log.e(TAG, "Google Helper is not configured, did you call setup?");
                }
                else {
                    if (board.isEmpty()) {
                        Log.d(TAG, "Showing all available leaderboards");
                        Intent leaderboardIntent = Games.Leaderboards.getAllLeaderboardsIntent(mGoogleHelper.getApiClient());
                        mActivityContext.startActivityForResult(leaderboardIntent, RC_SELECT_LEADERBOARD);
                    }
                    else {
                        String leaderboard = getLeaderboardId(board);
                        if (leaderboard != null && leaderboard.length() > 0) {
                            Log.d(TAG, "Showing scores for leaderboard: " + board);
                            Intent leaderboardIntent = Games.Leaderboards.getLeaderboardIntent(mGoogleHelper.getApiClient(), leaderboard);
                            mActivityContext.startActivityForResult(leaderboardIntent, RC_SELECT_LEADERBOARD);
                        }
                        else {
                            Log.e(TAG, "Failed to retrieve leaderboard id for " + board);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns "" when not signed in or when no current player is available, and "Me" when the
     * player's display name fails the `StringUtils` validity check.
     */
    public String getUser() {
        if (!isAuthenticated()) {
            return "";
        }

        if (mGoogleHelper == null) {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return "";
        }

        // get the user record and retrieve the name field
        Player player = Games.Players.getCurrentPlayer(mGoogleHelper.getApiClient());
        if (player == null) {
            return "";
        }

        String displayName = player.getDisplayName();
        if (displayName == null || !StringUtils.isValid(displayName)) {
            displayName = "Me";
        }

        return displayName;
    }

    /**
     * Returns the Games player id of the signed-in user, or "" when not signed in or when none is
     * reported.
     */
    public String getUserId() {
        if (!isAuthenticated()) {
            return "";
        }

        if (mGoogleHelper == null) {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
            return "";
        }

        String playerId = Games.Players.getCurrentPlayerId(mGoogleHelper.getApiClient());
        if (playerId == null) {
            return "";
        }

        return playerId;
    }

    public boolean isBusy() {
        return mBusy;
    }

    /**
     * Folds the downloader's photo-download flag into `mUpdated`, then returns and clears it. For
     * example, two back-to-back calls after one score load return true, then false.
     */
    public boolean isUpdated() {
        if (downloader != null ) {
            if ( downloader.isDownloadUpdated() == true ) {
                mUpdated = true;
                downloader.clearDownloadUpdated();
            }
        }

        boolean bUpdate = mUpdated;
        mUpdated = false;
        return bUpdate;
    }

    /**
     * Both a live connection and the persisted flag are needed. A connection that comes up after
     * `fakeLogout()` has cleared the flag is still reported as not signed in.
     */
    public boolean isAuthenticated() {
        boolean logged_in = false;

        if (mGoogleHelper == null) {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
        }
        else {
            logged_in = (mGoogleHelper.getApiClient().isConnected() && isLoggedIn());
        }

        return logged_in;
    }

    /**
     * Asks Google Play Services whether it is usable on this device; any status other than
     * `SUCCESS` counts as unavailable, as does a missing Activity.
     */
    public boolean isAvailable() {
        // Check the device to make sure Google Play Services is available.
        boolean found = false;
        if (mActivityContext == null) {
            Log.e(TAG, "Activity context is null, did you call setup?");
        }
        else {
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivityContext);
            if (result == ConnectionResult.SUCCESS) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Builds the path of the large cached photo, for example "<cacheDir>/gplus-123-large.png" for
     * id "123". It needs an attached Activity; its only caller checks for one first.
     */
    private String getScorePhotoPath(String fid) {
        String photoPath = mActivityContext.getCacheDir().getAbsolutePath();
        photoPath += File.separator;
        photoPath += "gplus-" + fid + "-large" + ".png";
        return photoPath;
    }

    /**
     * Same naming with a "-small" suffix for the thumbnail, or "" when no Activity is attached.
     */
    private String getScoreThumbnailPath(String fid) {
        if (mActivityContext == null) {
            return "";
        }
        String photoPath = mActivityContext.getCacheDir().getAbsolutePath();
        photoPath += File.separator;
        photoPath += "gplus-" + fid + "-small" + ".png";
        return photoPath;
    }

    /**
     * Downloads a player's photo only if the large file is not already in the cache directory, so
     * each id is fetched at most once while the file exists. The Plus people lookup supplies the
     * image URL, and the downloader writes both the large file and the thumbnail.
     */
    public void fetchProfilePicIfNeeded(Player player) {
        if (mActivityContext == null) {
            Log.e(TAG, "GPlus: unable to fetch user's photo, activitycontext is null. Are you calling setup?");
        }
        else if (player == null) {
            Log.e(TAG, "GPlus: unable to fetch user's photo. player is null.");
        }
        else {
            final String fid = player.getPlayerId();
            if (fid == null) {
                Log.e(TAG, "GPlus: unable to fetch user's photo, user id is null.");
            }
            else {
                final String photoPath = getScorePhotoPath(fid);
                File photoFile = new File(photoPath);
                if (photoFile.exists() == false) {

                    // we neeed to lookup the person photo, so we need a client
                    PendingResult<People.LoadPeopleResult> result = Plus.PeopleApi.load(mGoogleHelper.getApiClient(), fid);

                    result.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
                        @Override
                        public void onResult(People.LoadPeopleResult result) {
                            PersonBuffer buffer = result.getPersonBuffer();
                            if (buffer == null) {
                                Log.d(TAG, "GPlus: Failed to find person for id = " + fid);
                            }
                            else {
                                int i = 0;
                                // Each person in the result that has an image URL triggers a
                                // download request to the same paths.
                                for (i = 0; i < buffer.getCount(); i++) {
                                    Person person = buffer.get(i);
                                    if ( person.hasImage() ) {
                                        Person.Image photo = person.getImage();
                                        if ( photo.hasUrl() ) {
                                            String url = person.getImage().getUrl();
                                            // Any size parameter already on the URL is removed and
                                            // the configured one is appended. For example, a URL
                                            // ending in "?sz=50" is cut before "?sz=" and, with
                                            // the default `photoSize`, ends in "?sz=512".
                                            int arg = url.indexOf("?sz=");
                                            if ( arg >= 0 ) {
                                                url = url.substring(0, arg);
                                            }
                                            Log.d(TAG, "GPlus: Fetching photo for user: " + fid);

                                            // The downloader is created on the first photo
                                            // request; from then on, `isUpdated()` also polls its
                                            // flag.
                                            if (downloader == null) {
                                                downloader = new Downloader(mActivityContext);
                                                downloader.autoCleanup = true;  // auto cleanup the files
                                            }

                                            url += "?sz=" + photoSize;

                                            String tmbPath = getScoreThumbnailPath(fid);

                                            downloader.requestImage(url, photoPath, tmbPath, thumbnailSize);
                                        }
                                    }
                                }
                                // The person buffer is closed after the loop, once every image
                                // request has been issued.
                                buffer.close();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Reads the invited player ids and the auto-match range from the selection intent. Auto-match
     * criteria are built only when the minimum is above 0; for example, min 1 and max 1 give
     * criteria for exactly one auto-matched opponent. The callback sets `mCurrentMatch` to the
     * created match, or to null on failure.
     */
    private void createMatchFromResponse(Intent data) {
        // get the list of invited players
        final ArrayList<String> players = data.getStringArrayListExtra("players");
        final int minPlayers = data.getIntExtra("min_automatch_players", 0);
        final int maxPlayers = data.getIntExtra("max_automatch_players", 0);
        Bundle autoMatchCriteria = null;
        if (minPlayers > 0) {
            autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minPlayers, maxPlayers, 0);
        }

        TurnBasedMatchConfig.Builder builder = TurnBasedMatchConfig.builder();
        builder.addInvitedPlayers(players);
        builder.setAutoMatchCriteria(autoMatchCriteria);
        final TurnBasedMatchConfig tbmc = builder.build();

        Games.TurnBasedMultiplayer.createMatch(mGoogleHelper.getApiClient(), tbmc).setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
            @Override
            public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
                int statusCode = result.getStatus().getStatusCode();
                if ( statusCode == CommonStatusCodes.SUCCESS) {
                    Log.d(TAG, "Match found or created");
                    mCurrentMatch = result.getMatch();
                }
                else {
                    mCurrentMatch = null;
                    Log.d(TAG, "Match failed to start with code: " + statusCode);
                }
            }
        });
    }

    /**
     * Only reports whether Play Services is available; it does not require a sign-in.
     */
    public boolean canMatch() {
        return isAvailable();
    }

    /**
     * Clears the current match and opens the opponent picker for exactly one opponent, with
     * auto-match allowed by the final true. The picker's result returns under `RC_SELECT_PLAYERS`
     * and reaches `createMatchFromResponse()`.
     */
    public void newMatch() {
        if (isAuthenticated()) {
            if (mGoogleHelper == null) {
                Log.e(TAG, "Google Helper is not configured, did you call setup?");
            }
            else {
                mCurrentMatch = null;

                // launch the player selection screen
                final int MIN_OPPONENTS = 1;
                final int MAX_OPPONENTS = 1;
                Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(mGoogleHelper.getApiClient(), MIN_OPPONENTS, MAX_OPPONENTS, true);

                mActivityContext.startActivityForResult(intent, RC_SELECT_PLAYERS);
            }
        }
    }

    /**
     * Loads matches in which the local player is invited or has the turn, then sets the count to
     * my-turn matches plus invitations. For example, 2 my-turn matches and 1 invitation give 3.
     * The count changes only when the callback runs, and a failed load sets it to 0.
     */
    public void refreshActiveMatchCount() {
        if (isAuthenticated()) {
            if (mGoogleHelper == null) {
                Log.e(TAG, "Google Helper is not configured, did you call setup?");
            }
            else {
                Log.d(TAG, "Refreshing active matches...");

                // find candidate matches that are waiting for me
                int[] matchStatus = new int[] { TurnBasedMatch.MATCH_TURN_STATUS_INVITED, TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN };
                GoogleApiClient client = mGoogleHelper.getApiClient();
                PendingResult<TurnBasedMultiplayer.LoadMatchesResult> pr = Games.TurnBasedMultiplayer.loadMatchesByStatus(client, matchStatus);
                pr.setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchesResult>() {
                    @Override
                    public void onResult(TurnBasedMultiplayer.LoadMatchesResult result) {
                        int statusCode = result.getStatus().getStatusCode();
                        if (statusCode == CommonStatusCodes.SUCCESS) {

                            // The count is rebuilt from zero, which also replaces the immediate
                            // decrements made by the submit and finish paths.
                            mActiveMatches = 0;

                            LoadMatchesResponse matches = result.getMatches();
                            TurnBasedMatchBuffer myMatches = matches.getMyTurnMatches();
                            if (myMatches != null) {
                                mActiveMatches += myMatches.getCount();
                            }
                            InvitationBuffer invitedMatches = matches.getInvitations();
                            if (invitedMatches != null) {
                                mActiveMatches += invitedMatches.getCount();
                            }

                            Log.d(TAG, "Successfully refreshed active match count: " + mActiveMatches);
                            // Closing the response releases the match and invitation buffers read
                            // above.
                            matches.close();
                        }
                        else {
                            Log.d(TAG, "Failed to refresh active match count with code: " + statusCode);
                            mActiveMatches = 0;
                        }
                    }
                });
            }
        }
    }

    /**
     * May lag behind the server, because it returns the last counted value plus any immediate
     * decrements since then.
     */
    public int getMatchCount() {
        return mActiveMatches + mActiveInvites;
    }

    /**
     * Clears the current match and opens the match inbox; the chosen match comes back under
     * `RC_SELECT_MATCH`.
     */
    public void findMatch() {
        if (isAuthenticated()) {
            if (mGoogleHelper == null) {
                Log.e(TAG, "Google Helper is not configured, did you call setup?");
            }
            else {
                mCurrentMatch = null;

                Intent intent = Games.TurnBasedMultiplayer.getInboxIntent(mGoogleHelper.getApiClient());
                mActivityContext.startActivityForResult(intent, RC_SELECT_MATCH);
            }
        }
    }

    /**
     * True only when signed in and a current match has been set by selection, creation, acceptance
     * or notification.
     */
    public boolean haveMatch() {
        if (isAuthenticated()) {
            if (mGoogleHelper == null) {
                Log.e(TAG, "Google Helper is not configured, did you call setup?");
                return false;
            }
            else {
                return mCurrentMatch != null;
            }
        }
        return false;
    }

    /**
     * Converts a participant result constant to the word stored in "player.state.N": win is "win",
     * loss is "lost", tie is "tie", disconnect is "quit", and any other value is "none".
     */
    private String stringForState(int state) {
        String gameState = "none";
        switch (state) {
            case ParticipantResult.MATCH_RESULT_WIN:
                gameState = "win";
                break;
            case ParticipantResult.MATCH_RESULT_LOSS:
                gameState = "lost";
                break;
            case ParticipantResult.MATCH_RESULT_TIE:
                gameState = "tie";
                break;
            case ParticipantResult.MATCH_RESULT_DISCONNECT:
                gameState = "quit";
                break;
        }
        return gameState;
    }

    /**
     * Translates the signed-in player's Games id into this match's participant id. It returns ""
     * when the helper or match is missing, or when the lookup throws, for example if the player is
     * not in the match; such exceptions are logged.
     */
    private String getMyParticipantId(TurnBasedMatch currentMatch) {
        String currentPlayerId = "";
        if (mGoogleHelper == null) {
            Log.e(TAG, "Google Helper is not configured, did you call setup?");
        }
        else {
            if (currentMatch == null) {
                Log.e(TAG, "No match found in getMyParticipantId");
            }
            else {
                try {
                    currentPlayerId = currentMatch.getParticipantId(Games.Players.getCurrentPlayerId(mGoogleHelper.getApiClient()));
                }
                catch (Exception e) {
                    Log.e(TAG, "Failed to retrieve participant id for local player: " + e.getMessage());
                }
            }
        }
        return currentPlayerId;
    }

    /**
     * Builds the first data for a match that has none: handle "gplus", mode 0, a random seed, the
     * match id, the protocol version, and the local participant as both "uid" and "turn". It then
     * stamps, checksums and encodes the data, and caches it under the match id.
     */
    private String createNewMatchData(TurnBasedMatch currentMatch) {
        Random rand = new Random();

        StringParams params = new StringParams();
        params.add("handle", "gplus");
        params.add("mode", 0);
        // The seed is drawn from 0 up to, but not including, `Integer.MAX_VALUE`, so it is never
        // negative.
        params.add("seed", rand.nextInt(Integer.MAX_VALUE));
        params.add("matchid", currentMatch.getMatchId());
        params.add("p", PROTOCOL_VERSION);

        String uid = getMyParticipantId(currentMatch);
        params.add("uid", uid);

        params.add("gameState", "none");

        params.add("turn", uid);

        // Fresh params carry no "update" field, so the first data always starts at update 0; the
        // timestamp starts at the current time.
        int update = incrementUpdateCount(params);
        params.setOrAdd("update", update);
        params.setOrAdd("timestamp", String.valueOf(incrementTimestamp(params)));

        // The checksum is applied after every field is set; any later change must apply it again,
        // as `setupMatch()` does.
        params.applyChecksum();

        String data = params.encode();

        // always put it in the cache
        synchronized (mDataCache) {
            mDataCache.put(currentMatch.getMatchId(), data);
        }

        return data;
    }

    /**
     * Takes the encoded data, creating it first when it is null or empty, and fills
     * per-participant slots numbered from 1 in participant order. For example, participants [a, b]
     * produce "player.uid.1"=a and "player.uid.2"=b, along with the matching pid, name and state
     * fields. The result is re-checksummed and returned but not written to the cache.
     */
    private String setupMatch(TurnBasedMatch currentMatch, String encodedData) {
        if (encodedData == null || encodedData.length() == 0) {
            Log.d(TAG, "Creating new match data");
            encodedData = createNewMatchData(currentMatch);
        }

        StringParams params = new StringParams(encodedData);
        params.setOrAdd("handle", "gplus");

        String uid = getMyParticipantId(currentMatch);
        params.setOrAdd("uid", uid);


        params.setOrAdd("matchid", currentMatch.getMatchId());

        ArrayList<String> players = currentMatch.getParticipantIds();

        int pid = 0;
        for (pid = 0; pid < players.size(); pid++) {
            String playerId = players.get(pid);

            Participant player = currentMatch.getParticipant(playerId);
            Player gPlayer = player.getPlayer();

            String fid = "";
            String name = player.getDisplayName();
            // Participants without a Games `Player` keep an empty "player.pid.N"; those with one
            // also get their photo cached.
            if (gPlayer != null) {
                fid = gPlayer.getPlayerId();

                // ensure user profile is loaded for this player
                fetchProfilePicIfNeeded(gPlayer);
            }

            String param = "player.uid." + (pid + 1);
            params.setOrAdd(param, player.getParticipantId());

            param = "player.pid." + (pid + 1);
            params.setOrAdd(param, fid);

            // A missing or invalid participant name becomes "Me" for the local participant and
            // "Friend" for anyone else.
            if (StringUtils.isValid(name) == false) {
                String match_player = getMyParticipantId(currentMatch);
                if (match_player.equalsIgnoreCase(playerId)) {
                    name = "Me";
                }
                else {
                    name = "Friend";
                }
            }

            param = "player.name." + (pid + 1);
            params.setOrAdd(param, name);

            param = "player.state." + (pid + 1);
            // A state already present in the data, such as a finished match's "win" or "lost", is
            // kept; only missing or empty states become "none".
            String state = params.get(param);
            if (state == null || state.length() <= 0) {
                state = "none";
            }
            params.setOrAdd(param, state);
        }


        // check if we are waiting for a player, insert fake/matching player if needed
        // With fewer than two participants, slot 2 is filled with the "matching" placeholder so
        // the data always describes two players. If there are no participants at all, slot 1 is
        // simply absent.
        if (players.size() < 2) {
            // We are missing a player, so insert a "matching" player into the data.
            params.setOrAdd("player.uid.2", "matching");
            // Slot 2 is written only when fewer than two participants exist, so a complete
            // two-player match never carries the "matching" placeholder.
            params.setOrAdd("player.pid.2", "");
            params.setOrAdd("player.name.2", "");
            params.setOrAdd("player.state.2", "none");
        }

        // Make sure turn is initialized if not already done
        if (!mSubmittingMatch) {
            // An empty or "matching" turn is set to the local participant only if the server says
            // it is the local player's turn. The step is skipped entirely while a submission is
            // pending.
            String lastTurnId = params.get("turn");
            if (lastTurnId.length() <= 0 || lastTurnId.equals("matching") ) {
                if ( currentMatch.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN ) {
                    lastTurnId = params.get("uid");
                    params.setOrAdd("turn", lastTurnId);
                }
            }
        }

        // The checksum is reapplied because the slot, uid and turn fields may have changed above.
        params.applyChecksum();

        return params.encode();
    }

    /**
     * Returns "" when not signed in or when no current match is set. Otherwise it picks between
     * the server bytes and the cached copy under the cache lock, then normalizes the result
     * through `setupMatch()`. For example, a cache at update 5 from a local submit beats server
     * data still at update 4.
     */
    public String getMatch() {
        String encodedData = "";

        if (!isAuthenticated()) {
            Log.e(TAG, "Not authenticated for getMatch");
        }
        else {
            if (mGoogleHelper == null) {
                Log.e(TAG, "Google Helper is not configured, did you call setup?");
            }
            else {
                if (mCurrentMatch == null) {
                    Log.e(TAG, "No match found for getMatch");
                }
                else {

                    synchronized (mDataCache) {
                        byte[] data = mCurrentMatch.getData();
                        if (data != null) {
                            // The server bytes are decoded as UTF-8, the same charset the submit
                            // and finish paths use to encode them.
                            String gameData = new String(data, Charset.forName("UTF-8"));
                            // When nothing is cached for this match, the server copy is cached as
                            // is; when neither exists, "" goes to `setupMatch()`, which creates
                            // new data.
                            if (mDataCache.containsKey(mCurrentMatch.getMatchId())) {
                                String storedData = mDataCache.get(mCurrentMatch.getMatchId());
                                // if the server data is newer, replace our cache
                                if (isServerDataNewer(gameData, storedData)) {
                                    Log.d(TAG, "Server has newer data, updating local cache.");
                                    mDataCache.put(mCurrentMatch.getMatchId(), gameData);
                                }
                            }
                            else {
                                // nothing in the cache, so assign the new data
                                Log.d(TAG, "Added server data to local cache");
                                mDataCache.put(mCurrentMatch.getMatchId(), gameData);
                            }
                        }

                        // no matter what we want the cache data
                        if (mDataCache.containsKey(mCurrentMatch.getMatchId())) {
                            encodedData = mDataCache.get(mCurrentMatch.getMatchId());
                        }
                    }

                    // return validated data
                    encodedData = setupMatch(mCurrentMatch, encodedData);

                    // The empty-string fallback applies only when `setupMatch()` returns null.
                    if (encodedData == null) {
                        encodedData = "";
                    }

                    Log.d(TAG, "getMatch with game data= " + encodedData);
                }
            }
        }
        return encodedData;
    }

    /**
     * Dispatches on the "gameState" field. "win", "lose"/"lost", "tie" and "quit" finish the
     * match, with "quit" reported as a loss; any other value, including "none", submits a turn.
     * Empty input, a missing match or a missing sign-in only logs.
     */
    public void setMatch(String encodedData) {
        if (isAuthenticated()) {
            if (mGoogleHelper == null) {
                Log.e(TAG, "Google Helper is not configured, did you call setup?");
            }
            else {
                if (mCurrentMatch == null) {
                    Log.e(TAG, "No Current TurnBasedMatch found, setMatch failed.");
                }
                else {
                    if (encodedData != null && encodedData.length() > 0) {
                        StringParams params = new StringParams(encodedData);

                        String gameState = params.get("gameState");
                        if (gameState.equals("win")) {
                            finishMatch(mCurrentMatch, params, ParticipantResult.MATCH_RESULT_WIN);
                        }
                        else if (gameState.equals("lose") || gameState.equals("lost")) {
                            finishMatch(mCurrentMatch, params, ParticipantResult.MATCH_RESULT_LOSS);
                        }
                        else if (gameState.equals("tie")) {
                            finishMatch(mCurrentMatch, params, ParticipantResult.MATCH_RESULT_TIE);
                        }
                        else if (gameState.equals("quit")) {
                            finishMatch(mCurrentMatch, params, ParticipantResult.MATCH_RESULT_LOSS);
                        }
                        else {
                            submitTurn(mCurrentMatch, params);
                        }
                    }
                    else {
                        Log.e(TAG, "No data to submit, setMatch failed.");
                    }
                }
            }
        }
    }

    /**
     * Gives the local participant (found by the data's "uid") the supplied result and every other
     * participant the mirror result: win becomes loss, loss becomes win, tie stays tie, and
     * disconnect becomes win for others. For example, two participants where the local second one
     * wins are stored as "player.state.1"="lost" and "player.state.2"="win". The data is then
     * stamped, checksummed and cached, and the match is cancelled or finished.
     */
    private void finishMatch(TurnBasedMatch currentMatch, StringParams params, int localPlayerResult) {
        if (isAuthenticated()) {
            if (mGoogleHelper == null) {
                Log.e(TAG, "Google Helper is not configured, did you call setup?");
            }
            else {
                if (currentMatch == null || params == null) {
                    Log.e(TAG, "Failed to finish match, no current match");
                }
                else {
                    // "uid" holds this device's participant id, which `setupMatch()` writes
                    // whenever `getMatch()` is called.
                    String localUid = params.get("uid");

                    ArrayList<ParticipantResult> rawResults = new ArrayList<ParticipantResult>();
                    ArrayList<String> players = currentMatch.getParticipantIds();
                    int pid = 0;
                    for (pid = 0; pid < players.size(); pid++) {
                        int gstate = ParticipantResult.MATCH_RESULT_NONE;

                        String playerId = players.get(pid);
                        if (localUid.equals(playerId)) {
                            // respect local players results
                            gstate = localPlayerResult;
                        }
                        else {
                            if (localPlayerResult == ParticipantResult.MATCH_RESULT_WIN) {
                                gstate = ParticipantResult.MATCH_RESULT_LOSS;
                            }
                            else if (localPlayerResult == ParticipantResult.MATCH_RESULT_TIE) {
                                gstate = ParticipantResult.MATCH_RESULT_TIE;
                            }
                            else if (localPlayerResult == ParticipantResult.MATCH_RESULT_LOSS) {
                                gstate = ParticipantResult.MATCH_RESULT_WIN;
                            }
                            else if (localPlayerResult == ParticipantResult.MATCH_RESULT_DISCONNECT) {
                                gstate = ParticipantResult.MATCH_RESULT_WIN;
                            }
                        }

                        String param = "player.state." + (pid+1);
                        String gameState = stringForState(gstate);
                        params.setOrAdd(param, gameState);

                        Log.d(TAG, "Setting state " + param + "to " + gameState);

                        // no placing is reported
                        int placing = -1;

                        // Each participant gets a result with placing -1, as the comment above
                        // notes.
                        ParticipantResult result = new ParticipantResult(playerId, gstate, placing);
                        rawResults.add(result);
                    }

                    // The update count and timestamp are bumped before encoding, so this copy
                    // counts as newer than whatever the server holds.
                    int update = incrementUpdateCount(params);
                    params.setOrAdd("update", update);
                    params.setOrAdd("timestamp", String.valueOf(incrementTimestamp(params)));
                    params.applyChecksum();

                    String modData = params.encode();

                    // always update the cached copy
                    synchronized (mDataCache) {
                        // The cache is written before the request is sent, so `getMatch()` returns
                        // the finished state even before the server catches up.
                        mDataCache.put(currentMatch.getMatchId(), modData);
                    }
                    byte[] data = modData.getBytes(Charset.forName("UTF-8"));

                    String matchId = currentMatch.getMatchId();

                    mSubmittingMatch = true;

                    // Matches without any data yet are cancelled instead of finished.
                    boolean bCancel = false;
                    // A match the server holds no data for is cancelled instead of finished, and
                    // the data built above stays only in the cache.
                    if ( currentMatch.getData() == null ) {
                        bCancel = true;
                    }

                    if ( bCancel ) {
                        // The count is lowered right away and corrected by the recount in the
                        // callback; `mSubmittingMatch` is cleared there too, whether or not the
                        // cancel succeeded.
                        mActiveMatches--;
                        Log.d(TAG, "Cancelling match... (active matches = " + mActiveMatches + ")");
                        PendingResult<TurnBasedMultiplayer.CancelMatchResult> pr = Games.TurnBasedMultiplayer.cancelMatch(mGoogleHelper.getApiClient(), currentMatch.getMatchId());
                        pr.setResultCallback(new ResultCallback<TurnBasedMultiplayer.CancelMatchResult>() {
                            @Override
                            public void onResult(TurnBasedMultiplayer.CancelMatchResult result) {
                                int status = result.getStatus().getStatusCode();
                                if (status == CommonStatusCodes.SUCCESS) {
                                    Log.d(TAG, "Successfully cancelled the match.");
                                }
                                else {
                                    Log.d(TAG, "Failed to cancel the match with code: " + status);
                                }
                                mSubmittingMatch = false;
                                refreshActiveMatchCount();
                            }
                        });
                    }
                    else {
                        mActiveMatches--;
                        Log.d(TAG, "Finishing game with data (active matches = " + mActiveMatches + ")=" + modData);

                        GoogleApiClient client = mGoogleHelper.getApiClient();
                        // Finishing sends both the encoded data and the per-participant results;
                        // the callback then takes the server's returned match as the current one.
                        PendingResult<TurnBasedMultiplayer.UpdateMatchResult> pr = Games.TurnBasedMultiplayer.finishMatch(client, matchId, data, rawResults);
                        pr.setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                            @Override
                            public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
                                int status = result.getStatus().getStatusCode();
                                if (status == CommonStatusCodes.SUCCESS) {
                                    Log.d(TAG, "Successfully finished game...");
                                }
                                else {
                                    Log.e(TAG, "Failed to finish game with code: " + status);
                                }

                                // update our local copy
                                mCurrentMatch = result.getMatch();

                                mSubmittingMatch = false;

                                refreshActiveMatchCount();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Returns the stored count plus one, or 0 when the field is missing or empty. For example,
     * "update"="4" gives 5. A non-numeric value makes `Integer.parseInt()` throw
     * `NumberFormatException`.
     */
    private int incrementUpdateCount(StringParams params) {
        int count = 0;
        String update = params.get("update");
        if ( update != null && update.length() > 0 ) {
            count = Integer.parseInt(update);
            count++;
        }
        return count;
    }

    /**
     * Returns the current time, or the stored value plus one if that would be later, so each write
     * carries a larger stamp than the data it came from. For example, stored 1000 with a clock of
     * 900 gives 1001, while a clock of 2000 gives 2000.
     */
    private long incrementTimestamp(StringParams params) {
        // never let the timestamp go backwards relative to the stored one
        long timeStamp = System.currentTimeMillis();

        String stamp = params.get("timestamp");
        if ( stamp != null && stamp.length() > 0 ) {
            long dataStamp = Long.parseLong(stamp);
            if ( timeStamp <= dataStamp ) {
                timeStamp = dataStamp + 1;
            }
        }

        return timeStamp;
    }

    /**
     * Returns true when the server copy should replace the cached one. Ties go to the server, and
     * when both timestamps are missing they both count as 0, so the server wins. For example,
     * server update 3 against cached update 4 keeps the cache.
     */
    private boolean isServerDataNewer(String newData, String oldData) {
        boolean bServerData = false;

        StringParams data = new StringParams(newData);
        StringParams cache = new StringParams(oldData);

        String cacheUpdate = cache.get("update");
        String dataUpdate = data.get("update");

        // Update counts are used only when both copies carry one; otherwise the code falls back to
        // comparing timestamps.
        if ( cacheUpdate != null && cacheUpdate.length() > 0 && dataUpdate != null && dataUpdate.length() > 0 ) {
            // use update count, it is more reliable
            int dataUpdateCount = Integer.parseInt(dataUpdate);
            int cacheUpdateCount = Integer.parseInt(cacheUpdate);

            Log.d(TAG, "Server update = " + dataUpdateCount + " local update = " + cacheUpdateCount);

            if ( dataUpdateCount >= cacheUpdateCount ) {
                bServerData = true;
            }
        }
        else {
            // use timestamp, which is less reliable and could get rolled back
            long dataStamp = 0;
            long cacheStamp = 0;

            String cacheTimestamp = cache.get("timestamp");
            String dataTimestamp = data.get("timestamp");

            if ( cacheTimestamp != null && cacheTimestamp.length() > 0 ) {
                cacheStamp = Long.parseLong(cacheTimestamp);
            }

            if ( dataTimestamp != null && dataTimestamp.length() > 0 ) {
                dataStamp = Long.parseLong(dataTimestamp);
            }

            Log.d(TAG, "Server timestmap = " + dataStamp + " local timestamp = " + cacheStamp);

            if ( dataStamp >= cacheStamp ) {
                bServerData = true;
            }
        }

        return bServerData;
    }

    /**
     * Hands the turn to the first participant whose id differs from the current "turn". For
     * example, participants [a, b] with turn a give b. If no such participant exists, as with a
     * lone participant a whose turn it is, the data records "matching" and `takeTurn()` receives
     * null as the next participant. The data is then stamped, checksummed and cached before
     * sending.
     */
    private void submitTurn(TurnBasedMatch currentMatch, StringParams params) {
        if (isAuthenticated()) {
            if (mGoogleHelper == null) {
                Log.e(TAG, "Google Helper is not configured, did you call setup?");
            }
            else {
                if (currentMatch == null || params == null) {
                    Log.e(TAG, "Failed to submit turn, no current match");
                }
                else {
                    String lastTurnId = params.get("turn");
                    String turnId = null;
                    // find the next player to play
                    // NOTE: assumes a two player game only.
                    ArrayList<String> players = currentMatch.getParticipantIds();
                    int pIndex = 0;
                    for (pIndex = 0; pIndex < players.size(); pIndex++) {
                        String playerId = players.get(pIndex);
                        if (!playerId.equals(lastTurnId)) {
                            turnId = playerId;
                            break;
                        }
                    }
                    
                    // no other participant yet, the turn goes to auto matching
                    params.setOrAdd("turn", turnId == null ? "matching" : turnId);

                    // increment the modification number
                    int update = incrementUpdateCount(params);
                    params.setOrAdd("update", update);
                    params.setOrAdd("timestamp", String.valueOf(incrementTimestamp(params)));

                    // update the checksum
                    params.applyChecksum();

                    String modData = params.encode();

                    // cache the game data, just in case the server doesn't update quickly enough
                    synchronized (mDataCache) {
                        mDataCache.put(currentMatch.getMatchId(), modData);
                    }

                    // Encoded as UTF-8 to match the decoding in `getMatch()`.
                    byte[] data = modData.getBytes(Charset.forName("UTF-8"));
                    String matchId = currentMatch.getMatchId();

                    // Lowered immediately, since the turn has left the local player; the
                    // callback's recount replaces this value.
                    mActiveMatches--;

                    Log.d(TAG, "Submitting turn data (active matches = " + mActiveMatches + ")=" + modData);
                    mSubmittingMatch = true;

                    // `mSubmittingMatch` stays true until this callback runs, which keeps
                    // `setupMatch()` from re-initializing the turn in the meantime.
                    PendingResult<TurnBasedMultiplayer.UpdateMatchResult> pr = Games.TurnBasedMultiplayer.takeTurn(mGoogleHelper.getApiClient(), matchId, data, turnId);
                    pr.setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
                        @Override
                        public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
                            int status = result.getStatus().getStatusCode();
                            if (status == CommonStatusCodes.SUCCESS) {
                                Log.d(TAG, "Successully submitted turn, updating current match.");
                            }
                            else {
                                Log.e(TAG, "Failed to submit turn with code: " + status);
                            }
                            // The returned match replaces the current one even when the submit
                            // failed.
                            mCurrentMatch = result.getMatch();
                            mSubmittingMatch = false;
                            refreshActiveMatchCount();
                        }
                    });
                }
            }
        }
    }

    /**
     * An update is kept as the pending notification only when the local player is invited or has
     * the turn; the count is refreshed for every update.
     */
    @Override
    public void onTurnBasedMatchReceived(TurnBasedMatch match) {
        Log.d(TAG, "onTurnBasedMatchReceived: " + match.getMatchId());

        int status = match.getTurnStatus();
        if ( status == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN || status == TurnBasedMatch.MATCH_TURN_STATUS_INVITED ) {
            mNotificationMatch = match;
        }

        refreshActiveMatchCount();
    }

    /**
     * Removals leave any stored notification in place and only trigger a recount.
     */
    @Override
    public void onTurnBasedMatchRemoved(String matchId) {
        Log.d(TAG, "onTurnBasedMatchRemoved: " + matchId);
        refreshActiveMatchCount();
    }

    /**
     * Each new invitation replaces the previous pending one, so only the latest is offered.
     */
    @Override
    public void onInvitationReceived(Invitation invitation) {
        Log.d(TAG, "onInvitationReceived: " + invitation.getInvitationId());

        mNotificationInvite = invitation;

        refreshActiveMatchCount();
    }

    /**
     * As with match removal, only the count is refreshed.
     */
    @Override
    public void onInvitationRemoved(String invitationId) {
        Log.d(TAG, "onInvitationRemoved: " + invitationId);
        refreshActiveMatchCount();
    }

    /**
     * A pending invitation is accepted asynchronously; `mCurrentMatch` stays null until the
     * callback stores the returned match, even on failure. Without an invitation, the pending
     * match becomes current. Both pending fields are cleared either way, and `mGoogleHelper` must
     * already exist when an invitation is pending.
     */
    public void setupNotificationMatch() {
        // if coming from invite, get the invitation and setup the match
        if ( mNotificationInvite != null ) {
            Log.d(TAG, "Accepting invitation with id: " + mNotificationInvite.getInvitationId());

            mCurrentMatch = null;

            PendingResult<TurnBasedMultiplayer.InitiateMatchResult> result = Games.TurnBasedMultiplayer.acceptInvitation(mGoogleHelper.getApiClient(), mNotificationInvite.getInvitationId());
            result.setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
                @Override
                public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
                    int status = result.getStatus().getStatusCode();
                    if (status == CommonStatusCodes.SUCCESS) {
                        Log.d(TAG, "Successfully accepted invite, setting up match.");
                    }
                    else {
                        Log.e(TAG, "Failed to accept invite with code: " + status);
                    }
                    mCurrentMatch = result.getMatch();
                    refreshActiveMatchCount();
                }
            });
        }
        else if ( mNotificationMatch != null ) {
            mCurrentMatch = mNotificationMatch;
        }

        mNotificationInvite = null;
        mNotificationMatch = null;
    }

    /**
     * True only when signed in and an invitation or match notification is waiting.
     */
    public boolean haveTurnNotification() {
        if (isAuthenticated()) {
            if (mGoogleHelper != null) {
                return ( mNotificationMatch != null || mNotificationInvite != null );
            }
        }
        return false;
    }

    /**
     * Builds the prompt text, with the invitation taking precedence. A match prompt names the
     * participant who last updated it: "invited" if the turn status is invited, "your turn" only
     * for an active match on the local player's turn, and "updated" otherwise, for example for a
     * completed match. It returns "" when that participant cannot be found.
     */
    public String getTurnDescription() {
        if (!isAuthenticated()) {
            return "";
        }

        if (mGoogleHelper == null) {
            return "";
        }

        if ( mNotificationInvite != null ) {
            Participant inviter = mNotificationInvite.getInviter();
            if ( inviter == null ) {
                return "";
            }
            String displayName = inviter.getDisplayName();

            return displayName + " has invited you to a match. Play now?";
        }
        else if ( mNotificationMatch != null ) {
            String lastId = mNotificationMatch.getLastUpdaterId();
            Participant lastPart = mNotificationMatch.getParticipant(lastId);
            if ( lastPart == null ) {
                return "";
            }

            String displayName = lastPart.getDisplayName();

            int matchStatus = mNotificationMatch.getStatus();
            int turnStatus = mNotificationMatch.getTurnStatus();

            String description = "";
            Log.d(TAG, "Match status = " + matchStatus + " turn status = " + turnStatus);
            if ( turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_INVITED ) {
                description = displayName + " has invited you to a match. Play now?";
            }
            else if ( turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN && matchStatus == TurnBasedMatch.MATCH_STATUS_ACTIVE ) {
                description = "It is your turn against " + displayName + ". Play now?";
            }
            else {
                description = "A match against " + displayName + " has been updated. View now?";
            }

            return description;
        }

        return "";
    }

    /**
     * Returns the invitation id, or else the match id, or "" when nothing is pending; it works
     * without a sign-in.
     */
    public String getNotificationId() {
        String nid = "";

        if ( mNotificationInvite != null ) {
            nid = mNotificationInvite.getInvitationId();
        }
        else if ( mNotificationMatch != null ) {
            nid = mNotificationMatch.getMatchId();
        }

        return nid;
    }

    /**
     * Clears both pending notifications and asks `GoogleGameHelper` to drop its stored match and
     * invitation, the source the sign-in callback reads through `hasTurnBasedMatch()`.
     */
    public void deleteTurnNotification() {
        // clear all match/invite info
        mNotificationInvite = null;
        mNotificationMatch = null;

        if ( mGoogleHelper != null ) {
            mGoogleHelper.clearTurnBasedMatch();
            mGoogleHelper.clearInvitation();
        }
    }
}
