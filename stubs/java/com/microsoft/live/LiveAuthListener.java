// Stand-in for the Live SDK (com.microsoft.live, not served here): the answer to a sign-in
// request, delivered on the main thread.
package com.microsoft.live;

public interface LiveAuthListener {

    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
