// Stand-in for Google+ (people): the only profile the device knows is its player's, without an
// image. Answers reach their callbacks on the main looper.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final class PeopleApi {
        /** The signed-in player, or null when the client is not connected. */
        public static Person getCurrentPerson(GoogleApiClient client) {
            Player player = Games.Players.getCurrentPlayer(client);
            return player == null ? null : new Profile(player.getPlayerId(), player.getDisplayName());
        }

        public static PendingResult<People.LoadPeopleResult> load(GoogleApiClient client, String... personIds) {
            final Person me = getCurrentPerson(client);
            final List<Person> found = new ArrayList<Person>();
            // Only the signed-in player's own id is found here; the real service loads any profile
            // asked for.
            if (me != null && Arrays.asList(personIds).contains(me.getId())) {
                found.add(me);
            }
            return new PendingResult<People.LoadPeopleResult>(new People.LoadPeopleResult() {
                public Status getStatus() {
                    return new Status(me == null ? CommonStatusCodes.SIGN_IN_REQUIRED : CommonStatusCodes.SUCCESS);
                }

                public PersonBuffer getPersonBuffer() {
                    return me == null ? null : new PersonBuffer(found);
                }
            });
        }
    }

    /** A Google+ profile: an id and a display name, no image. */
    static final class Profile implements Person {
        private final String id;
        private final String name;

        Profile(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return name;
        }

        /**
         * No profile has an image in this stub, unlike Google+ profiles, which can have one.
         */
        public boolean hasImage() {
            return false;
        }

        public Image getImage() {
            return null;
        }
    }
}
