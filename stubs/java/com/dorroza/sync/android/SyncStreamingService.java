// Stand-in for the writing device's SDK: the service that streams the device's live input. No
// app code reads the stream. What the app listens to is the broadcast the device sends when one of
// its buttons is pressed: ACTION_BUTTON_PUSHED with the button in EXTRA_BUTTON_PUSHED (13 is the
// save button).
package com.dorroza.sync.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started service. It keeps running and answers no binding.
 */
public class SyncStreamingService extends Service {

    public static final String ACTION_BUTTON_PUSHED = "com.dorroza.sync.android.SyncStreamingService.action.BUTTON_PUSHED";
    public static final String EXTRA_BUTTON_PUSHED = "EXTRA_BUTTON_PUSHED";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
