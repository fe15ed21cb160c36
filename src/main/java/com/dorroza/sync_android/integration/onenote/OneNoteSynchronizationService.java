/*
 * Uploads each pending page to OneNote as a new page, one at a time, after authenticating through
 * the Live auth client. uploadCurrentPage either starts initialize, whose answer arrives in
 * onAuthComplete or onAuthError, or builds the page directly. createNextPage hands the current
 * cursor row and the access token to a SendPageCreateTask. Its ApiResponse comes back through
 * onTaskCompleted: a 201 Created marks the page done, a null marks it failed, and any other status
 * ends the run.
 */
package com.dorroza.sync_android.integration.onenote;

import android.provider.MediaStore;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.integration.CloudIntegration;
import com.dorroza.sync_android.integration.CloudIntegrationManager;
import com.dorroza.sync_android.integration.IntegrationSynchronizationService;
import com.dorroza.sync_android.misc.Logger;
import com.dorroza.sync_android.task.BaseTask;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.io.File;
import java.net.HttpURLConnection;

public class OneNoteSynchronizationService extends IntegrationSynchronizationService implements BaseTask.OnTaskCompleteListener, LiveAuthListener {

    private final String TAG = OneNoteSynchronizationService.class.getSimpleName();

    private LiveAuthClient mClient;
    private boolean initialized;
    /**
     * Session from the last CONNECTED answer. Its access token is read again for each page.
     */
    private LiveConnectSession mSession;

    /**
     * Returns without starting a task, and without reporting the page, when there is no cursor or
     * no session yet.
     */
    private void createNextPage() {
        if (cursor == null) {
            return;
        }

        String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        long modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED));

        if (mSession != null) {
            SendPageCreateTask sendPageCreateTask = new SendPageCreateTask(name, new File(path), modified, mSession.getAccessToken());
            sendPageCreateTask.setOnTaskCompleteListener(this);
            sendPageCreateTask.execute(new String[0]);
        }

    }

    /**
     * Login is not checked here, because authentication happens later in uploadCurrentPage. The
     * sync preference defaults to false.
     */
    @Override
    protected boolean shouldSynchronize() {
        if (CloudIntegrationManager.currentIntegration(this) != CloudIntegration.ONENOTE) {
            Logger.e(TAG, "onenote synchronization service started, but not current cloud integration");
            return false;
        }

        String preferenceKey = getString(R.string.onenote_synchronization_preference_key);
        return preferences.getBoolean(preferenceKey, false);
    }

    @Override
    protected void uploadCurrentPage() {
        // initialized marks a pending initialize call. Every answer clears it, so each later page
        // or pass authenticates again and refreshes mSession before uploading.
        if (initialized) {
            createNextPage();
        } else {
            initialized = true;
            mClient.initialize(OneNoteIntegration.LIVE_SCOPES, this);
        }
    }

    /**
     * Clearing initialized first lets the next page start a fresh initialize. Any status other
     * than CONNECTED ends the run.
     */
    @Override
    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
        initialized = false;
        if (status == LiveStatus.CONNECTED) {
            mSession = session;
            createNextPage();
        } else {
            Logger.e(TAG, "not connected to live");
            finishSynchronization();
        }
    }

    @Override
    public void onAuthError(LiveAuthException exception, Object userState) {
        Logger.e(TAG, "auth failed", exception);
        initialized = false;
        finishSynchronization();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mClient = new LiveAuthClient(this, OneNoteIntegration.LIVE_CLIENT_ID);
    }

    @Override
    public void onTaskCompleted(BaseTask task, Object result) {
        if (task != null) {
            if (task instanceof SendPageCreateTask) {
                ApiResponse response = (ApiResponse) result;
                if (response != null) {
                    // Only 201 Created counts as success; any other HTTP status ends the whole run
                    // instead of skipping the page.
                    if (response.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                        onPageFinished(true);
                    } else {
                        finishSynchronization();
                    }
                } else {
                    // No response: the page could not be rendered or sent. It stays flagged.
                    onPageFinished(false);
                }
            }
        }
    }

}
