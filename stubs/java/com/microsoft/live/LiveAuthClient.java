// Stand-in for the Live SDK (com.microsoft.live, not served here): its sign-in client. Signing in
// asks nothing: login issues an access token at once and keeps it in the app's default shared
// preferences, where initialize finds it again, also in the upload service; logout forgets it.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * Every request answers its listener's onAuthComplete on the main thread with a null user state.
 * The client id and the scopes are not checked.
 */
public class LiveAuthClient {

    private static final String ACCESS_TOKEN_KEY = "live_access_token";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LiveAuthClient(Context context, String clientId) {
        mContext = context.getApplicationContext();
    }

    /**
     * Answers CONNECTED with the kept session while signed in, NOT_CONNECTED otherwise.
     */
    public void initialize(Iterable<String> scopes, LiveAuthListener listener) {
        String accessToken = getPreferences().getString(ACCESS_TOKEN_KEY, null);
        if (accessToken != null) {
            answer(listener, LiveStatus.CONNECTED, new LiveConnectSession(accessToken));
        } else {
            answer(listener, LiveStatus.NOT_CONNECTED, null);
        }
    }

    /**
     * Signs in with a newly issued token and answers CONNECTED with its session.
     */
    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        String accessToken = UUID.randomUUID().toString();
        getPreferences().edit().putString(ACCESS_TOKEN_KEY, accessToken).apply();
        answer(listener, LiveStatus.CONNECTED, new LiveConnectSession(accessToken));
    }

    /**
     * Forgets the session and answers UNKNOWN.
     */
    public void logout(LiveAuthListener listener) {
        getPreferences().edit().remove(ACCESS_TOKEN_KEY).apply();
        answer(listener, LiveStatus.UNKNOWN, null);
    }

    private void answer(final LiveAuthListener listener, final LiveStatus status, final LiveConnectSession session) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthComplete(status, session, null);
            }
        });
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }
}
