/*
 * Wraps the GameCircle client in one process-wide helper that the app drives for sign-in,
 * leaderboards and achievements. initialize stores the activity and, when the saved auto-init
 * preference allows, starts GameCircle with the features chosen earlier through setLeaderboard and
 * setAchievements. The SDK answers through onServiceReady or onServiceNotReady; on success the
 * helper either opens the sign-in page or starts a timer that polls for the local player profile.
 * Score refreshes chain: the player's own score is fetched first, and its callback then fetches
 * the weekly board, with both cached as comma-separated rows that getScores joins. The shared
 * flags mBusy and mUpdated let callers poll for progress, and mBusy also makes the score requests
 * skip while another request is outstanding.
 */
package com.zenvira.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.GetPlayerScoreResponse;
import com.amazon.ags.api.leaderboards.GetScoresResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.Score;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.AGSignedInListener;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.PlayerClient;
import com.amazon.ags.api.player.RequestPlayerResponse;
import com.amazon.ags.constants.LeaderboardFilter;
import com.amazon.ags.html5.overlay.PopUpPrefs;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Makes interacting with GameCircle a shared commodity: a single helper that handles
 * initialization, sign in, leaderboards and achievements.
 */
public class GameCircleHelper implements AmazonGamesCallback, AGSignedInListener {

	public static final String TAG = "GameCircleHelper";
	
	// Single instance
	@SuppressLint("StaticFieldLeak")
    private static GameCircleHelper mHelper = null;
	/**
	 * Creates the instance lazily; synchronized so two threads calling this first at the same
	 * moment still get one shared helper.
	 */
	public static synchronized GameCircleHelper sharedHelper() {
		if(mHelper == null) {
			mHelper = new GameCircleHelper();
		}
		return mHelper;
	}
	
	/**
	 * Needed both for reading the preferences and for starting the SDK; destroy clears it, while
	 * release keeps it so a later login can initialize again.
	 */
	private Activity mActivityContext = null;
	/**
	 * Volatile because SDK callbacks and the poll timer thread read and write it besides the
	 * calling thread.
	 */
	private volatile AmazonGamesClient mAmazonClient = null;
	
	/**
	 * The two feature flags are only ever set to true; if neither is set, initGameCircle aborts
	 * without starting the SDK.
	 */
	private boolean mLeaderboards = false;
	private boolean mAchievements = false;
	/**
	 * True from the initialize call until one of the SDK callbacks arrives; isInitialized uses it
	 * to pick up a client the SDK never reported.
	 */
	private boolean isInitializing = false;
	/**
	 * Set while an SDK request is outstanding; login refuses to act and the score refresh methods
	 * skip their request while it is true.
	 */
	private boolean mBusy = false;
	/**
	 * Raised whenever cached data or connection state changes; isUpdated reads and clears it.
	 */
	private boolean mUpdated = false;
	/**
	 * Tells the refreshPlayerScore callback to follow up with refreshAllScores.
	 */
	private boolean mRefreshScores = false;
	/**
	 * Carries login's allowUI across the asynchronous startup, so onServiceReady knows whether to
	 * open the sign-in page.
	 */
	private boolean mAllowLogin = false;
	
	/**
	 * Keyed by leaderboard id; each value is a block of newline-terminated rows from the weekly
	 * board.
	 */
	private Map<String, String> mScores = new HashMap<>();
	/**
	 * Keyed by leaderboard id; each value is a single row holding the local player's all-time
	 * score.
	 */
	private Map<String, String> mPlayerScores = new HashMap<>();
	private Player mPlayerProfile = null;
	
	/**
	 * The profile poll is running exactly while this timer is non-null.
	 */
	private Timer mProfilePollTimer = null;
	private int mProfileRetryCount = 0;
	private int mProfileMaxRetries = 0;
	
	public void setLeaderboard() {
		mLeaderboards = true;
	}
	public void setAchievements() {
		mAchievements = true;
	}
	
	/**
	 * commit writes synchronously; unlike shouldAutoInit there is no null check, so this needs
	 * mActivityContext to be set.
	 */
	private void setAutoInit(boolean autoinit) {
		SharedPreferences prefs = mActivityContext.getSharedPreferences("gamecircle", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("autoinit", autoinit).commit();
	}
	
	private boolean shouldAutoInit() {
		boolean result = false;
		if(mActivityContext != null) {
			SharedPreferences prefs = mActivityContext.getSharedPreferences("gamecircle", Context.MODE_PRIVATE);
			// Defaults to true, so GameCircle starts automatically until a logout stores false.
			result = prefs.getBoolean("autoinit", true);
		}
		return result;
	}
	
	/**
	 * Determine if GameCircle has been successfully initialized
	 * @return true if we have been initialized
	 */
	public boolean isInitialized() {
		
		// Recovery path: we asked the SDK to start, no callback came, yet the SDK reports itself
		// initialized, so its instance is passed to onServiceReady as if it had been reported.
		if(isInitializing && mAmazonClient == null && AmazonGamesClient.isInitialized()) {
			// GameCircle may get initialized without notifying us; in that case
			// retrieve the client here so the rest of the code can proceed.
			Log.e(TAG, "Something went wrong. GameCircle initialized, but we were never notified...");
			AmazonGamesClient client = (AmazonGamesClient)AmazonGamesClient.getInstance();
			
			if(client != null) {
				onServiceReady(client);
			}
		}
		
		// Both must hold; a client left behind after the SDK shut down does not count.
		return mAmazonClient != null && AmazonGamesClient.isInitialized();
	}
	
	private void initGameCircle() {
		Log.d(TAG, "GameCircle will initialize");
		
		if(mActivityContext == null) {
			Log.e(TAG, "Failed to initialize GameCircle, activity is null.");
		} else if(isInitialized()) {
			Log.i(TAG, "GameCircle is already initialized");
		} else {
			try {
				// Chosen from the feature flags; with neither flag set the method returns before
				// isInitializing or mBusy change.
				EnumSet<AmazonGamesFeature> features = null;
				if(mLeaderboards && mAchievements) {
					Log.d(TAG, "GameCircle will enable achievments and leaderboards.");
					features = EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards);
				} else if(mLeaderboards) {
					Log.d(TAG, "GameCircle will enable leaderboards.");
					features = EnumSet.of(AmazonGamesFeature.Leaderboards);
				} else if(mAchievements) {
					Log.d(TAG, "GameCircle will enable achievments.");
					features = EnumSet.of(AmazonGamesFeature.Achievements);
				} else {
					Log.e(TAG, "GameCircle was not configured for leaderboards or achievements.");
					return;
				}
				
				// Set before the call because onServiceReady clears them; if the callback ran
				// inside initialize, setting them afterwards would leave them stuck true.
				isInitializing = true;
				mBusy = true;
				AmazonGamesClient.initialize(mActivityContext, this, features);
			} catch (Exception e) {
				mBusy = false;
				Log.e(TAG, "Error initializing GameCircle: " + e.getMessage());
				Log.toast("GameCircle Error: " + e.getMessage());
			}
		}
	}
	
	/**
	 * The first tick runs at once and then every 2000 ms; with maxTries 10, requests go out at 0,
	 * 2, ... 18 s and the tick at 20 s finds the count at 10 and stops the timer.
	 */
	private void startProfilePollTimer(int maxTries) {
		// Kill any existing timer
		stopProfilePollTimer();
	
		mProfileMaxRetries = maxTries;
		Log.d(TAG, "Starting poll timer with max retries: " + maxTries);
		
		mProfilePollTimer = new Timer();
		mProfilePollTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Checked before counting, so the timer cancels itself from its own thread once
				// the limit is reached.
				stopPollingIfNeeded();
				if(!isProfilePolling()) return;
				mProfileRetryCount++;
				refreshPlayerProfile();
			}
		}, 0, 2000);
	}

	private void stopProfilePollTimer() {
		if(mProfilePollTimer != null) {
			Log.d(TAG, "Stopping poll timer");
			mProfilePollTimer.cancel();
			mProfilePollTimer = null;
		}
		// Reset here so each new poll starts its retry count at zero.
		mProfileRetryCount = 0;
	}
	
	private void stopPollingIfNeeded() {
		if(isProfilePolling() && mProfileRetryCount >= mProfileMaxRetries) {
			Log.w(TAG, "Retries exceeded, giving up.");
			stopProfilePollTimer();
			// Raised so callers polling isUpdated notice that polling ended even though no profile
			// arrived.
			mUpdated = true;
		}
	}

	private boolean isProfilePolling() {
		return mProfilePollTimer != null;
	}
	
	@Override
	public void onServiceNotReady(AmazonGamesStatus status) {
		Log.w(TAG, "GameCircle service is not ready ("+status+")");
		Log.toast("GameCircle service is not ready ("+status+")");
		// Clears all in-progress state, so a later login can try initializing again; mAllowLogin
		// is cleared so a later success will not open the sign-in page unasked.
		isInitializing = false;
		mAllowLogin = false;
		mBusy = false;
		mAmazonClient = null;
		mUpdated = true;
	}

	@Override
	public void onServiceReady(AmazonGamesClient amazonGamesClient) {
		Log.d(TAG, "GameCircle service is ready.");
		isInitializing = false;
		mBusy = false;
		mUpdated = true;
		// Must be assigned before showLogin, whose isInitialized check requires a client.
		mAmazonClient = amazonGamesClient;
		mAmazonClient.setPopUpLocation(PopUpLocation.TOP_CENTER);
		PlayerClient pc = mAmazonClient.getPlayerClient();
		if(pc != null) {
			pc.setSignedInListener(GameCircleHelper.this);
		}
		
		// A login that asked for UI and had to start the SDK first gets its sign-in page here;
		// otherwise the profile is polled for.
		if(mAllowLogin) {
			mAllowLogin = false;
			showLogin();
		} else {
			// Poll for the player profile; the timer stops once a profile
			// has been retrieved or the retries are exhausted.
			startProfilePollTimer(10);
		}
	}
	
	@Override
	public void onSignedInStateChange(boolean isSignedIn) {
		Log.d(TAG, "Signed in state changed to "+isSignedIn);
	}
	
	// Configure GameCircle for the given activity. If auto-init has been enabled
	// by an earlier login, GameCircle is initialized right away.
	@SuppressWarnings("WeakerAccess")
    public void initialize(Activity context) {
		// Stored even when auto-init is off, so a later login can still start the SDK with this
		// activity.
		mActivityContext = context;
		if(shouldAutoInit()) {
			Log.d(TAG, "Initialze GameCircle (auto init).");
			initGameCircle();
		}
	}

	public void release() {
		Log.d(TAG, "Release GameCircle.");
		AmazonGamesClient.release();
		mAmazonClient = null;
	}
	
	public void destroy() {
		Log.d(TAG, "Destroy GameCircle.");
		AmazonGamesClient.shutdown();
		mAmazonClient = null;
		mActivityContext = null;
	}

	@SuppressWarnings("WeakerAccess")
    public void disablePopup() {
		// Changes the SDK's own popup preferences, not this helper's state.
		PopUpPrefs.INSTANCE.disable();
	}
	
	/**
	 * Logs out locally: shuts GameCircle down, disables auto-init and
	 * clears the cached profile and scores.
	 */
	private void fakeLogout() {
		// Stopping the poll first keeps further ticks from requesting a profile during shutdown.
		stopProfilePollTimer();

		// Shutdown and clear references
		AmazonGamesClient.release();
		AmazonGamesClient.shutdown();
		mAmazonClient = null;
		
		// Clear and update local data
		setAutoInit(false);
		mPlayerProfile = null;
		mScores.clear();
		mPlayerScores.clear();
		
		// Inform that we are done and everything is updated
		mBusy = false;
		mUpdated = true;
	}
	
	@SuppressWarnings("WeakerAccess")
    public void showOverlay() {
		if(!isInitialized()) {
			Log.e(TAG, "Failed to show overlay. GameCircle is currently unavalable or not yet initialized.");
		} else {
			Log.i(TAG, "Showing GameCircle overlay screen");
			mBusy = true;
			
			// The cast passes a null array to the varargs parameter rather than an array holding
			// one null element.
			AGResponseHandle<RequestResponse> handle = mAmazonClient.showGameCircle((Object[])null);
			handle.setCallback(new AGResponseCallback<RequestResponse>() {
				@Override
				public void onComplete(RequestResponse result) {
					if(result.isError()) {
						ErrorCode error = result.getError();
						Log.e(TAG, "Error showing GameCircle overlay - "+error);
					} else {
						Log.d(TAG, "Showing GameCircle overlay.");
					}
					// Cleared on both error and success, so a failed overlay does not block later
					// requests.
					mBusy = false;
				}
			});
		}
	}
	
	public void showLogin() {
		if(!isInitialized()) {
			Log.e(TAG, "Failed to show overlay. GameCircle is currently unavalable or not yet initialized.");
		} else {
			Log.i(TAG, "Showing GameCircle login screen");
			mBusy = true;
			AGResponseHandle<RequestResponse> handle = mAmazonClient.showSignInPage((Object[])null);
			handle.setCallback(new AGResponseCallback<RequestResponse>() {
				@Override
				public void onComplete(RequestResponse result) {
					if(result.isError()) {
						ErrorCode error = result.getError();
						Log.e(TAG, "Error showing GameCircle login screen - "+error);
						Log.toast("GameCircle login failed - " + error);
						// Sends an analytics event for the failed or successful sign-in page.
						CoreActivity.sendGAEvent("social", "gamecircle", "login: auth failed - " + error);
					} else {
						Log.d(TAG, "Showing GameCircle login screen.");
						CoreActivity.sendGAEvent("social", "gamecircle", "login: auth succeeded");
					}
					mBusy = false;
				}
			});
		}
	}
	
	/**
	 * This method will trigger a logout action. GameCircle is shut down,
	 * local data is cleared and auto-initialize is disabled. The GameCircle
	 * native logout flow is not used.
	 * @param allowUI True to allow showing an alert with result
	 */
	public void logout(boolean allowUI) {
		Log.d(TAG, "Logout " + "allowUI: " + allowUI + " busy: " + mBusy);
		
		// allowUI is only logged; logging out always runs the same local shutdown.
		fakeLogout();
		CoreActivity.sendGAEvent("social", "gamecircle", "logout");
	}
	
	/**
	 * Pass this function a flag as to whether you want to display a GameCircle login screen.
	 * @param allowUI Boolean true to show GameCircle login screen
	 */
	public void login(boolean allowUI) {		
		Log.d(TAG, "Login " + "allowUI: " + allowUI + " busy: " + mBusy);
		
		// A busy helper ignores the login entirely; the toast is shown only when UI is allowed.
		if(mBusy) {
			if(allowUI) {
				Log.toast("GameCircle is currently busy");
			}
		} else {
			if(allowUI) {
				CoreActivity.sendGAEvent("social", "gamecircle", "login: auth started");
			}
			
			// Auto-init is enabled before the outcome is known, so later starts initialize
			// automatically.
			setAutoInit(true);
			// Three cases: start the SDK and defer the sign-in page, open the sign-in page for a
			// signed-out player, or just poll for the profile.
			if(!isInitialized()) {
				mAllowLogin = allowUI;
				initGameCircle();
			} else if (!isAuthenticated() && allowUI) {
				showLogin();
			} else {
				startProfilePollTimer(10);
			}
		}
	}
	
	/**
	 * Returns "" when there is no profile, but "Guest" when a profile exists whose alias is null.
	 */
	public String getUser() {
        String alias = "";
		if(mPlayerProfile != null) {
			alias = mPlayerProfile.getAlias();
		}
		
		if(alias == null) {
			alias = "Guest";
		}
		return alias;
	}
	
	public boolean hasPlayerProfile() {
		return mPlayerProfile != null && mPlayerProfile.getAlias() != null;
	}
	
	@SuppressWarnings("WeakerAccess")
    public boolean isPlayerSignedIn() {
		// Unlike most checks here, this does not call isInitialized and only needs a client.
		return mAmazonClient != null && mAmazonClient.getPlayerClient().isSignedIn();
	}
	
	public boolean isAuthenticated() {
		return isInitialized() && hasPlayerProfile();
	}
	
	public void refreshPlayerProfile() {
		// The client is read once: a logout on another thread may null the field meanwhile.
		AmazonGamesClient client;
		// The assignment inside the condition takes one snapshot of the client that the rest of
		// the method uses.
		if(!isInitialized() || (client = mAmazonClient) == null) {
			Log.w(TAG, "Failed to retrieve player profile - GameCircle currently unavailable or not yet initialized.");
		} else {
			PlayerClient pc = client.getPlayerClient();
			AGResponseHandle<RequestPlayerResponse> handle = pc.getLocalPlayer((Object[])null);
			
			handle.setCallback(new AGResponseCallback<RequestPlayerResponse>() {
				@Override
				public void onComplete(RequestPlayerResponse result) {
					if(result.isError()) {
						ErrorCode error = result.getError();
						// An authentication error while a profile is held means the player was
						// signed out, so local state is cleared as for a logout.
						if(error == ErrorCode.AUTHENTICATION_ERROR && hasPlayerProfile()) {
							fakeLogout();
						}
						mPlayerProfile = null;
						Log.d(TAG, "Failed to retrieve profile ("+error+"). (attempt # "+mProfileRetryCount+")");
					} else {
						mPlayerProfile = result.getPlayer();
						// Only a profile with an alias stops the timer; a profile without an alias
						// leaves polling to retry.
						if(hasPlayerProfile()) {
							Log.d(TAG, "Retrieved profile: "+mPlayerProfile.getPlayerId()+" - "+mPlayerProfile.getAlias());							
							stopProfilePollTimer();
						} else {
							Log.d(TAG, "Retrieved profile, but it is null. (attempt # "+mProfileRetryCount+")");
						}
					}
					mUpdated = true;
				}
			});
		}
 	}
	
	/**
	 * Lets other code know whether a GameCircle request is in progress.
	 * @return true if busy refreshing
	 */
	public boolean isBusy() {
		return mBusy; 
	}
		
	/**
	 * Lets other code know whether GameCircle data changed since the last call.
	 * The flag is cleared by this call.
	 * @return true if we have updated GameCircle data since last request 
	 */
	@SuppressWarnings("WeakerAccess")
    public boolean isUpdated() {
		// Read-and-clear: if two callers poll this, only the first sees a given change.
		boolean updated = mUpdated; 
		mUpdated = false;
		return updated;
	}
	
	public boolean isAvailable() {
		return isInitialized();
	}
	
	/**
	 * Send a score to GameCircle automagically for you.
	 * @param leaderboard - leadboard to submit score to
	 * @param score - Score value to submit
	 */
	public void submitScore(final String leaderboard, final long score) {
		Log.d(TAG, "Submit score: "+score + " leaderboard: " + leaderboard + " busy: " + mBusy);
		
		if(!isInitialized()) {
			Log.e(TAG, "Failed to send score of "+score+" - GameCircle is currently unavalable or not yet initialized.");
		} else if(leaderboard == null || leaderboard.length() == 0) {
			Log.e(TAG, "Failed to send score of "+score+" - No Leaderboard specified.");
		} else {
			mBusy = true;
			
			LeaderboardsClient lbClient = mAmazonClient.getLeaderboardsClient();			
			// Asynchronous; mBusy stays true until the callback runs.
			AGResponseHandle<SubmitScoreResponse> handle = lbClient.submitScore(leaderboard, score);
			
			handle.setCallback(new AGResponseCallback<SubmitScoreResponse>() {
				@Override
				public void onComplete(SubmitScoreResponse result) {
					mBusy = false;
					// A null result is treated as success.
					if(result != null && result.isError()) {
						Log.e(TAG, "Error submitting score: " + score + " " + result.getError());
					} else {
						Log.d(TAG, "Submitted score of "+score+" successfully.");
					}
					
					// Update local scores
					refreshScores(leaderboard);
				}
			});	
			
			// Sent when the request is made, whatever the outcome.
			CoreActivity.sendGAEvent("social", "gamecircle", "score", score);
		}
	}
	
	/**
	 * Retrieve all scores fetched for a leaderboard. Likely these have been captured previously
	 * using the refreshPlayerScore and refreshAllScores methods. Each line is
	 * "score,name,0,gamecircle,name,0,local\n"
	 * @return scores
	 */
	public String getScores(String leaderboard) {
		Log.d(TAG, "Getting scores for leaderboard: " + leaderboard);
		
		// The weekly rows come first and the player's row last, e.g.
		// "500,Pilot,0,gamecircle,Pilot,0,1\n" appended after the board block; an unknown
		// leaderboard yields "".
		String data = mScores.get(leaderboard);
		if(data == null) {
			Log.w(TAG, "Scores not found for leaderboard " + leaderboard);
			data = "";
		}
		
		String data2 = mPlayerScores.get(leaderboard);
		if(data2 == null) {
			Log.w(TAG, "Player Score not found for leaderboard " + leaderboard);
			data2 = "";
		}
		
		data = data + data2;
		Log.d(TAG, "Retrieved scores for loaderboard: " + leaderboard + " data: " + data);
		return data;
	}
	
	public void refreshScores(String leaderboard) {
		Log.d(TAG, "Refresh scores for leaderboard " + leaderboard + " busy: " + mBusy);
		// While busy the refresh is dropped, not queued for later.
		if(!mBusy) {
			// Mark that we want to get scores soon
			mRefreshScores = true;
			
			// Refresh player score first as this causes refreshAllScores to be called later
			refreshPlayerScore(leaderboard);
		}
	}
	
	public void refreshPlayerScore(final String leaderboard) {
		Log.d(TAG, "Refresh player score busy: " + mBusy);
		if(!isInitialized()) {
			Log.e(TAG, "Failed to refresh player score - GameCircle is currently unavalable or not yet initialized.");
		} else if(leaderboard == null || leaderboard.length() == 0) {
			Log.e(TAG, "Failed to refresh player score - No Leaderboard specified.");
		} else if(!mBusy) {
			mBusy = true;
			LeaderboardsClient lb = mAmazonClient.getLeaderboardsClient();
			// The player's own score is global all-time, while refreshAllScores reads the weekly
			// board, so the same player may appear in both parts with different values.
			AGResponseHandle<GetPlayerScoreResponse> handle = lb.getLocalPlayerScore(leaderboard, LeaderboardFilter.GLOBAL_ALL_TIME, (Object[])null);
			handle.setCallback(new AGResponseCallback<GetPlayerScoreResponse>() {
				@Override
				public void onComplete(GetPlayerScoreResponse result) {
					if(result.isError()) {
						Log.e(TAG, "Error refreshing player score - " + result.getError());
					} else {
						int rank = result.getRank();
						long score = result.getScoreValue();
						
						// Zero or negative scores are not cached, so the previous row for this
						// leaderboard stays.
						if(score <= 0) {
							Log.w(TAG, "Failed to refresh player score - Player score is 0 and will be ignored");
						} else if(hasPlayerProfile() && mPlayerProfile.getAlias().length() != 0 ) {
							Log.d(TAG, "Retrieved Player Score: "+score + " Rank: " + rank);
							
							// Same seven fields as the weekly rows; the final 1 marks the local
							// player, e.g. score 1200 gives "1200,Pilot,0,gamecircle,Pilot,0,1\n".
							String str = score + "," + mPlayerProfile.getAlias() + ",0,gamecircle," + mPlayerProfile.getAlias() + ",0,1\n";
							Log.d(TAG, "Updating Player Score Data: " + str);
							mPlayerScores.put(leaderboard, str);
							mUpdated = true; 
						} else {
							Log.w(TAG, "Failed to refresh player score - No player profile alias.");
						}
					}
					
					// Cleared before chaining; refreshAllScores skips its request while mBusy is
					// set.
					mBusy = false;
					
					if(mRefreshScores) {
						mRefreshScores = false;
						refreshAllScores(leaderboard);
					}
				}
			});
		}
	}
	
	public void refreshAllScores(final String leaderboard) {
		Log.d(TAG, "Refresh all scores for leaderboard " + leaderboard + " busy: " + mBusy);
		if(!isInitialized()) {
			Log.e(TAG, "Failed to refresh all scores - GameCircle is currently unavalable or not yet initialized.");
		} else if(leaderboard == null || leaderboard.length() == 0) {
			Log.e(TAG, "Failed to refresh all scores - No Leaderboard specified.");
		} else if(!mBusy) {
			mBusy = true;
			// Cleared here too, so calling this directly also cancels a pending chained refresh.
			mRefreshScores = false;
			
			LeaderboardsClient lb = mAmazonClient.getLeaderboardsClient();
			AGResponseHandle<GetScoresResponse> handle = lb.getScores(leaderboard, LeaderboardFilter.GLOBAL_WEEK, (Object[])null);
			handle.setCallback(new AGResponseCallback<GetScoresResponse>() {
				@Override
				public void onComplete(GetScoresResponse result) {
					// Busy is cleared and the update flag raised even on error; an error or a null
					// list leaves the old cache untouched.
					mBusy = false;
					mUpdated = true;
					
					if(result.isError()) {
						Log.e(TAG, "Error refreshing scores - " + result.getError());
					} else {
						StringBuilder sb = new StringBuilder("");
						List<Score> scores = result.getScores();
						if(scores == null) {
							Log.d(TAG, "No scores returned.");
						} else {
							Player player;
							String alias;
							long scoreValue;
							
							// getPlayer is assumed non-null for every returned score.
							for(Score score : scores) {
								player = score.getPlayer();
								alias = player.getAlias();
								scoreValue = score.getScoreValue();
								
								if(alias == null) {
									alias = "";
								}
								
								// Rows without an alias or with a non-positive score are left out.
								if(alias.length() > 0 && scoreValue > 0) {
									int local = 0;
									if(hasPlayerProfile()) {
										String localAlias = mPlayerProfile.getAlias();
										// A case-insensitive alias match marks the row as the
										// local player's with 1; without a profile every row gets
										// 0.
										if(localAlias != null && localAlias.length() > 0 && localAlias.equalsIgnoreCase(alias)) {
											local = 1;
										} else {
											local = 0;
										}
									}

									sb.append(scoreValue+",");
									sb.append(alias+",");
									sb.append(0);
									sb.append(",");
									sb.append("gamecircle,");
									sb.append(alias+",");
									sb.append(0);
									sb.append(",");
									sb.append(local);
									sb.append("\n");
								}
							}

							String data = sb.toString();
							Log.d(TAG, "Retrieved Scores: " + data);
							// Replaces the previous block; a list with no usable rows stores "".
							mScores.put(leaderboard, data);
						}
					}
				}
			});
		}
	}
	
	public void showScores() {
		Log.d(TAG, "showScores");
		if(!isInitialized()) {
			Log.e(TAG, "Failed to show scores. GameCircle is currently unavalable or not yet initialized.");
			Log.toast("GameCircle currently unavailable or not yet initialized.");
		} else {
			LeaderboardsClient lb = mAmazonClient.getLeaderboardsClient();
			if(lb != null) {
				// Opens the SDK's own leaderboards screen; no score data from this helper is used.
				lb.showLeaderboardsOverlay();
			} else {
				Log.e(TAG, "Failed to show scores - GameCircle currently unavailable or not yet initialized.");
				Log.toast("GameCircle currently unavailable or not yet initialized.");
			}
		}
	}
	
	public void submitAward(String award) {
		Log.d(TAG, "submitAward: " + award);
		if(!isInitialized()) {
			Log.e(TAG, "Failed to submit award - GameCircle currently unavailable or not yet initialized.");
		} else {
			AchievementsClient acClient = mAmazonClient.getAchievementsClient();
			// 100.0f reports full progress; the response is not observed, and mBusy is left
			// unchanged.
			acClient.updateProgress(award, 100.0f);
		}
	}
	
	public void showAwards() {
		Log.d(TAG, "showAwards");
		if(!isInitialized()) {
			Log.e(TAG, "Failed to show awards - GameCircle currently unavailable or not yet initialized.");
			Log.toast("GameCircle currently unavailable or not yet initialized.");
		} else {
			AchievementsClient acClient = mAmazonClient.getAchievementsClient();
			if(acClient != null) {
				// Opens the SDK's achievements screen; as with showScores, a missing client is
				// reported with a log and a toast.
				acClient.showAchievementsOverlay();
			} else {
				Log.e(TAG, "Failed to show awards - GameCircle currently unavailable or not yet initialized.");
				Log.toast("GameCircle currently unavailable or not yet initialized.");			
			}
		}
	}
}
