// Stand-in for Amazon GameCircle (game service): told when the player signs in or out.
package com.amazon.ags.api.player;

public interface AGSignedInListener {
    void onSignedInStateChange(boolean isSignedIn);
}
