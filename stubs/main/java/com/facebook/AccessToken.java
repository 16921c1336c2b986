// Stand-in for the Facebook SDK (not Facebook's code): an access token; the current one is set by a login
// result (or a test) and cleared by LoginManager.logOut.
package com.facebook;

import java.util.Date;

public class AccessToken {

    private static volatile AccessToken current;

    private final String token;
    private final String userId;
    private final Date expires;

    /** expires: null for no expiry. */
    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return expires != null && !new Date().before(expires);
    }
}
