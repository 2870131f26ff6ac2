// Stand-in for the Facebook SDK (sign-in service): SDK-wide settings.
package com.facebook;

public final class Settings {
    private Settings() {
    }

    public static String getSdkVersion() {
        return "stand-in 3.x (in-memory Graph)";
    }
}
