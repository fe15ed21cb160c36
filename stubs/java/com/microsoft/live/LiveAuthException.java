// Stand-in for the Live SDK (com.microsoft.live, not served here): a failed sign-in request.
package com.microsoft.live;

public class LiveAuthException extends Exception {

    public LiveAuthException(String message) {
        super(message);
    }
}
