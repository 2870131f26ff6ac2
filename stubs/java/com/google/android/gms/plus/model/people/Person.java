// Stand-in for Google+ (people): a person's profile.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getId();

    String getDisplayName();

    boolean hasImage();

    /** Null when the person has no image. */
    Image getImage();

    interface Image {
        boolean hasUrl();

        String getUrl();
    }
}
