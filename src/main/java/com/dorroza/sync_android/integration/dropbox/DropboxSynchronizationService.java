/*
 * Dropbox implementation of the page synchronization service. It runs only while Dropbox is the
 * chosen integration, an access token is stored and the Dropbox preference is on. For each page
 * the base class selects, an AsyncTask opens the page's file on a background thread, picks a free
 * name in the Dropbox root and uploads the file there. The task then reports the result on the
 * main thread to onPageFinished, which advances the shared cursor and starts the next task. The
 * client is built once in onCreate from the stored token.
 */
package com.dorroza.sync_android.integration.dropbox;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.dorroza.sync_android.R;
import com.dorroza.sync_android.integration.CloudIntegration;
import com.dorroza.sync_android.integration.CloudIntegrationManager;
import com.dorroza.sync_android.integration.IntegrationSynchronizationService;
import com.dorroza.sync_android.misc.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DropboxSynchronizationService extends IntegrationSynchronizationService {

    private static final String TAG = DropboxSynchronizationService.class
            .getSimpleName();
    /**
     * Created in onCreate only when a token is stored; shouldSynchronize and uploadCurrentPage
     * check the link before any upload uses it.
     */
    DbxClientV2 client;

    /**
     * Linked here only means a Dropbox access token is present in the default preferences; the
     * token's validity is not checked.
     */
    boolean isLinked() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String accessToken = preferences.getString("dropbox_access_token", null);
        return accessToken != null;
    }

    public DbxClientV2 getClient(String accessToken) {
        // The request config carries a client identifier and a locale, and the token passed in
        // authorizes every call made through the returned client.
        DbxRequestConfig config = new DbxRequestConfig("dropbox/boogie-board-sync", "en_US");
        return new DbxClientV2(config, accessToken);
    }

    String getAccessToken() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return preferences.getString("dropbox_access_token", null);
    }

    /* Synchronization Methods */
    @Override
    protected boolean shouldSynchronize() {
        if (CloudIntegrationManager.currentIntegration(this) != CloudIntegration.DROPBOX) {
            Logger.e(TAG, "dropbox synchronization service started, but not current cloud integration");
            return false;
        }

        if (!isLinked()) {
            Logger.e(TAG, "dropbox is not linked");
            return false;
        }

        // Dropbox synchronization is on by default when the preference has not been set.
        return preferences.getBoolean(
                getString(R.string.dropbox_synchronization_preference_key), true);
    }

    @Override
    protected void uploadCurrentPage() {
        // The token can be removed after a pass begins, so the link is checked again before each
        // page; ending here stops the pass rather than reporting the page as finished.
        if (!isLinked()) {
            Logger.e(TAG, "dropbox is not linked");
            finishSynchronization();
            return;
        }

        // Only one task runs at a time, because the next one is started from onPageFinished after
        // this one completes.
        new UploadTask().execute();
    }

    private class UploadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays false unless the upload call returns, so any exception reports the page as failed.
         */
        private boolean wasSuccess;

        protected Void upload(Void ... nothing) {

            String displayName = cursor.getString(cursor.getColumnIndex("_display_name"));

            String fileName = cursor.getString(cursor.getColumnIndex("_data"));
            File inputFile = new File(fileName);
            // The page is uploaded as a PDF named after its display name.
            fileName = displayName + ".pdf";
            try (FileInputStream inputStream = new FileInputStream(inputFile)) {

                // First check if the file already exists; if it does, name it displayName (X).pdf
                int count = 1;
                try {
                    while (true) {
                        client.files().getMetadata("/" + fileName);
                        fileName = displayName + " (" + count + ").pdf";
                        count++;
                    }
                } catch (DbxException ex) {
                    // WriteMode.ADD does not overwrite an existing file at that path.
                    client
                            .files()
                            .uploadBuilder("/" + fileName)
                            .withMode(WriteMode.ADD)
                            .uploadAndFinish(inputStream);

                    // The page is finished in onPostExecute, on the main thread, which starts the
                    // next page's task.
                    wasSuccess = true;
                }
            } catch (DbxException | IOException exception) {
                // Errors from opening the file or from the upload are kept for the stored error
                // message; the page is still finished, as failed.
                errors.add(exception);

                Logger.e(
                        TAG,
                        "failed to create file or write file to dropbox",
                        exception);
            }

            return null;
        }


        protected void finishUpload(Void nothing) {
            super.onPostExecute(nothing);
            // Runs on the main thread, so the cursor is advanced and the next task is started from
            // there.
            onPageFinished(wasSuccess);
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            return upload(nothing);
        }

        @Override
        protected void onPostExecute(Void nothing) {
            finishUpload(nothing);
        }

    }

    /* Service Lifecycle Methods */
    @Override
    public void onCreate() {
        super.onCreate();
        // Without a stored token no client is made, and shouldSynchronize then returns false, so
        // no upload needs one.
        if (isLinked()) {
            Log.d(TAG, "creating dropbox client");
            client = getClient(getAccessToken());
        }
    }
}
