// Stand-in for Google+ (sharing): the share screen is a plain ACTION_SEND intent carrying what
// the builder was given.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public final class PlusShare {
    private static final String EXTRA = "com.google.android.apps.plus.";

    public static Person createPerson(String id, String displayName) {
        return new Plus.Profile(id, displayName);
    }

    public static class Builder {
        private final Intent mIntent = new Intent(Intent.ACTION_SEND);

        /**
         * The activity is ignored here; the real builder uses it to aim the intent at the Google+
         * app.
         */
        public Builder(Activity launchingActivity) {
        }

        public Builder setText(CharSequence text) {
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            mIntent.putExtra(EXTRA + "CONTENT_URL", uri == null ? null : uri.toString());
            return this;
        }

        public Builder setType(String mimeType) {
            mIntent.setType(mimeType);
            return this;
        }

        public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
            Bundle action = new Bundle();
            action.putString("label", label);
            action.putString("url", uri == null ? null : uri.toString());
            action.putString("deepLinkId", deepLinkId);
            mIntent.putExtra(EXTRA + "CALL_TO_ACTION", action);
            return this;
        }

        public Builder setRecipients(List<Person> recipients) {
            ArrayList<String> ids = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();
            for (Person person : recipients) {
                ids.add(person.getId());
                names.add(person.getDisplayName());
            }
            mIntent.putStringArrayListExtra(EXTRA + "RECIPIENT_IDS", ids);
            mIntent.putStringArrayListExtra(EXTRA + "RECIPIENT_DISPLAY_NAMES", names);
            return this;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }
}
