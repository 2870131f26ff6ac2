/*
 * Bundles three score-and-login adapters behind one common API, building them once in the
 * constructor and indexing each both by list position and by its handle string. Every adapter
 * extends GameService, whose methods return empty or false defaults, so each subclass overrides
 * only what its backend supports. Overrides forward to a process-wide helper singleton and most of
 * them check authenticated() first, falling back to the default when the user is not logged in.
 * The aggregate queries ask each adapter in turn and report true as soon as one does, and logoff
 * is sent to every adapter.
 */
package com.zenvira.library;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServices {
	private static String TAG = "GameServices";
	private Activity mContext;
	/**
	 * Keyed by each adapter's getHandle(); if two adapters shared a handle, the one added later
	 * would replace the earlier entry.
	 */
	private Map<String,Object> map = new HashMap<String,Object>();
	/**
	 * Insertion order in the constructor fixes the indices used by get(int): 0 for the facebook
	 * adapter, 1 for gamecircle and 2 for gplus.
	 */
	private List<Object> services = new ArrayList<Object>();
	public String photoDir;

	//=========================================

	public GameServices(Activity ctx) {
		mContext = ctx;
		// The adapters are non-static inner classes, so each one is created bound to this
		// GameServices instance.
		services.add(new GameServiceFacebook());
		services.add(new GameServiceGameCircle());
		services.add(new GameServiceGPlus());
		
		// Runs after all three adds, so the handle map covers the whole list.
		for(int i=0; i<services.size(); i++) {
			GameService s = (GameService)services.get(i);
			map.put(s.getHandle(), s);
		}
	}
	
	public int total() {
		return services.size();
	}
	
	/**
	 * Short-circuits on the first busy adapter; with an empty list it would return false.
	 */
	boolean busy() {
		for(int i=0; i<services.size(); i++) {
			GameService service = (GameService)services.get(i);
			if(service.busy())
				return true;
		}
		return false;
	}
	
	/**
	 * Same any-of rule as busy(): one updated adapter is enough to return true.
	 */
	boolean updated() {
		for(int i=0; i<services.size(); i++) {
			GameService service = (GameService)services.get(i);
			if(service.updated())
				return true;
		}
		return false;
	}

	/**
	 * Forwards to every adapter whether or not it is logged in; how allowUI is used is left to
	 * each adapter.
	 */
	void logoff(boolean allowUI) {
		for(int i=0; i<services.size(); i++) {
			GameService service = (GameService)services.get(i);
			service.logoff(allowUI);
		}
	}
	
	GameService get(int service) {
		// Out-of-range indices give null instead of throwing, e.g. get(3) or get(-1) with three
		// adapters.
		if(service < 0 || service >= total())
			return null;
		return (GameService)services.get(service);
	}
	
	GameService get(String handle) {
		// Unknown handles give null, because HashMap.get returns null for a missing key.
		return (GameService)map.get(handle);
	}
	
	/**
	 * Base type whose methods all do nothing or return "", false or 0, so callers can invoke any
	 * method on any adapter without checking which one it is.
	 */
	public class GameService {
		public String getName() { return ""; }                  // Friendly Name
		public String getHandle() { return ""; }                // Unique Identifier
		public String getImage() { return ""; }                 // local image
		public boolean available() { return false; }            // Available to be used
		public void login(boolean allowUI) { }
		public void logoff(boolean allowUI) { }
		public boolean authenticated() { return false; }        // Logged in
		public String getUser() { return ""; }
		public String getUserId() { return ""; }
		public boolean busy() { return false; }
		public boolean updated() { return false; }
		public void reload(String leaderboard) { }
		public String getScores(String leaderboard) { return ""; }
		public void submitScore(String leaderboard, int score) { }
		public void showScores(String leaderboard) { }
		public boolean canMessage() { return false; }
		public void sendMessage(String who, String msg, String caption, String description, String link) { }
		public boolean canAward() { return false; }
		public void submitAward(String id) { }
		public void showAwards() { }
		public boolean canMatch() { return false; }
		public void newMatch() { }
		public void findMatch() { }
		public boolean haveMatch() { return false; }
		public String getMatch() { return ""; }
		public void setMatch(String data) { }
		public int getMatchCount() { return 0; }
		public void setupNotificationMatch() { }
		public boolean haveTurnNotification() { return false ; }
		public void deleteTurnNotification() { }
		public String getTurnDescription() { return ""; }
		public String getNotificationId() { return ""; }
	}

	//=========================================

	private class GameServiceFacebook extends GameService {
		private String user = "";
		boolean updated = false;
		
		/**
		 * Scores ignore the leaderboard name: reload, getScores and submitScore work on the
		 * helper's single score set.
		 */
		public String getName() { return "Facebook"; }
		public String getHandle() { return "facebook"; }
		public String getImage() { return "facebook.png"; }

		/**
		 * Reported as always available, unlike the gplus adapter, which asks its helper.
		 */
		public boolean available() { 
			return true; 
		}

		public void login(boolean allowUI) { 
			FacebookHelper.sharedHelper().openSession(allowUI);
		}

		/**
		 * allowUI is not passed on; the helper's logout takes no arguments.
		 */
		public void logoff(boolean allowUI) { 
			FacebookHelper.sharedHelper().logout();
		}

		public boolean authenticated() {
			return FacebookHelper.sharedHelper().isAuthorized();
		}

		public String getUser() { 
			// Returns "" without querying the helper when the user is not logged in.
			if(available() && authenticated())
				return FacebookHelper.sharedHelper().getUser();
			return "";
		}

		public String getUserId() { 
			if(available() && authenticated())
				return FacebookHelper.sharedHelper().getUserId();
			return "";
		}
		
		public boolean busy() {
			return FacebookHelper.sharedHelper().isBusy();
		}

		public boolean updated() {
			return FacebookHelper.sharedHelper().isUpdated();
		}

		public void reload(String leaderboard) { 
			// The leaderboard argument is dropped; the helper refreshes its one score list.
			if(authenticated()) 
				FacebookHelper.sharedHelper().refreshScores(); 
		}

		public String getScores(String leaderboard) { 
			if(!authenticated())
				return "";
			return FacebookHelper.sharedHelper().getScores(); 
		}

		public void submitScore(String leaderboard, int score) { 
			if(authenticated())
				FacebookHelper.sharedHelper().submitScore(score);
		}
		
		/**
		 * Tied to the helper's authorization state, so in sendMessage both checks test the same
		 * flag.
		 */
		public boolean canMessage() { 
			return FacebookHelper.sharedHelper().isAuthorized(); 
		}

		public void sendMessage(String who, String msg, String caption, String description, String link) {
			if(canMessage() && authenticated()) {
				// Stages all five fields with setupMessage, then calls postMessage.
				FacebookHelper.sharedHelper().setupMessage(who, msg, caption, description, link);
				FacebookHelper.sharedHelper().postMessage();
			}
		}
	}
	
	//=========================================
	private class GameServiceGameCircle extends GameService {
		private String user = "";
		boolean updated = false;
		
		/**
		 * getUserId is not overridden here, so this adapter always reports "" for it, and
		 * messaging is disabled.
		 */
		public String getName() { return "GameCircle"; }
		public String getHandle() { return "gamecircle"; }
		public String getImage() { return "gamecircle.png"; }

		public boolean available() { 
			return true;
		}
		
		public void login(boolean allowUI) { 
			// allowUI is passed through to the helper, for both login and logout.
			GameCircleHelper.sharedHelper().login(allowUI);
		}

		public void logoff(boolean allowUI) { 
			GameCircleHelper.sharedHelper().logout(allowUI);
		}

		public boolean authenticated() {
			return GameCircleHelper.sharedHelper().isAuthenticated();
		}

		public String getUser() { 
			if(available() && authenticated())
				return GameCircleHelper.sharedHelper().getUser();
			return "";
		}

		public boolean busy() {
			return GameCircleHelper.sharedHelper().isBusy();
		}

		public boolean updated() {
			return GameCircleHelper.sharedHelper().isUpdated();
		}

		public void reload(String leaderboard) { 
			if(authenticated()) 
				GameCircleHelper.sharedHelper().refreshScores(leaderboard); 
		}

		public String getScores(String leaderboard) { 
			if(!authenticated())
				return "";
			return GameCircleHelper.sharedHelper().getScores(leaderboard); 
		}

		public void submitScore(String leaderboard, int score) { 
			if(authenticated())
				GameCircleHelper.sharedHelper().submitScore(leaderboard, score);
		}
		
		public void showScores(String leaderboard) {
			// The leaderboard name is not passed on; the helper's showScores takes no argument.
			if(authenticated())
				GameCircleHelper.sharedHelper().showScores();
		}

		public boolean canMessage() { 
			return false; 
		}

		public void sendMessage(String who, String msg, String caption, String description, String link) {
		}
		
		/**
		 * Awards are always supported here, so submitAward and showAwards are gated only by
		 * authenticated().
		 */
		public boolean canAward() { 
			return true; 
		}

		public void submitAward(String id) { 
			if(canAward() && authenticated())
				GameCircleHelper.sharedHelper().submitAward(id);
		}

		public void showAwards() {
			if(canAward() && authenticated())
				GameCircleHelper.sharedHelper().showAwards();
		}

	}
	
	//=========================================
	private class GameServiceGPlus extends GameService {
		private String user = "";
		boolean updated = false;
		
		/**
		 * The one adapter with turn-based match support; every match call is gated by canMatch()
		 * and authenticated().
		 */
		public String getName() { return "Google Play"; }
		public String getHandle() { return "gplus"; }
		public String getImage() { return "gplus.png"; }

		public boolean available() { 
			// Availability comes from the helper, so getUser and getUserId return "" whenever the
			// helper reports the service unavailable.
			return GPlusHelper.sharedHelper().isAvailable();
		}
		
		public void login(boolean allowUI) { 
			GPlusHelper.sharedHelper().login(allowUI);
		}

		public void logoff(boolean allowUI) { 
			GPlusHelper.sharedHelper().logout(allowUI);
		}

		public boolean authenticated() {
			return GPlusHelper.sharedHelper().isAuthenticated();
		}

		public String getUser() { 
			if(available() && authenticated())
				return GPlusHelper.sharedHelper().getUser();
			return "";
		}

		public String getUserId() { 
			if(available() && authenticated())
				return GPlusHelper.sharedHelper().getUserId();
			return "";
		}
		
		public boolean busy() {
			return GPlusHelper.sharedHelper().isBusy();
		}

		public boolean updated() {
			return GPlusHelper.sharedHelper().isUpdated();
		}

		public void reload(String leaderboard) { 
			if(authenticated()) 
				GPlusHelper.sharedHelper().refreshScores(leaderboard); 
		}

		public String getScores(String leaderboard) { 
			if(!authenticated())
				return "";
			return GPlusHelper.sharedHelper().getScores(leaderboard); 
		}

		public void submitScore(String leaderboard, int score) { 
			if(authenticated())
				GPlusHelper.sharedHelper().submitScore(leaderboard, score);
		}
		
		public void showScores(String leaderboard) {
			if(authenticated())
				GPlusHelper.sharedHelper().showScores(leaderboard);
		}

		public boolean canMessage() { 
			return true; 
		}

		public void sendMessage(String who, String msg, String caption, String description, String link) {
			if(canMessage() && authenticated()) 
				GPlusHelper.sharedHelper().sendMessage(who, msg, caption, description, link);
		}
		
		public boolean canAward() { 
			return true; 
		}

		public void submitAward(String id) { 
			if(canAward() && authenticated())
				GPlusHelper.sharedHelper().submitAward(id);
		}

		public void showAwards() {
			if(canAward() && authenticated())
				GPlusHelper.sharedHelper().showAwards();
		}
		
		public boolean canMatch() {
			// Match support is decided by the helper at runtime, not fixed like canAward.
			return GPlusHelper.sharedHelper().canMatch();
		}
		
		public void newMatch() {
			if(canMatch() && authenticated())
				GPlusHelper.sharedHelper().newMatch();
		}
		
		public void findMatch() {
			if(canMatch() && authenticated())
				GPlusHelper.sharedHelper().findMatch();
		}
		
		public boolean haveMatch() {
			// When either check fails, the getters fall back to the base defaults: false here, ""
			// for strings and 0 for getMatchCount.
			if(canMatch() && authenticated())
				return GPlusHelper.sharedHelper().haveMatch();
			return false;
		}
		
		public String getMatch() {
			if(canMatch() && authenticated())
				return GPlusHelper.sharedHelper().getMatch();
			return "";
		}
		
		public void setMatch(String data) {
			if(canMatch() && authenticated())
				GPlusHelper.sharedHelper().setMatch(data);
		}
		
		public int getMatchCount() {
			if(canMatch() && authenticated())
				return GPlusHelper.sharedHelper().getMatchCount();
			return 0;
		}
		
		public void setupNotificationMatch() {
			if(canMatch() && authenticated())
				GPlusHelper.sharedHelper().setupNotificationMatch();
		}
		
		public boolean haveTurnNotification() {
			if(canMatch() && authenticated())
				return GPlusHelper.sharedHelper().haveTurnNotification();
			return false;
		}
		
		public String getTurnDescription() {
			if(canMatch() && authenticated())
				return GPlusHelper.sharedHelper().getTurnDescription();
			return "";
		}
		
		public String getNotificationId() {
			if(canMatch() && authenticated())
				return GPlusHelper.sharedHelper().getNotificationId();
			return "";
		}
		
		public void deleteTurnNotification() {
			// Forwards without the canMatch() and authenticated() checks that the other match
			// calls use.
			GPlusHelper.sharedHelper().deleteTurnNotification();
		}
	
	}
	
	//=========================================
	
}
