/*
 * Base service that uploads, one page at a time, every page row the content provider flags for the
 * cloud, and marks each successful one as in the cloud. A start command begins a pass only when
 * the subclass's shouldSynchronize agrees. A pass queries the pages, positions the shared cursor
 * on the first row and calls the subclass's uploadCurrentPage. That method must report back
 * through onPageFinished, which advances the cursor and begins the next upload. Once the cursor
 * runs past the last row, finishSynchronization records the sync time and collected errors and
 * releases the cursor. It then runs one more pass if a start arrived meanwhile, or stops the
 * service.
 */
package com.dorroza.sync_android.integration;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.dorroza.sync_android.misc.Logger;
import com.dorroza.sync_android.provider.page.Cloud;
import com.dorroza.sync_android.provider.page.PageColumns;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class IntegrationSynchronizationService extends Service implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = IntegrationSynchronizationService.class.getSimpleName();
    /**
     * Set while a pass is running; a start command that arrives during a pass only sets
     * retrySynchronization instead of opening a second cursor.
     */
    private boolean isSynchronizing;
    private boolean retrySynchronization;

    /**
     * Shared with subclasses, which read the current row's columns from it; it is null between
     * passes.
     */
    protected Cursor cursor;
    /**
     * Failures collected during a pass; they are joined into the saved message and cleared when
     * resources are released.
     */
    protected List<Exception> errors;
    protected SharedPreferences preferences;

    /* Abstract Methods */
    protected abstract boolean shouldSynchronize();

    protected abstract void uploadCurrentPage();

    /* Synchronization Methods */
    private Cursor getCursor() {
        String[] projection = new String[]{
                "_id",
                "_display_name",
                "_data",
                "date_modified"
        };

        // Pages flagged for cloud upload (cloud == 1) that have a name and a file
        String selection = "cloud == 1 AND _display_name IS NOT NULL AND _data IS NOT NULL";

        return getContentResolver()
                .query(PageColumns.CONTENT_URI, projection, selection, null, null);
    }

    private void markPageCompleted() {
        // Reads the id of the row the cursor is on, so this must run before the cursor moves to
        // the next page.
        long pageId = cursor.getLong(cursor.getColumnIndex("_id"));
        Uri pageUri = ContentUris.withAppendedId(PageColumns.CONTENT_URI, pageId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("cloud", Cloud.IN_THE_CLOUD);
        getContentResolver().update(pageUri, contentValues, null, null);
    }

    private void moveToFirstPage() {
        cursor.moveToFirst();
    }

    private void startSynchronization() {
        Logger.d(TAG, "starting synchronization");
        isSynchronizing = true;

        // The error list is empty at this point, so this clears the stored message at the start of
        // each pass.
        saveErrorMessage();
        cursor = getCursor();

        // An empty result ends the pass at once, so uploadCurrentPage is only called with the
        // cursor on a real row.
        if (cursor.getCount() == 0) {
            Logger.d(TAG, "did not find any pages to synchronize");
            finishSynchronization();
        } else {
            Logger.d(TAG, "found " + cursor.getCount() + " pages to synchronize");
            moveToFirstPage();
            uploadCurrentPage();
        }
    }

    protected void finishSynchronization() {
        // Errors must be saved before releaseResources clears the list.
        saveLastSyncTime();
        saveErrorMessage();
        releaseResources();

        // Several start commands during one pass still cause only one extra pass, and that pass is
        // dropped if synchronization is no longer wanted.
        if (retrySynchronization && shouldSynchronize()) {
            Logger.d(TAG, "restarting the synchronization process");
            retrySynchronization = false;
            startSynchronization();
        } else {
            Logger.d(TAG, "stopping synchronization process");
            stopSelf();
        }
    }

    /* Service Methods */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        errors = new ArrayList<>();
        isSynchronizing = false;
        retrySynchronization = false;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!shouldSynchronize()) {
            stopSelf();
        } else if (isSynchronizing) {
            retrySynchronization = true;
        } else {
            startSynchronization();
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it; the
        // next start command triggers a new pass.
        return Service.START_NOT_STICKY;
    }

    /* Helper Methods */
    protected void onPageFinished(boolean wasSuccess) {
        // Only successful pages are updated; failed ones keep their cloud flag and match the next
        // pass's query again.
        if (wasSuccess) {
            markPageCompleted();
        }

        // Moving past the final row makes isAfterLast true, which ends the pass.
        cursor.moveToNext();

        if (cursor.isAfterLast()) {
            finishSynchronization();
        } else {
            uploadCurrentPage();
        }
    }

    protected void releaseResources() {
        // Clearing the flag here lets the next start command begin a new pass instead of only
        // requesting a retry.
        isSynchronizing = false;

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        errors.clear();
    }

    protected void saveLastSyncTime() {
        // Stored as milliseconds since the epoch under last_cloud_sync.
        Date lastSyncDate = new Date();
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putLong("last_cloud_sync", lastSyncDate.getTime());
        prefsEditor.apply();
    }

    protected void saveErrorMessage() {
        StringBuilder errorMessage = new StringBuilder();

        // Messages are appended with no separator; with no errors the stored message is an empty
        // string.
        for (Exception error : errors) {
            errorMessage.append(error.getLocalizedMessage());
        }

        CloudIntegrationManager.setExceptionMessage(this, errorMessage.toString());
    }

    /* Unused Methods */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }
}
