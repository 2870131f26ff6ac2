// Stand-in for Google Play games: an invitation to a match (none reach the device's player here).
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

public interface Invitation extends Parcelable {
    String getInvitationId();

    Participant getInviter();
}
