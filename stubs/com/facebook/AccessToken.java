// Stand-in for the Facebook SDK's AccessToken: a token made locally, kept as the current one in memory.
package com.facebook;

public final class AccessToken {

    private static AccessToken sCurrent;

    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }
}
