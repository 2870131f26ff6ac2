// Stand-in for Google Play games (game service): the device's one player, and the leaderboards,
// achievements and turn-based matches the app gave the service, kept in memory for the life of the
// process. Calls made while the client is not connected fail with SIGN_IN_REQUIRED. Results reach
// their callbacks on the main looper (PendingResult); the game screens are plain intents. The
// other participants of a match take the turns handed to them, as their devices would.
package com.google.android.gms.games;

import static com.google.android.gms.common.api.CommonStatusCodes.ERROR;
import static com.google.android.gms.common.api.CommonStatusCodes.SIGN_IN_REQUIRED;
import static com.google.android.gms.common.api.CommonStatusCodes.SUCCESS;
import static com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch.*;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements.UpdateAchievementResult;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadScoresResult;
import com.google.android.gms.games.leaderboard.Leaderboards.SubmitScoreResult;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.CancelMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.InitiateMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.LoadMatchesResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.UpdateMatchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every call is settled by Answer alone: a client that is not connected gets SIGN_IN_REQUIRED, and
 * any other failed check gets the generic ERROR, where the real games service answers with
 * specific games status codes (such as STATUS_ACHIEVEMENT_UNKNOWN or
 * STATUS_MATCH_ERROR_INVALID_MATCH_STATE). All state lives in static maps guarded by the class
 * locks of the nested classes, not on a server.
 */
public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    private static final String SCREEN = "com.google.android.gms.games.";
    /** The device's player; its participant id in every match is "p_1". */
    private static final Seat ME = new Seat("117302283460152745541", "Alex Hopper", "p_1");

    private static final Map<String, Long> sBestScores = new HashMap<String, Long>();
    private static final Map<String, Match> sMatches = new LinkedHashMap<String, Match>();
    private static OnTurnBasedMatchUpdateReceivedListener sMatchListener;
    private static OnInvitationReceivedListener sInvitationListener;

    /** Signs the account out of this app's games; the client stays as it is. */
    public static void signOut(GoogleApiClient client) {
        client.setSignedIn(false);
    }

    public static final class Players {
        public static Player getCurrentPlayer(GoogleApiClient client) {
            return client.isConnected() ? ME : null;
        }

        public static String getCurrentPlayerId(GoogleApiClient client) {
            return client.isConnected() ? ME.playerId : "";
        }
    }

    /** The player's best score per leaderboard id (span and collection are not told apart). */
    public static final class Leaderboards {
        /**
         * Unlike the real call, which returns up to maxResults scores of players ranked around the
         * device's player, this stub returns at most one entry: the player's own best. It returns
         * none before any score is submitted on that board in this process.
         */
        public static PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId,
                int span, int leaderboardCollection, int maxResults, boolean forceReload) {
            Answer answer = new Answer(client, true);
            if (answer.code == SUCCESS) {
                List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
                final Long best = best(leaderboardId, null);
                if (best != null && maxResults > 0) {
                    scores.add(new LeaderboardScore() {
                        public Player getScoreHolder() {
                            return ME;
                        }

                        public long getRawScore() {
                            return best;
                        }
                    });
                }
                answer.scores = new LeaderboardScoreBuffer(scores);
            }
            return new PendingResult<LoadScoresResult>(answer);
        }

        public static PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
            Answer answer = new Answer(client, true);
            if (answer.code == SUCCESS) {
                answer.about = "leaderboard=" + leaderboardId + " score=" + score + " best=" + best(leaderboardId, score);
            }
            return new PendingResult<SubmitScoreResult>(answer);
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent(SCREEN + "SHOW_LEADERBOARDS");
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent(SCREEN + "SHOW_LEADERBOARD").putExtra("leaderboard_id", leaderboardId);
        }

        /** The best score kept for a board, after keeping the given one when it is higher. */
        private static synchronized Long best(String leaderboardId, Long score) {
            Long best = sBestScores.get(leaderboardId);
            if (score != null && (best == null || score > best)) {
                sBestScores.put(leaderboardId, best = score);
            }
            return best;
        }
    }

    public static final class Achievements {
        /**
         * Any id succeeds here and nothing is recorded. The real service fails an id the game does
         * not define, and keeps the unlock on the player's profile.
         */
        public static PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client,
                String id) {
            Answer answer = new Answer(client, true);
            answer.achievementId = id;
            return new PendingResult<UpdateAchievementResult>(answer);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(SCREEN + "SHOW_ACHIEVEMENTS");
        }
    }

    public static final class Invitations {
        public static synchronized void registerInvitationListener(GoogleApiClient client,
                OnInvitationReceivedListener listener) {
            sInvitationListener = listener;
        }
    }

    /**
     * Matches between the device's player and the players it invited. A turn handed to another
     * participant is taken by them, and the match-update listener told; no invitation ever arrives.
     */
    public static final class TurnBasedMultiplayer {
        public static synchronized void registerMatchUpdateListener(GoogleApiClient client,
                OnTurnBasedMatchUpdateReceivedListener listener) {
            sMatchListener = listener;
        }

        /** Needs an invited player or auto-match criteria; auto-match seats stay empty. */
        public static synchronized PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client,
                TurnBasedMatchConfig config) {
            ArrayList<String> invited = config.getInvitedPlayerIds();
            Answer answer = new Answer(client, !invited.isEmpty() || config.getAutoMatchCriteria() != null);
            if (answer.code == SUCCESS) {
                // Ids here count up as "match_1", "match_2"; real match ids are opaque server
                // strings. Participant ids are real ones too, so code must not parse either.
                Match match = new Match("match_" + (sMatches.size() + 1));
                match.seats.put(ME.participantId, ME);
                for (String playerId : invited) {
                    String participantId = "p_" + (match.seats.size() + 1);
                    // Other players' names are unknown to the device: they show their id.
                    match.seats.put(participantId, new Seat(playerId, playerId, participantId));
                }
                sMatches.put(match.id, match);
                answer.match = match.copy();
            }
            return new PendingResult<InitiateMatchResult>(answer);
        }

        /** On the player's turn of an active match; a null pending participant means auto-match. */
        public static synchronized PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId,
                byte[] data, String pendingParticipantId) {
            Match match = sMatches.get(matchId);
            Answer answer = new Answer(client, match != null && match.status == MATCH_STATUS_ACTIVE
                    && match.turnStatus == MATCH_TURN_STATUS_MY_TURN
                    && (pendingParticipantId == null || match.seats.containsKey(pendingParticipantId)));
            if (answer.code == SUCCESS) {
                match.data = data == null ? null : data.clone();
                match.lastUpdaterId = ME.participantId;
                match.turnStatus = ME.participantId.equals(pendingParticipantId)
                        ? MATCH_TURN_STATUS_MY_TURN : MATCH_TURN_STATUS_THEIR_TURN;
                if (pendingParticipantId != null && match.turnStatus == MATCH_TURN_STATUS_THEIR_TURN) {
                    playTurn(match, pendingParticipantId);
                }
            }
            answer.match = match == null ? null : match.copy();
            return new PendingResult<UpdateMatchResult>(answer);
        }

        /**
         * The participant's device takes its turn (posted): the data unchanged, the participant the
         * last updater, the turn back to the player. The registered listener gets the match.
         */
        private static void playTurn(final Match match, final String participantId) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    TurnBasedMatch update;
                    synchronized (TurnBasedMultiplayer.class) {
                        if (match.status != MATCH_STATUS_ACTIVE || match.turnStatus != MATCH_TURN_STATUS_THEIR_TURN) {
                            return;
                        }
                        match.lastUpdaterId = participantId;
                        match.turnStatus = MATCH_TURN_STATUS_MY_TURN;
                        update = match.copy();
                    }
                    if (sMatchListener != null) {
                        sMatchListener.onTurnBasedMatchReceived(update);
                    }
                }
            });
        }

        public static PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId) {
            return finishMatch(client, matchId, null, new ArrayList<ParticipantResult>());
        }

        /** Completes a match the player has not finished; results must name its participants. */
        public static synchronized PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId,
                byte[] data, List<ParticipantResult> results) {
            Match match = sMatches.get(matchId);
            boolean valid = match != null && match.turnStatus != MATCH_TURN_STATUS_COMPLETE;
            for (ParticipantResult result : results) {
                valid = valid && match.seats.containsKey(result.getParticipantId());
            }
            Answer answer = new Answer(client, valid);
            if (answer.code == SUCCESS) {
                if (data != null) {
                    match.data = data.clone();
                }
                match.lastUpdaterId = ME.participantId;
                match.status = MATCH_STATUS_COMPLETE;
                match.turnStatus = MATCH_TURN_STATUS_COMPLETE;
            }
            answer.match = match == null ? null : match.copy();
            return new PendingResult<UpdateMatchResult>(answer);
        }

        /** Cancels a match the player is still in. */
        public static synchronized PendingResult<CancelMatchResult> cancelMatch(GoogleApiClient client, String matchId) {
            Match match = sMatches.get(matchId);
            Answer answer = new Answer(client, match != null && match.turnStatus != MATCH_TURN_STATUS_COMPLETE);
            if (answer.code == SUCCESS) {
                match.status = MATCH_STATUS_CANCELED;
                match.turnStatus = MATCH_TURN_STATUS_COMPLETE;
            }
            return new PendingResult<CancelMatchResult>(answer);
        }

        /** No invitation reaches the device's player, so every id is unknown. */
        public static PendingResult<InitiateMatchResult> acceptInvitation(GoogleApiClient client, String invitationId) {
            return new PendingResult<InitiateMatchResult>(new Answer(client, false));
        }

        /** The matches whose turn status for the player is one of those given. */
        public static synchronized PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client,
                int[] turnStatuses) {
            Answer answer = new Answer(client, true);
            if (answer.code == SUCCESS) {
                List<TurnBasedMatch> found = new ArrayList<TurnBasedMatch>();
                for (Match match : sMatches.values()) {
                    for (int status : turnStatuses) {
                        if (match.turnStatus == status) {
                            found.add(match.copy());
                            break;
                        }
                    }
                }
                answer.matches = new LoadMatchesResponse(new TurnBasedMatchBuffer(found),
                        new InvitationBuffer(new ArrayList<Invitation>()));
            }
            return new PendingResult<LoadMatchesResult>(answer);
        }

        public static Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers,
                boolean allowAutomatch) {
            return new Intent(SCREEN + "SELECT_OPPONENTS").putExtra("min_players", minPlayers)
                    .putExtra("max_players", maxPlayers).putExtra("allow_automatch", allowAutomatch);
        }

        public static Intent getInboxIntent(GoogleApiClient client) {
            return new Intent(SCREEN + "SHOW_INBOX");
        }
    }

    /** One answer type for every games result; each call fills the parts its result has. */
    private static final class Answer implements LoadScoresResult, SubmitScoreResult, UpdateAchievementResult,
            InitiateMatchResult, UpdateMatchResult, CancelMatchResult, LoadMatchesResult {
        final int code;
        LeaderboardScoreBuffer scores;
        String about;
        String achievementId;
        TurnBasedMatch match;
        LoadMatchesResponse matches;

        /** SIGN_IN_REQUIRED when the client is not connected, else ERROR when the call is not valid. */
        Answer(GoogleApiClient client, boolean valid) {
            code = !client.isConnected() ? SIGN_IN_REQUIRED : valid ? SUCCESS : ERROR;
        }

        public Status getStatus() {
            return new Status(code);
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }

        public String getAchievementId() {
            return achievementId;
        }

        public TurnBasedMatch getMatch() {
            return match;
        }

        public LoadMatchesResponse getMatches() {
            return matches;
        }

        @Override
        public String toString() {
            return "statusCode=" + code + (about == null ? "" : " " + about);
        }
    }

    /** A player in a seat of a match (the device's player is a Seat too). */
    private static final class Seat implements Player, Participant {
        final String playerId;
        final String name;
        final String participantId;

        Seat(String playerId, String name, String participantId) {
            this.playerId = playerId;
            this.name = name;
            this.participantId = participantId;
        }

        public String getPlayerId() {
            return playerId;
        }

        public String getDisplayName() {
            return name;
        }

        public Player getPlayer() {
            return this;
        }

        public String getParticipantId() {
            return participantId;
        }
    }

    /** A match; callers get copies, as the service answers with snapshots. */
    private static final class Match implements TurnBasedMatch {
        final String id;
        final Map<String, Seat> seats = new LinkedHashMap<String, Seat>();
        int status = MATCH_STATUS_ACTIVE;
        int turnStatus = MATCH_TURN_STATUS_MY_TURN;
        byte[] data;
        String lastUpdaterId;

        Match(String id) {
            this.id = id;
        }

        Match copy() {
            Match copy = new Match(id);
            copy.seats.putAll(seats);
            copy.status = status;
            copy.turnStatus = turnStatus;
            copy.data = data;
            copy.lastUpdaterId = lastUpdaterId;
            return copy;
        }

        public String getMatchId() {
            return id;
        }

        public int getStatus() {
            return status;
        }

        public int getTurnStatus() {
            return turnStatus;
        }

        public ArrayList<String> getParticipantIds() {
            return new ArrayList<String>(seats.keySet());
        }

        public Participant getParticipant(String participantId) {
            return seats.get(participantId);
        }

        public String getParticipantId(String playerId) {
            for (Seat seat : seats.values()) {
                if (seat.playerId.equals(playerId)) {
                    return seat.participantId;
                }
            }
            return null;
        }

        public byte[] getData() {
            return data == null ? null : data.clone();
        }

        public String getLastUpdaterId() {
            return lastUpdaterId;
        }

        public int describeContents() {
            return 0;
        }

        /** Only the id is written: within the process a match travels as the object itself. */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
        }
    }
}
