// Stand-in for the Facebook SDK (sign-in service): who sees what the app posts.
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS
}
