// Stand-in for the Facebook SDK (sign-in service): the login session of the device's one Facebook
// user. Logging in needs no dialog; a login is remembered (as the token cache does) until
// closeAndClearTokenInformation.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** Asks an open session for more permissions. */
    public static class NewPermissionsRequest {
        private final List<String> permissions;
        private StatusCallback callback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
        }

        /**
         * Ignored here, like setLoginBehavior; in the SDK both the audience and the login behavior
         * go into the permission request.
         */
        public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }

        public NewPermissionsRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;
    private static boolean loginRemembered;

    private final List<String> permissions = new ArrayList<String>();
    private SessionState state = SessionState.OPENED;

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Opens a session when the user may be asked (allowLoginUI) or a login is remembered, makes it
     * active and calls back OPENED; otherwise returns null.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            StatusCallback callback) {
        if (!allowLoginUI && !loginRemembered) {
            return null;
        }
        Session session = new Session();
        session.permissions.add("public_profile");
        loginRemembered = true;
        activeSession = session;
        session.report(callback);
        return session;
    }

    public boolean isOpened() {
        return state != SessionState.CLOSED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public SessionState getState() {
        return state;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    /** Closes the session; the login stays remembered. */
    public void close() {
        state = SessionState.CLOSED;
    }

    /** Closes the session and forgets the login. */
    public void closeAndClearTokenInformation() {
        close();
        loginRemembered = false;
    }

    /** Grants the requested permissions and calls back OPENED_TOKEN_UPDATED. */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (isClosed()) {
            throw new UnsupportedOperationException("Session: the session is not open.");
        }
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        state = SessionState.OPENED_TOKEN_UPDATED;
        report(request.callback);
    }

    private void report(final StatusCallback callback) {
        final SessionState current = state;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.call(Session.this, current, null);
                }
            });
        }
    }
}
