// Stand-in for the Facebook SDK (sign-in service): how a login is carried out.
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
