/*
 * Wraps the Facebook SDK session, Graph requests and feed dialog behind one shared instance that a
 * host activity drives. The host calls setup first, then forwards its lifecycle callbacks so the
 * UiLifecycleHelper can track the active Session. Login, the profile fetch, score refresh and
 * score submission chain through shared fields: a call that lacks profile data or publish
 * permission stores its intent in refreshScores or submitScore, and the callback that supplies
 * what was missing resumes it. busy is set while a request chain runs and is cleared in its last
 * callback, and updated is a one-shot signal that the host polls through isUpdated after profile,
 * score or picture changes.
 */
package com.zenvira.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {
	
	public static final String TAG = "FacebookHelper";
	
	/**
	 * Static so that setup can run before sharedHelper creates the instance; onDestroy and a
	 * failed onCreate reset appID and appContext to null.
	 */
	private static FacebookHelper mSharedHelper;
	private static String appID;
	private static Activity appContext;

	/**
	 * Width and height in pixels asked of the Graph picture endpoint; thumbnailSize is handed to
	 * the downloader for the small copy.
	 */
	public static int photoSize = 512;
	public static int thumbnailSize = 64;
	/**
	 * Cap on rows with a positive score that refreshScores writes; the signed-in user's own row is
	 * written even past this cap.
	 */
	public static int maxScores = 200;
	
	/**
	 * Created on the first picture fetch; isUpdated folds its download flag into updated.
	 */
	private Downloader downloader;
	
	private UiLifecycleHelper uiHelper;
	/**
	 * Filled by getBasicInfo; needBasicInfo treats a null or empty fid, or a null username or
	 * firstname, as missing.
	 */
	private String fid;
	private String username;
	private String firstname;
	
	/**
	 * Newline-separated rows of seven comma-separated fields built by refreshScores; null until a
	 * refresh succeeds and again after closeSession or logout.
	 */
	private String scores;
	
	private boolean isResumed = false;

	/**
	 * Last value passed to openSession; true lets the SDK show login UI.
	 */
	private boolean allowLogin = false;
	/**
	 * One-shot change flag that isUpdated reads and clears.
	 */
	private boolean updated = false;
	private boolean busy = false;
	
	/**
	 * Set by openSession when login UI is allowed, so onSessionStateChange fetches the profile
	 * once the user has logged in.
	 */
	private boolean requestBasicInfo = false;
	/**
	 * A score refresh deferred until the profile arrives.
	 */
	private boolean refreshScores = false;
	/**
	 * A score waiting for profile data or publish permission; 0 means none, so a deferred score of
	 * 0 or below is dropped.
	 */
	private int submitScore = 0;
	
	/**
	 * Feed dialog parameters built by setupMessage; postMessage refuses to run while this is null.
	 */
	private Bundle messageItems;
	
	
    /**
     * Routes every state change of sessions opened through this helper into onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
    /**
     * Not public, so callers obtain the single instance through sharedHelper.
     */
    protected FacebookHelper() {
    
    }
    
    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized FacebookHelper sharedHelper() {
    	if(mSharedHelper == null) {
            mSharedHelper = new FacebookHelper();
        }

        return mSharedHelper;
    }
    
    /**
     * Must be called before onCreate; without both values onCreate only logs and every
     * uiHelper-guarded method does nothing.
     */
    public static void setup(String appID, Activity appContext) {
    	setAppID(appID);
    	setAppContext(appContext);
    }
    
    public static void setAppID(String appID) {
    	FacebookHelper.appID = appID;
    }
    
    public static void setAppContext(Activity context) {
    	FacebookHelper.appContext = context;
    }
    
    /**
     * Creates the UiLifecycleHelper, tries to reopen a cached session without login UI, and turns
     * on app event logging.
     */
    public void onCreate(Bundle savedInstanceState) {
    	try {
    		if(appID != null && appContext != null) {
    			Log.e( TAG, "Facebook: initializing sdk: " + Settings.getSdkVersion() + " app: " + appID );
		        uiHelper = new UiLifecycleHelper(appContext, callback);
		        uiHelper.onCreate(savedInstanceState);

		        openSession(false);
		        
		        AppEventsLogger.activateApp(appContext, appID); 
    		} else {
    			Log.e( TAG, "Facebook: setup required before calling onCreate" );
    		}
    	} catch (Exception e) {
    		// Any exception leaves uiHelper null, so the lifecycle forwarders and openSession
    		// become no-ops until setup and onCreate run again.
    		Log.e( TAG, "Facebook: exception thrown on setup: " + e.getMessage() );
    		appID = null;
    		appContext = null;
    		uiHelper = null;
    	}
    }
    
    /**
     * Replays the state of an open or closed session into onSessionStateChange before resuming the
     * SDK helper, so a change that happened while paused still clears busy and can start the
     * pending profile fetch.
     */
    public void onResume() {
    	if(uiHelper != null) {
	    	Session session = Session.getActiveSession();
	        if (session != null && (session.isOpened() || session.isClosed()) ) {
	        	onSessionStateChange(session, session.getState(), null);
	        }
	        
	        uiHelper.onResume();
	        isResumed = true;
    	}
    }
    
    public void onPause() {
    	if(uiHelper != null) {
	    	uiHelper.onPause();
	    	isResumed = false;
    	}
    }
    
    /**
     * Returns true whenever the result was handed to the SDK helper, not only when the request
     * code came from Facebook.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    	boolean result = false;
    	
    	if(uiHelper != null) {
    		uiHelper.onActivityResult(requestCode, resultCode, data);
    		result = true;
    	}
    	
    	return result;
    }
    
    /**
     * Closes the session, which also discards pending scores and flags, before the SDK helper is
     * torn down; the static values are cleared so setup is needed again before the next onCreate.
     */
    public void onDestroy() {
    	if(uiHelper != null) {
    		closeSession();
	    	uiHelper.onDestroy();
	    	uiHelper = null;
	    	
	    	appID = null;
	    	appContext = null;
    	}	
    }
    
    public void onSaveInstanceState(Bundle outState) {
    	if(uiHelper != null) {
    		uiHelper.onSaveInstanceState(outState);
    	}
    }
    
    /**
     * Each branch clears busy, so a failed or cancelled login does not block later calls.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    
    	Log.d( TAG, "Facebook: openSession with state: " + state );
    	
    	if(exception != null) {
    		CoreActivity.sendGAEvent("social", "facebook", "login: auth failed - " + exception.getMessage());
    		
    		Log.d( TAG, "Facebook: openSession failed: " + exception.getMessage() );
    		busy = false;
    	}
    	else if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
    		CoreActivity.sendGAEvent("social", "facebook", "login: auth succeeded");
    		
    		// Basic info is fetched automatically only after a login the user asked for, because
    		// openSession sets requestBasicInfo only when allowLogin is true. The flag is reset so
    		// that later token updates do not fetch again. busy is cleared; getBasicInfo sets it
    		// again while its request runs.
    		busy = false;
    		if(requestBasicInfo && needBasicInfo()) { 
    			requestBasicInfo = false;
    			Log.d( TAG, "Facebook: requesting basic info from session handler");
    			getBasicInfo();
    		}
    	} else {
    		busy = false;
    	}   
    }
    
    /**
     * Reports false while onCreate has not succeeded, even if the SDK holds an open session.
     */
    public boolean isAuthorized() {
    	boolean result = false;
    	
    	if(uiHelper != null) {
    		Session session = Session.getActiveSession();
        	result = (session != null && session.isOpened());		
    	}
    	
    	return result;
    }
    
    public boolean isBusy() {
    	return busy;
    }
    
    /**
     * Example: after a score refresh sets updated, the first call returns true and a second call
     * returns false unless another change arrived in between.
     */
    public boolean isUpdated() {
    	
    	if(downloader != null && downloader.isDownloadUpdated()) {
    		updated = true;
    		downloader.clearDownloadUpdated();
    	}
    	
    	boolean result = updated;
    	updated = false;
    	return result;
    }
    
    public String getUser() {
    	return firstname == null ? "" : firstname;
    }
    
    public String getUserId() {
    	return fid == null ? "" : fid;
    }
    
    public String getScores() {
    	return scores;
    }

    /**
     * Does nothing without uiHelper or while busy, and does nothing more when the active session
     * is already open; allowLogin is stored even in those cases.
     */
    public void openSession(boolean allowForLogin) {
    	if(uiHelper != null) {	
    		
	    	this.allowLogin = allowForLogin;
	    	Log.d( TAG, "Facebook: openSession app: " + appID + " allowLogin: " + allowLogin + " busy: " + busy );
    	
	    	if(!busy) {
		    	Session session = Session.getActiveSession();
		    	if(session != null && session.isOpened()) {
		    		Log.d( TAG, "Facebook: openSession already has an open active session." );
		    		
		    	} else {
		    	
					busy = true;
					updated = false;
			
			    	if(allowLogin) {
			    		CoreActivity.sendGAEvent("social", "facebook", "login: auth started");
			    		requestBasicInfo = true;
			    	}
				
					// A null session means no callback will come to clear busy, so it is cleared
					// here.
					session = Session.openActiveSession(appContext, allowLogin, callback);
					if(session == null) {
						busy = false;		
					}
		    	}
	    	}
    	}
    }
    
    /**
     * Unlike logout, closes the session without clearing its cached token and keeps the stored
     * profile, but drops pending work and the score list.
     */
    public void closeSession() {

    	Session session = Session.getActiveSession();
    	if(session != null) {
    		session.close();	
    	}
    	
    	busy = false;
    	updated = false;
    	submitScore = 0;
		refreshScores = false;
		requestBasicInfo = false;
    	
    	scores = null;
    }
    
    /**
     * Checks the permission list of the active session whether or not it is open.
     */
    public boolean canPublish() {
    	Session session = Session.getActiveSession();
    	if(session != null) {
    		return session.getPermissions().contains("publish_actions");
    	}
    	
    	return false;
    }
    
    /**
     * Asks for publish_actions; when the grant succeeds and a score is waiting, the callback
     * submits it, and on failure the waiting score is discarded.
     */
    public void requestPublishPermission() {
    	if(appContext == null) {
	    	Log.d(TAG, "Facebook: unable to request permission, appContext is null. Are you calling setAppContext?");	
    	} else {
    		Session session = Session.getActiveSession();
	    	if(session != null) {
		    	try {
		    		ArrayList<String> permissions = new ArrayList<String>();
		    		permissions.add("publish_actions");
				
		    		Session.NewPermissionsRequest permissionsRequest = new Session.NewPermissionsRequest(appContext, permissions);
		    		permissionsRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
		    		permissionsRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
		    		permissionsRequest.setCallback(new Session.StatusCallback()  {
		    		
		    			public void call(Session session, SessionState state, Exception exception) {

		    				if(exception != null) {
		    					Log.e( TAG, "Facebook: requestPublishPermission failed: " + exception.getMessage()); 
		    					submitScore = 0;
		    				} else {
		    					// The stored score is cleared before resubmitting so a later
		    					// permission callback cannot post it twice; with canPublish true,
		    					// submitScore goes straight to the posting branch.
		    					if(canPublish() && submitScore > 0) {
		    						int score = submitScore;
		    						submitScore = 0;
		    						FacebookHelper.this.submitScore(score);
		    					}
		    				}
		    			}    			    		
		    		});
				
		    		session.requestNewPublishPermissions(permissionsRequest);
		    	} catch (Exception e) {
		    		Log.e( TAG, "Exception thrown on requesting publish permissions: " + e.getMessage());
		    	}
	    	}
    	}
    }
    
    /**
     * Clears the token cache and the active session and forgets the profile; updated is set so the
     * host's next isUpdated poll sees the signed-out state.
     */
    public void logout() {
    	Session session = Session.getActiveSession();
    	if(session != null) {
	    	session.closeAndClearTokenInformation();
	    	Session.setActiveSession(null);
    	}
    	
    	fid = null;
    	username = null;
    	firstname = null;    	
    	scores = null;
    	busy = false;
    	updated = true;
    	
    	CoreActivity.sendGAEvent("social", "facebook", "logout");
    }

    /**
     * Checks run in order: authorization, busy, profile data, app id. Missing profile data sets
     * the refreshScores flag and starts getBasicInfo, whose callback calls this method again.
     */
    public void refreshScores() {
    	if(!isAuthorized()) {
    		Log.d( TAG, "Facebook: refreshScores - not authorized" );
    	} else if(busy) {
    		Log.d( TAG, "Facebook: refreshScores - busy" );
    	} else if(needBasicInfo()) {
    		Log.d( TAG, "Facebook: refreshScores - need basic info first");
    		refreshScores = true;
    		getBasicInfo();
    	} else if(appID == null || appID.length() == 0) {
    		Log.d( TAG, "Facebook: refreshScores - need a valid app id to refresh scores" );
    	} else {
    	
    		Log.d( TAG, "Facebook: refreshScores - requesting scores" );
    	
    		refreshScores = false;
    		busy = true;
    		updated = false;
		
			// Graph path for all scores of the app, as seen by the current user.
			final String graphPath = appID + "/scores";

			// Specify the FB fields that we want returned back in the response
			Bundle parameters = new Bundle();
			parameters.putString("fields", "score,user");
			
			Request request = Request.newGraphPathRequest(Session.getActiveSession(), graphPath, new Request.Callback() {
				
				public void onCompleted(Response response) {
					
					final FacebookRequestError error = response.getError();
					final GraphObject gObj = response.getGraphObject();
					
					if (error != null) {
						handleError(error);
						Log.d( TAG, "Facebook: refreshScores: Failed to retrieve scores - " + error.getErrorMessage());
						
					} else if (gObj != null) {
						
						try {
				    		
							// Update our scores string
							StringBuilder sb = new StringBuilder("");
							
							JSONArray jArray = (JSONArray)gObj.getProperty("data");
							int total = 0;
							
							// Counts only the entries given a placeholder name, so the second
							// unnamed friend becomes "Friend 2".
							int friendNo = 1;
				    		for (int i = 0; i < jArray.length(); i++) {

				    		    JSONObject jObject = jArray.getJSONObject(i);
				    		    
				    		    JSONObject user = jObject.getJSONObject("user");

				    		    String fid = user.getString("id");
				    		    String name = user.getString("name");
				    		    // Only the first space-separated word is shown, so "Alex Doe"
				    		    // becomes "Alex".
				    		    String[] nameComponents = name.split(" ");
				    		    name = nameComponents[0];
				    		    
				    		    int score = jObject.getInt("score");
				    		    
				    		    // Marks the signed-in user's own row by comparing ids without
				    		    // regard to case.
				    		    boolean highlight = fid.equalsIgnoreCase(FacebookHelper.this.fid);
				    		    
				    		    if(!StringUtils.isValid(name)) {
				    		    	name = "Friend " + friendNo;
				    		    	friendNo++;
				    		    }
				    		    
				    		    // Example with maxScores 200: after 200 rows are written further
				    		    // positive scores are skipped, but the user's own row is still
				    		    // written, even with a score of 0; total counts that row too.
				    		    if((score > 0 && total < maxScores) || highlight) {
				    			    // score,name,0,facebook,id,0,highlight
					    		    sb.append(score);
					    		    sb.append(",");
				    		    
					    		    sb.append(name);
					    		    sb.append(",");
				    		    
					    		    sb.append(0);
					    		    sb.append(",");
				    		    
					    		    sb.append("facebook");
					    		    sb.append(",");
				    		    
					    		    sb.append(fid);
					    		    sb.append(",");
				    		    
					    		    sb.append(0);
					    		    sb.append(",");
				    		    
					    		    sb.append(highlight ? 1 : 0);
					    		    
					    		    if(i + 1 < jArray.length()) {
					    		    	sb.append("\n");
					    		    }
					    		    
					    		    // Starts a picture download for each row written, unless the
					    		    // large image is already cached.
					    		    fetchProfilePicIfNeeded(fid);
					    		    
					    		    total++;
				    		    }
				    		}
				    		
				    		scores = sb.toString();
				    		updated = true;
				    		
				    		Log.d( TAG, "Retrieved scores: " + scores);

						} catch (JSONException e) {
							// A parse failure keeps the previous score list and leaves updated
							// untouched; busy is still cleared below.
							Log.e( TAG, "Facebook: Failed to parse JSON response: " + e.getMessage() );
						} catch (NullPointerException e) {
							Log.e( TAG, "Facebook: Failed to parse JSON response: " + e.getMessage() );
						}
					} else {
						Log.d( TAG, "Facebook: refreshScores: No Scores found.");
					}
					
					// Reached on every path of the callback, so a failed refresh does not block
					// the next one.
					busy = false;
				}
			});
			
			request.setHttpMethod(HttpMethod.GET);
			request.setParameters(parameters);
			// The request is started from the activity's UI thread.
			runOnUiThread(request);	
    	}
    }

    /**
     * Reads the user's current Graph score with a GET on the same path, then POSTs only when the
     * new score is higher, and refreshes the board after the POST completes. Example: stored 900,
     * new 1200 posts; new 800 is not posted. Without profile data or publish permission the score
     * is stored and resubmitted by the matching callback.
     */
    public void submitScore(int score) {

    	if(!isAuthorized()) {
    		Log.d( TAG, "Facebook: submitScore is not authorized");
    	} else if(needBasicInfo()) {
    		Log.d( TAG, "Facebook: submitScore needs basic info first, so requesting");
    		submitScore = score;
    		getBasicInfo();
    	} else if(!canPublish()) {
    		Log.d( TAG, "Facebook: submitScore needs publish permission, so requesting");
    		submitScore = score;
    		requestPublishPermission();
    	} else {
	    	    	    	
    		busy = true;
    		updated = false;
    		
			final Bundle params = new Bundle();
			// The same parameter bundle is attached to both the GET and the POST.
			params.putString("score", "" + score);
			
			final String scorePath = fid + "/scores";
			
		    Request fbScoreRequest = Request.newGraphPathRequest(Session.getActiveSession(), scorePath, new Request.Callback() {
		        @Override
		        public void onCompleted(Response response) {
		            FacebookRequestError error = response.getError();
		            if (error != null) {
		                Log.e( TAG, "Facebook: Error retrieving current score: " + error.getErrorMessage());
		                busy = false;
		            } else {
		        	  int facebookHighScore = 0;
		        	  GraphObject gObj = response.getGraphObject();
		        	  if(gObj != null) {
		        		  try {
		        			  JSONArray jArray = (JSONArray)gObj.getProperty("data");
		        			  // No stored score counts as 0, so any positive score is posted.
		        			  if(jArray != null && jArray.length() > 0) {
		        				  JSONObject jObject = jArray.getJSONObject(0);		        				  
		        				  facebookHighScore = jObject.getInt("score");
		        			  }
		        		  } catch (JSONException e) {
		        			  Log.d( TAG, "Facebook: Failed to parse JSON response: " + e.getMessage() );        			  
		        		  }
		        	  }
		        	  
		        	  Log.d( TAG, "Facebook: Fb score is " + facebookHighScore);
		        	  
		        	  if(score > facebookHighScore) {
		        		  Log.d( TAG, "Facebook: Posting new score of " + score);
		        		  
		        		  Request postRequest = Request.newGraphPathRequest(Session.getActiveSession(), scorePath, new Request.Callback() {
		        		        @Override
		        		        public void onCompleted(Response response) {
		        		            FacebookRequestError error = response.getError();
		        		            if (error != null) {
		        		                handleError(error);
		        		                Log.e( TAG, "Facebook: Failed to post score: " + error.getErrorMessage());
		        		            } else {        		            	
		        		            	Log.i(TAG, "Facebook: Submitted high score of " + score + " successful.");
		        		            }
		        		            
		        		            // Cleared before refreshScores because that method refuses to
		        		            // start while busy is set.
		        		            busy = false;
		        		            refreshScores();
		        		        }
		        		       });
		        		  
		        		  postRequest.setHttpMethod(HttpMethod.POST);
		        		  postRequest.setParameters(params);
		        		  postRequest.executeAsync();
		        		  
		        	  } else {
		        		  Log.d( TAG, "Facebook: Existing score is higher - not posting new score");
		        		  busy = false;
		        	  }
		        }   
		    }
		  });
		  
		  fbScoreRequest.setHttpMethod(HttpMethod.GET);
		  fbScoreRequest.setParameters(params);
		  runOnUiThread(fbScoreRequest);
		  
    	  // The event is sent once the request is queued, before its outcome is known.
    	  CoreActivity.sendGAEvent("social", "facebook", "score", score);
    	}    	
    }

    public boolean needBasicInfo() {
    	return fid == null || fid.length() == 0 || username == null || firstname == null;
    }

    /**
     * requestBasicInfo is cleared first so a session state change cannot start a second fetch. On
     * success the callback stores the profile and resumes one deferred job, a refresh before a
     * score; if both were pending the score stays stored.
     */
    public void getBasicInfo() {
    	
    	requestBasicInfo = false;
    	
    	if(!isAuthorized()) {
    		Log.d( TAG, "Facebook: getBasicInfo is not authorized" );
    	} else {

	    	busy = true;
	    	
	    	Log.d( TAG, "Facebook: getBasicInfo sending request");
	    	
			// Make API call to FB for information
			Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					
					// Set when a follow-up call was made; that call then owns busy, so it is not
					// cleared again below.
					boolean extraWork = false;
					
					if (user != null) {
						
						fid = user.getId();
				    	username = user.getUsername();
				    	firstname = user.getFirstName();	
				    				    	
						// Null name fields become empty strings, which needBasicInfo accepts, so a
						// user without a username does not trigger endless refetching.
						if(username == null) username = "";
						if(firstname == null) firstname = "";
						updated = true;
						
			    		Log.d( TAG, "Facebook: getBasicInfo fid: " + fid + " username: " + username + " firstname: " + firstname);
			    		
				    	if(!needBasicInfo()) {
				    		if(refreshScores) {
				    			Log.d( TAG, "Facebook: basic info handler requesting scores");
				    			extraWork = true;
				    			refreshScores = false;
				    			busy = false;
				    			refreshScores();
				    		} else if(submitScore > 0) {
				    			Log.d( TAG, "Facebook: basic info handler sending score");
				    			extraWork = true;
				    			int score = submitScore;
				    			submitScore = 0;
				    			// As above: submitScore sets busy again only when it posts; a
				    			// permission request leaves it clear.
				    			busy = false;
				    			submitScore(score);
				    		}
				    	}
					} else {
                        Log.e( TAG, "Facebook: Failed to getBasicInfo: " + response);
					}
					
					if(!extraWork) {
						busy = false;
					}
				}
			});
			
			runOnUiThread(request);
    	}
    }
    
    /**
     * Posts executeAsync to the activity's UI thread and logs any exception it throws.
     */
    private void runOnUiThread(final Request request) {    	
    	if(request == null) {
    		Log.e(TAG, "Facebook: unable to execute because request is null.");
    	} else if(appContext == null) {
	    	Log.e(TAG, "Facebook: unable to execute request, appContext is null. Are you calling setAppContext?");	
    	} else {
	    	appContext.runOnUiThread(new Runnable() {
	    		public void run() {
	    			try {	    				
	    				request.executeAsync();
	    			} catch (Exception e) {
	    				Log.e( TAG, "Facebook: Error executing request: " + e.getMessage());
	    			}
	    		}
	    	});
    	}
    }

    
    public void fetchProfilePicIfNeeded(final String fid) {
    	
    	if(appContext == null) {
	    	Log.e(TAG, "Facebook: unable to fetch user's photo, appContext is null. Are you calling setAppContext?");	
    	} else {

    		// The cached large image is the marker: when it exists, neither copy is downloaded
    		// again.
    		String localPath = getScorePhotoPath(fid);

    		File file = new File(localPath);
	    	if(!file.exists()) {
	    		Log.d( TAG, "Facebook: Fetching photo for user: " + fid);
	    	
			    if(downloader == null) {
			    	downloader = new Downloader(appContext);
			    	downloader.autoCleanup = true;
			    }	    
			    	
			    // Example with photoSize 512: the URL ends in "/picture?width=512&height=512".
			    String imageUrl = "https://graph.facebook.com/" + fid + "/picture?width=" + photoSize + "&height=" + photoSize;
			    String thumbnailPath = getScoreThumbnailPath(fid);
		    
			    downloader.requestImage(imageUrl, localPath, thumbnailPath, thumbnailSize);
	    	}
    	}
    }
    
    /**
     * Example: fid 1234 maps to "<cache dir>/facebook-1234-large.png"; the thumbnail uses the
     * "-small.png" suffix.
     */
    private String getScorePhotoPath(final String fid) {
    	String path = appContext.getCacheDir().getAbsolutePath();
    	path += File.separator;
    	path += "facebook-"+fid+"-large.png";
    	return path;
    }
    
    private String getScoreThumbnailPath(final String fid) {
    	String path = appContext.getCacheDir().getAbsolutePath();
    	path += File.separator;
    	path += "facebook-"+fid+"-small.png";
    	return path;
    }
    
    /**
     * Shows a dialog only for errors the SDK flags for the user, with the SDK-supplied message
     * resource id as its text.
     */
    private void handleError(FacebookRequestError error) {
    	
		Log.w(TAG, "Facebook - handleError: " + error.getErrorMessage());
        if(error.shouldNotifyUser()) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle("Facebook Error");
			builder.setMessage(error.getUserActionMessageId());
			builder.setNeutralButton("OK", null);
			builder.create().show();
        }
    }
    
    /**
     * The bundle keys are the SDK feed dialog parameter names; the bundle is kept after posting,
     * so postMessage can show the same message again.
     */
    public void setupMessage(String to, String greeting, String caption, String body, String url) {
    
    	messageItems = new Bundle();
    	
    	messageItems.putString("to", to);
    	messageItems.putString("name", greeting);
    	messageItems.putString("caption", caption);
    	messageItems.putString("description", body);
    	messageItems.putString("link", url);
    	
    	
    }
    
    /**
     * Builds and shows the feed dialog on the UI thread with the active session; the outcome is
     * only logged.
     */
    public void postMessage() {
    	
    	if(messageItems == null) {
    		Log.e(TAG, "Error sending facebook message - setupMessage needs to be first");
    	} else {
    		Log.d( TAG, "Displaying Facebook Feed Dialog");
    		appContext.runOnUiThread(new Runnable() {
	    		public void run() {
	    			try {
			    		WebDialog feedDialog = (
		    			    new WebDialog.FeedDialogBuilder(appContext, Session.getActiveSession(), messageItems)  
		    			    	.setOnCompleteListener(new WebDialog.OnCompleteListener() {
		
								@Override
								public void onComplete(Bundle values, FacebookException error) {
				    			    // A null error without a post_id also means the user backed
				    			    // out of the dialog.
				    			    if (error == null) {
				    			        // A post id means the story was posted
				    			        final String postId = values.getString("post_id");
				    			        if (postId != null) {
				    			            Log.d( TAG, "Facebook message successfully sent");
				    			        } else {
				    			            // User clicked the Cancel button
				    			        	Log.d( TAG, "Facebook message cancelled by user pressing cancel button");
				    			        }
				    			    } else if (error instanceof FacebookOperationCanceledException) {
				    			        // User clicked the "x" button
				    			    	Log.d( TAG, "Facebook message cancelled by user pressing close button");
				    			    } else {
				    			        // Generic, ex: network error
				    			    	Log.e( TAG, "Facebook message network error");
				    			    }
				    			}		    		    		
			    		    }).build());
		    			
			    		feedDialog.show();
	    			} catch (Exception e) {
	    				Log.e( TAG, "Facebook: Error showing feed dialog: " + e.getMessage());
	    			}
	    		}
	    	});
    	}
    }
    
}
