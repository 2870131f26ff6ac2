// Stand-in for Google Play services (sign-in): a client of the device's one Google account.
// Whether the account is signed in to this app's games is kept in the app's preferences, as the
// service keeps it per app. connect() reports onConnected when it is; otherwise it fails with
// SIGN_IN_REQUIRED and a resolution, a plain sign-in screen started for result. The next connect()
// after that screen was started counts as the user having signed in there.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public final class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Every API is served by the stand-in, so APIs and scopes are not kept. */
    public static final class Builder {
        private final GoogleApiClient mClient;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            mClient = new GoogleApiClient(context, callbacks, failedListener);
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }

    private final SharedPreferences mAccount;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private boolean mConnected;
    private boolean mSignInPending;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        mAccount = context.getSharedPreferences("gms.account", Context.MODE_PRIVATE);
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    /**
     * A started sign-in screen counts as a sign-in on the next connect, even when the screen was
     * cancelled; the real client fails again with SIGN_IN_REQUIRED until the user signs in.
     */
    public void connect() {
        if (mConnected) {
            return;
        }
        if (mSignInPending) {
            mSignInPending = false;
            setSignedIn(true);
        }
        mConnected = mAccount.getBoolean("games_signed_in", false);
        final ConnectionResult failure = mConnected ? null : new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                new Intent("com.google.android.gms.SIGN_IN")) {
            @Override
            public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
                super.startResolutionForResult(activity, requestCode);
                mSignInPending = true;
            }
        };
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    mCallbacks.onConnected(null);
                }
                else {
                    mFailedListener.onConnectionFailed(failure);
                }
            }
        });
    }

    public void disconnect() {
        mConnected = false;
        mSignInPending = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Stand-in only: signs the account in or out of this app's games (Games.signOut). */
    public void setSignedIn(boolean signedIn) {
        mAccount.edit().putBoolean("games_signed_in", signedIn).commit();
    }
}
