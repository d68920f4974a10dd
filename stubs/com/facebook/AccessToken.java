// Stands in for the Facebook SDK's AccessToken: a signed-in account held in memory, with the /me
// fields the Graph stand-in answers for it.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private static AccessToken current;
    private final String userId;
    final JSONObject me;

    public AccessToken(String userId, JSONObject me) {
        this.userId = userId;
        this.me = me;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getUserId() {
        return userId;
    }
}
