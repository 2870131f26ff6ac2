// Stand-in for the Facebook SDK (sign-in service): the feed dialog, a plain dialog listing the
// story's fields. Share posts the story to the user's feed in the in-memory Graph and completes with
// its "post_id"; cancelling completes with FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

/**
 * Unlike the SDK's web-page feed dialog, this shows a plain AlertDialog. Share posts the whole
 * parameter Bundle to "me/feed" through Request, so fields not in FEED_FIELDS are left out of the
 * message but still stored in the story.
 */
public class WebDialog extends AlertDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private static final String[] FEED_FIELDS = {"to", "name", "caption", "description", "link"};

    private WebDialog(Context context, final Session session, final Bundle story,
            final OnCompleteListener listener) {
        super(context);
        setTitle("Facebook");
        StringBuilder text = new StringBuilder();
        for (String field : FEED_FIELDS) {
            String value = story.getString(field);
            if (value != null && value.length() > 0) {
                text.append(field).append(": ").append(value).append('\n');
            }
        }
        setMessage(text.toString().trim());
        setButton(BUTTON_POSITIVE, "Share", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Request post = Request.newGraphPathRequest(session, "me/feed", new Request.Callback() {
                    public void onCompleted(Response response) {
                        if (response.getError() != null) {
                            listener.onComplete(null,
                                    new FacebookException(response.getError().getErrorMessage()));
                        } else {
                            Bundle values = new Bundle();
                            // The "post_id" is the id Graph gave the story: the user id, an
                            // underscore, and the story's place in the feed.
                            values.putString("post_id", (String) response.getGraphObject().getProperty("id"));
                            listener.onComplete(values, null);
                        }
                    }
                });
                post.setHttpMethod(HttpMethod.POST);
                post.setParameters(story);
                post.executeAsync();
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                listener.onComplete(null,
                        new FacebookOperationCanceledException("User canceled the dialog"));
            }
        });
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Session session;
        private final Bundle parameters;
        private OnCompleteListener listener = new OnCompleteListener() {
            public void onComplete(Bundle values, FacebookException error) {
            }
        };

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            this.context = context;
            this.session = session;
            this.parameters = parameters;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, session, parameters, listener);
        }
    }
}
