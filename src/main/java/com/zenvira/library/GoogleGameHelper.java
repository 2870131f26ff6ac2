package com.zenvira.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.plus.Plus;

/**
 * Keeps the connection to Google Play games (and Google+) for GPlusHelper and tells its listener
 * how sign-in went. A sign-in the user asked for may bring up the sign-in screen; its result comes
 * back through onActivityResult with this helper's own request code.
 */
public class GoogleGameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "GoogleGameHelper";

    // Bits of the clients argument.
    private static final int CLIENT_GAMES = 1;
    private static final int CLIENT_PLUS = 2;

    /** Request code of the sign-in screen; apart from GPlusHelper's 1000-1004. */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Called on the main thread's callbacks; onSignInSucceeded also comes when a user sign-in
     * finds the client already connected.
     */
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private Activity mActivity;
    private final int mClients;
    private GoogleApiClient mClient = null;
    private GameHelperListener mListener = null;

    private boolean mConnectOnStart = true;
    private boolean mDebugLog = false;
    private boolean mShowErrorDialogs = true;

    // The current connection attempt was asked for by the user, so a failure may be resolved.
    private boolean mUserInitiated = false;
    // The sign-in screen is up and its result has not come back yet.
    private boolean mResolving = false;
    // onStop disconnected a signed-in client: onStart connects it again.
    private boolean mReconnectOnStart = false;

    // What the last connection carried in its hint (for example from a notification).
    private TurnBasedMatch mTurnBasedMatch = null;
    private Invitation mInvitation = null;

    /**
     * Only stores its arguments: mClient stays null until setup runs.
     */
    public GoogleGameHelper(Activity activity, int clients) {
        mActivity = activity;
        mClients = clients;
    }

    /**
     * Builds the client with the APIs the clients bits ask for. Must run before any other call.
     */
    public void setup(GameHelperListener listener) {
        mListener = listener;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
        // For example clients 3 asks for both games and Google+; 0 builds a client with no API.
        if ((mClients & CLIENT_GAMES) != 0) {
            builder.addApi(Games.API);
            builder.addScope(Games.SCOPE_GAMES);
        }
        if ((mClients & CLIENT_PLUS) != 0) {
            builder.addApi(Plus.API);
            builder.addScope(Plus.SCOPE_PLUS_LOGIN);
        }
        mClient = builder.build();
        debugLog("setup with clients " + mClients);
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        mConnectOnStart = connectOnStart;
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    public void setShowErrorDialogs(boolean show) {
        mShowErrorDialogs = show;
    }

    /**
     * Connects when connect-on-start is set, and connects again a client that onStop disconnected,
     * so that the result of a screen that covered the game finds it connected.
     */
    public void onStart(Activity activity) {
        // Kept so that the sign-in screen and error dialogs use the activity now in front.
        mActivity = activity;
        if ((mConnectOnStart || mReconnectOnStart) && !mClient.isConnected()) {
            debugLog("onStart: connecting");
            mClient.connect();
        }
        // Cleared whether or not it connected, so one onStop leads to at most one reconnect.
        mReconnectOnStart = false;
    }

    /**
     * Disconnects a connected client. While the sign-in screen is up the client is not connected,
     * so the sign-in under way is kept.
     */
    public void onStop() {
        if (mClient.isConnected()) {
            debugLog("onStop: disconnecting");
            // Set only when connected, so a client waiting on the sign-in screen is not flagged.
            mReconnectOnStart = true;
            mClient.disconnect();
        }
    }

    public void beginUserInitiatedSignIn() {
        if (mClient.isConnected()) {
            debugLog("beginUserInitiatedSignIn: already connected");
            notifyListener(true);
        }
        else if (mResolving) {
            debugLog("beginUserInitiatedSignIn: the sign-in screen is already up");
        }
        else {
            debugLog("beginUserInitiatedSignIn: connecting");
            // Only this flag lets onConnectionFailed open the sign-in screen; a connect from
            // onStart just reports failure.
            mUserInitiated = true;
            mClient.connect();
        }
    }

    /** Signs out of games and disconnects. */
    public void signOut() {
        // Cleared first so an earlier onStop does not bring the connection back; connect-on-start
        // still applies.
        mReconnectOnStart = false;
        if (mClient.isConnected()) {
            debugLog("signOut");
            // Games.signOut is only called when setup added the Games API.
            if ((mClients & CLIENT_GAMES) != 0) {
                Games.signOut(mClient);
            }
            mClient.disconnect();
        }
        else {
            debugLog("signOut: not connected");
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        debugLog("onConnected, hint = " + connectionHint);
        if (connectionHint != null) {
            // A value replaces the kept one only when present, so an earlier match or invitation
            // stays until it is cleared.
            TurnBasedMatch match = connectionHint.getParcelable("turn_based_match");
            if (match != null) {
                mTurnBasedMatch = match;
            }
            Invitation invitation = connectionHint.getParcelable("invitation");
            if (invitation != null) {
                mInvitation = invitation;
            }
        }
        // Cleared so that a later failure, for example after a reconnect in onStart, does not open
        // the sign-in screen unasked.
        mUserInitiated = false;
        notifyListener(true);
    }

    /**
     * A failure the user can resolve starts the sign-in screen when the user asked to sign in;
     * any other failure is reported, with an error dialog when those are on.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        debugLog("onConnectionFailed, error " + result.getErrorCode());
        // Failures of any other connect while the screen is up are dropped; only onActivityResult
        // or a failed start clears the flag.
        if (mResolving) {
            debugLog("sign-in screen already up, failure ignored");
            return;
        }
        if (mUserInitiated && result.hasResolution() && mActivity != null) {
            try {
                // Set before starting so a failure reported meanwhile is ignored.
                mResolving = true;
                result.startResolutionForResult(mActivity, RC_SIGN_IN);
                return;
            }
            catch (IntentSender.SendIntentException e) {
                // Falls through to the failure report below.
                mResolving = false;
                Log.e(TAG, "Unable to start the sign-in screen: " + e.getMessage());
            }
        }
        mUserInitiated = false;
        if (mShowErrorDialogs && mActivity != null) {
            new AlertDialog.Builder(mActivity)
                    .setMessage("Unable to sign in to Google Play games (error " + result.getErrorCode() + ").")
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
        }
        notifyListener(false);
    }

    /**
     * Returns false for any request code but the sign-in screen's. Signed in there: connects
     * again; anything else: disconnects and reports the failure.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return false;
        }
        debugLog("onActivityResult: sign-in screen answered " + resultCode);
        // Cleared first so later failures are handled again.
        mResolving = false;
        if (resultCode == Activity.RESULT_OK) {
            // mUserInitiated stays set, so a further failure may bring the screen up again.
            mClient.connect();
        }
        else {
            mUserInitiated = false;
            mClient.disconnect();
            notifyListener(false);
        }
        return true;
    }

    public boolean hasTurnBasedMatch() {
        return mTurnBasedMatch != null;
    }

    public TurnBasedMatch getTurnBasedMatch() {
        return mTurnBasedMatch;
    }

    public void clearTurnBasedMatch() {
        mTurnBasedMatch = null;
    }

    public void clearInvitation() {
        mInvitation = null;
    }

    private void notifyListener(boolean success) {
        debugLog("sign-in " + (success ? "succeeded" : "failed"));
        if (mListener != null) {
            if (success) {
                mListener.onSignInSucceeded();
            }
            else {
                mListener.onSignInFailed();
            }
        }
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
