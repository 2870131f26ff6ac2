// Stand-in for the Facebook SDK (sign-in service): a Graph API request, answered from the
// in-memory Graph on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

/**
 * Nothing goes over the network: executeAsync posts to the main looper, where Graph answers from
 * memory, so the callback runs on the main thread after the current message.
 */
public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Callback callback;
    private HttpMethod httpMethod = HttpMethod.GET;
    private Bundle parameters = new Bundle();

    private Request(Session session, String graphPath, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
        return new Request(session, graphPath, callback);
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", new Callback() {
            public void onCompleted(Response response) {
                callback.onCompleted((GraphUser) response.getGraphObject(), response);
            }
        });
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Response response = Graph.answer(session, graphPath, httpMethod, parameters);
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }
}
