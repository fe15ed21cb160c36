/*
 * Starts AutoDownloadService in response to three broadcasts: a pushed button, an FTP state change
 * and an explicit download request. Each branch checks its extras and returns early unless they
 * match, so startService runs only after a branch has assigned the service intent. A null action
 * or any other action is ignored.
 */
package com.dorroza.sync_android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorroza.sync_android.misc.Logger;
import com.dorroza.sync_android.service.AutoDownloadService;

public class AutoDownloadReceiver extends BroadcastReceiver {

    private static final String TAG = AutoDownloadReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null) {
            return;
        }

        Intent i;
        if (action.equals("com.dorroza.sync.android.SyncStreamingService.action.BUTTON_PUSHED")) {
            // A button on the Sync was pushed
            int whatButtonWasPushed = intent.getIntExtra("EXTRA_BUTTON_PUSHED", -1);

            // 13 is the save button
            if (whatButtonWasPushed != 13) {
                // A missing button extra defaults to -1 and also ends up here.
                return;
            } else {
                Logger.d(TAG, "save button pushed, starting auto download");
                i = new Intent(context, AutoDownloadService.class);
            }

        } else if (action.equals("com.dorroza.sync.android.SyncFtpService.action.STATE_CHANGED")) {
            // The FTP server as changed state
            int newState = intent.getIntExtra("EXTRA_STATE", -1);
            // Both extras default to -1 when absent, which fails the transition check below.
            int oldState = intent.getIntExtra("EXTRA_PREVIOUS_STATE", -1);

            // Only a change from state 1 to state 0 means we just have a connection
            if (newState != 0 || oldState != 1) {
                return;
            } else {
                Logger.d(TAG, "connected to ftp, starting auto download");
                i = new Intent(context, AutoDownloadService.class);
            }
        } else if (action.equals("AutoDownloadService.action.DOWNLOAD")) {
            int download = intent.getIntExtra("EXTRA_DOWNLOAD", -1);
            // Only an EXTRA_DOWNLOAD of exactly 1 starts the service; a missing extra reads as -1.
            if (download != 1) {
                return;
            } else {
                Logger.d(TAG, "someone told me to start, YOLO");
                i = new Intent(context, AutoDownloadService.class);
            }
        } else {
            return;
        }

        // Reached only once i is set; starting an already running service delivers another start
        // to it instead of creating a second instance.
        context.startService(i);

    }
}
