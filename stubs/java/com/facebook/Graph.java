// Stand-in for the Facebook SDK (sign-in service): the in-memory Graph that requests are answered
// from. It has one user, the scores posted for each app, and the stories posted to the user's feed.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers Graph requests from memory instead of the Graph API server. It knows only five requests:
 * reading "me", reading and posting the one user's score, reading the app's scores (highest
 * first), and posting to "me/feed". Any other method and path gives error 803, and a missing or
 * closed session gives error 190.
 */
final class Graph {
    static final String USER_ID = "100004815162342";
    static final String USER_NAME = "Robin Springer";
    static final String USER_FIRST_NAME = "Robin";
    static final String USER_USERNAME = "robin.springer";

    /** The app the SDK works for (from AppEventsLogger.activateApp). */
    static String appId;

    /** app id -> (user id -> score). */
    private static final Map<String, Map<String, Integer>> scores = new HashMap<>();
    private static final List<JSONObject> feed = new ArrayList<>();

    private Graph() {
    }

    static Response answer(Session session, String path, HttpMethod method, Bundle params) {
        if (session == null || !session.isOpened()) {
            return error(190, "An active access token must be used.");
        }
        try {
            if (!scores.containsKey(appId)) {
                scores.put(appId, new HashMap<String, Integer>());
            }
            final Map<String, Integer> appScores = scores.get(appId);
            if (method == HttpMethod.GET && path.equals("me")) {
                return found(user().put("first_name", USER_FIRST_NAME)
                        .put("username", USER_USERNAME));
            }
            if (method == HttpMethod.GET && path.equals(USER_ID + "/scores")) {
                JSONArray data = new JSONArray();
                if (appScores.containsKey(USER_ID)) {
                    data.put(score(appScores.get(USER_ID)));
                }
                return found(new JSONObject().put("data", data));
            }
            if (method == HttpMethod.POST && path.equals(USER_ID + "/scores")) {
                if (!session.getPermissions().contains("publish_actions")) {
                    return error(200, "(#200) Requires extended permission: publish_actions");
                }
                // A score that is missing or not an integer ends in the catch below as error 100.
                appScores.put(USER_ID, Integer.parseInt(params.getString("score")));
                return found(new JSONObject().put("success", true));
            }
            if (method == HttpMethod.GET && path.equals(appId + "/scores")) {
                List<String> users = new ArrayList<>(appScores.keySet());
                Collections.sort(users, new Comparator<String>() {
                    public int compare(String a, String b) {
                        return appScores.get(b) - appScores.get(a);
                    }
                });
                JSONArray data = new JSONArray();
                for (String user : users) {
                    data.put(score(appScores.get(user)));
                }
                return found(new JSONObject().put("data", data));
            }
            if (method == HttpMethod.POST && path.equals("me/feed")) {
                JSONObject story = new JSONObject().put("id", USER_ID + "_" + (feed.size() + 1));
                for (String key : params.keySet()) {
                    story.put(key, params.getString(key));
                }
                feed.add(story);
                return found(new JSONObject().put("id", story.getString("id")));
            }
        } catch (JSONException | RuntimeException e) {
            return error(100, "(#100) Invalid parameter: " + e.getMessage());
        }
        return error(803, "(#803) Unknown path: " + method + " " + path);
    }

    private static JSONObject user() throws JSONException {
        return new JSONObject().put("id", USER_ID).put("name", USER_NAME);
    }

    /** Only the one user exists, so every score belongs to it. */
    private static JSONObject score(int score) throws JSONException {
        return new JSONObject().put("score", score).put("user", user());
    }

    private static Response found(JSONObject json) {
        return new Response(new Node(json), null);
    }

    private static Response error(int code, String message) {
        return new Response(null, new FacebookRequestError(code, message));
    }

    /** A Graph object read from its JSON. */
    private static final class Node implements GraphUser {
        private final JSONObject json;

        Node(JSONObject json) {
            this.json = json;
        }

        @Override
        public Object getProperty(String propertyName) {
            return json.opt(propertyName);
        }

        @Override
        public String getId() {
            return json.optString("id", null);
        }

        @Override
        public String getUsername() {
            return json.optString("username", null);
        }

        @Override
        public String getFirstName() {
            return json.optString("first_name", null);
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }
}
