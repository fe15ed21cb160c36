/*
 * Keeps the chosen cloud integration and its sync status in the default shared preferences, and
 * starts the matching synchronization service. The integration is stored as its integer code under
 * cloud_integration and read back through the enum's code lookup. That choice decides which of the
 * three service classes receives the start intent.
 */
package com.dorroza.sync_android.integration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorroza.sync_android.integration.dropbox.DropboxSynchronizationService;
import com.dorroza.sync_android.integration.evernote.EvernoteSynchronizationService;
import com.dorroza.sync_android.integration.onenote.OneNoteSynchronizationService;

public class CloudIntegrationManager {

    public static CloudIntegration currentIntegration(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to NONE's code when nothing is stored; a stored code with no matching
        // constant yields null.
        return CloudIntegration.lookupByCode(prefs.getInt("cloud_integration", CloudIntegration.NONE.getCode()));
    }

    public static void setExceptionMessage(Context context, String exceptionMessage) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefsEditor.putString("last_cloud_exception_message", exceptionMessage);
        prefsEditor.apply();
    }

    public static void setIntegration(Context context, CloudIntegration integration) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefsEditor.putInt("cloud_integration", integration.getCode());
        // Switching integration clears the last error message and resets the last sync time to
        // zero, so status left by the previous service does not carry over.
        prefsEditor.putString("last_cloud_exception_message", "");
        prefsEditor.putLong("last_cloud_sync", 0);
        prefsEditor.apply();
    }

    public static void startCloudIntegrationService(Context context) {
        CloudIntegration currentIntegration = currentIntegration(context);
        Intent startIntegrationService;

        switch (currentIntegration) {
            case EVERNOTE:
                startIntegrationService = new Intent(context, EvernoteSynchronizationService.class);
                break;
            case ONENOTE:
                startIntegrationService = new Intent(context, OneNoteSynchronizationService.class);
                break;
            case DROPBOX:
                startIntegrationService = new Intent(context, DropboxSynchronizationService.class);
                break;
            // NONE has no service, so nothing is started.
            default:
                return;
        }

        context.startService(startIntegrationService);
    }
}
