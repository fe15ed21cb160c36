// Stand-in for the Live SDK (com.microsoft.live, not served here): the sign-in state a request
// answers with.
package com.microsoft.live;

public enum LiveStatus {
    CONNECTED,
    NOT_CONNECTED,
    UNKNOWN
}
