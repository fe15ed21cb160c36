// Stand-in for the Live SDK (com.microsoft.live, not served here): a signed-in session.
package com.microsoft.live;

public class LiveConnectSession {
    private final String mAccessToken;

    LiveConnectSession(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * The token the app sends as "Authorization: Bearer ..." with its requests.
     */
    public String getAccessToken() {
        return mAccessToken;
    }
}
