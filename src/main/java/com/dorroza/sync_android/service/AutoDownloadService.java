/*
 * Downloads new PDF pages from the connected device's SAVED folder and, if the device setting
 * allows, deletes device files whose stored pages have no data. The service binds to
 * SyncFtpService and registers as its listener. Each FTP callback then issues the next request, in
 * this order: connect, go to root, go to SAVED, list, fetch files one by one, delete files one by
 * one. A callback that fails, or that arrives while isAutoDownloading is false, ends in stop().
 * stop() either runs one more pass, if retryFlag is set, or broadcasts completion and stops the
 * service.
 */
package com.dorroza.sync_android.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dorroza.sync.android.SyncFtpListener;
import com.dorroza.sync.android.SyncFtpService;
import com.dorroza.sync.obex.OBEXFtpFolderListingItem;
import com.dorroza.sync_android.R;
import com.dorroza.sync_android.misc.Logger;
import com.dorroza.sync_android.provider.SyncContentProvider;
import com.dorroza.sync_android.provider.device.AutoDownload;
import com.dorroza.sync_android.provider.device.RemoveDeletedPages;
import com.dorroza.sync_android.task.SavePageTask;

import java.util.ArrayList;
import java.util.List;

public class AutoDownloadService extends Service implements SyncFtpListener {

    /**
     * Sent through the global sendBroadcast when a pass ends without a retry.
     */
    public static final String ACTION_FINISHED_DOWNLOAD = "AutoDownloadService.action.FINISHED_DOWNLOAD";
    /**
     * Listened for only on the local broadcast manager; an EXTRA_DOWNLOAD value of 0 cancels the
     * running pass.
     */
    public static final String ACTION_DOWNLOAD = "AutoDownloadService.action.DOWNLOAD";
    public static final String EXTRA_DOWNLOAD = "EXTRA_DOWNLOAD";

    /**
     * The same id is used to post and to cancel, so each update replaces the previous progress
     * notification.
     */
    private static final int DOWNLOAD_NOTIFICATION_ID = 1314;
    private static final String ACTION_BASE = "AutoDownloadService.action";
    /**
     * Matched with contains() against the reported folder path, so any path holding this text
     * triggers the listing.
     */
    private static final String AUTO_DOWNLOAD_FOLDER = "SAVED";
    private static final String TAG = AutoDownloadService.class.getSimpleName();

    private SyncFtpService mFtpService;
    /**
     * Set once the binding completes; it stops onStartCommand from binding twice and tells
     * onDestroy whether it must unbind.
     */
    private boolean mFtpServiceBound;
    /**
     * True only between a successful connect result and a disconnect or state-2 change; onDestroy
     * disconnects only when it is set.
     */
    private boolean mConnectedToFtp;

    /**
     * Set only when start() gets an accepted connect request; every transfer callback checks it
     * before acting on a result.
     */
    private boolean isAutoDownloading;
    private boolean retryFlag;

    /**
     * Stays -1 until insertConnectedDevice runs, which happens before start(), so saved pages
     * carry the device row id.
     */
    private long mConnectedDeviceId;

    private DownloadProgress mDownloadProgress;

    private NotificationManager mNotificationManager;
    /**
     * Work queue: the head is the file being fetched, and it is removed when its result arrives.
     */
    private List<OBEXFtpFolderListingItem> mItemsToDownload;
    /**
     * Consumed the same way as the download queue, but only after every download has finished.
     */
    private List<OBEXFtpFolderListingItem> mItemsToDelete;

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(ACTION_DOWNLOAD)
                    && intent.hasExtra(EXTRA_DOWNLOAD)) {
                // A missing value reads as -1, which does not cancel.
                int download = intent.getIntExtra(EXTRA_DOWNLOAD, -1);
                // Only an explicit 0 cancels. A missing or other value leaves the pass running. A
                // pending retry is dropped, so no new pass starts beside the cancelled one.
                if (download == 0) {
                    retryFlag = false;
                    stop();
                }
            }
        }
    };

    private final ServiceConnection mFtpConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mFtpServiceBound = true;
            SyncFtpService.SyncFtpBinder binder = (SyncFtpService.SyncFtpBinder) service;
            mFtpService = binder.getService();
            mFtpService.addListener(AutoDownloadService.this);
            // Only FTP state 0 leads to recording the device and starting a pass; any other state
            // ends this service at once.
            if (mFtpService.getState() == 0) {
                insertConnectedDevice();
                start();
            } else {
                stopSelf();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mFtpService = null;
            mFtpServiceBound = false;
            mConnectedToFtp = false;
            stop();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        isAutoDownloading = false;
        retryFlag = false;
        mConnectedToFtp = false;
        mConnectedDeviceId = -1;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DOWNLOAD);
        // Registered on the local manager, so only in-process broadcasts reach the receiver;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand()");
        // A start request that arrives mid-download is not dropped. It sets retryFlag, so the next
        // stop() runs start() again instead of ending the service; a later cancel clears it.
        if (isAutoDownloading) {
            retryFlag = true;
        }

        if (!mFtpServiceBound) {
            bindToFtpService();
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until another start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy()");
        if (mFtpServiceBound) {
            if (mConnectedToFtp) {
                mFtpService.disconnect();
            }
            // The listener is removed before unbinding, so no callback reaches a destroyed
            // service.
            mFtpService.removeListener(this);
            unbindService(mFtpConnection);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        removeNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDeleteComplete(OBEXFtpFolderListingItem item, int responseCode) {
        if (responseCode == 0
                && isAutoDownloading) {
            mItemsToDelete.remove(0);
            if (mItemsToDelete.size() != 0) {
                mFtpService.deleteFile(mItemsToDelete.get(0).getName());
            } else {
                Logger.d(TAG, "finished deleting files");
                stop();
            }
        } else {
            stop();
        }
    }

    @Override
    public void onConnectComplete(int responseCode) {
        if (responseCode == 0) {
            mConnectedToFtp = true;
            // Moving to an empty folder name begins the navigation; onChangeFolderComplete moves
            // into SAVED when the reported path is "/".
            mFtpService.changeFolder("");
        } else {
            stop();
        }
    }

    @Override
    public void onGetFileComplete(OBEXFtpFolderListingItem item, int responseCode) {
        if (responseCode == 0
                && isAutoDownloading) {
            insertDownloadedFile(item);
            mItemsToDownload.remove(0);
            if (mItemsToDownload.size() != 0) {
                mDownloadProgress.increment();
                updateDownloadingNotification();
                mFtpService.getFile(mItemsToDownload.get(0));
            } else {
                Logger.d(TAG, "finished downloading files");
                removeNotification();
                if (mItemsToDelete.size() > 0) {
                    mFtpService.deleteFile(mItemsToDelete.get(0).getName());
                } else {
                    stop();
                }
            }
        } else {
            stop();
        }
    }

    @Override
    public void onDisconnectComplete(int responseCode) {
        mConnectedToFtp = false;
    }

    @Override
    public void onChangeFolderComplete(Uri newFolder, int responseCode) {
        if (responseCode == 0
                && isAutoDownloading) {
            // Root leads to SAVED, and a SAVED path leads to a listing. Any other successful path
            // issues no further request.
            if (newFolder.getPath().equals("/")) {
                navigateToSavedFolder();
            } else if (newFolder.getPath().contains(AUTO_DOWNLOAD_FOLDER)) {
                mFtpService.listFolder();
            }
        } else {
            stop();
        }
    }

    @Override
    public void onFtpDeviceStateChange(int oldState, int newState) {
        // State 2 ends the work: through stop() while a pass runs, so a queued retry can still
        // happen, otherwise by stopping directly.
        if (newState == 2) {
            mConnectedToFtp = false;
            if (isAutoDownloading) {
                stop();
            } else {
                stopSelf();
            }
        }
    }

    @Override
    public void onFolderListingComplete(@NonNull List<OBEXFtpFolderListingItem> items, int responseCode) {
        if (responseCode == 0
                && isAutoDownloading) {
            mItemsToDownload = findItemsToDownload(items);
            mItemsToDelete = findItemsToDelete(items);
            Logger.d(TAG, "found " + mItemsToDownload.size() + " files to download");
            Logger.d(TAG, "found " + mItemsToDelete.size() + " files to delete");
            if (mItemsToDownload.size() > 0) {
                // Integer step per file. For 3 files the step is 33, and the bar shows 0, 33, then
                // 66 before it is removed. With more than 100 files the step is 0.
                mDownloadProgress = new DownloadProgress(100 / mItemsToDownload.size());
                mFtpService.getFile(mItemsToDownload.get(0));
                updateDownloadingNotification();
            } else if (mItemsToDelete.size() > 0) {
                mFtpService.deleteFile(mItemsToDelete.get(0).getName());
            } else {
                stop();
            }
        } else {
            stop();
        }
    }

    /**
     * Keeps positive-size items whose name contains ".PDF" (case-sensitive) and whose
     * synchronization key, built from the item's time in milliseconds and its name, has no row in
     * the pages table. It runs one provider query per candidate item.
     */
    private List<OBEXFtpFolderListingItem> findItemsToDownload(@NonNull List<OBEXFtpFolderListingItem> items) {
        List<OBEXFtpFolderListingItem> result = new ArrayList<>();
        if (items.size() == 0) {
            return result;
        }

        String[] projection = {"_id"};
        Cursor cursor;
        for (OBEXFtpFolderListingItem item : items) {
            if (item.getSize() <= 0 || !item.getName().contains(".PDF")) {
                continue;
            }
            String syncKey = SyncContentProvider.createSynchronizationKey(item.getTime().getTime(), item.getName());
            if (syncKey == null) {
                continue;
            }
            String[] selectionArg = {syncKey};
            cursor = getContentResolver().query(SyncContentProvider.PAGES_URI, projection,
                    "synchronization_key = ?", selectionArg, null);
            if (cursor.getCount() == 0) {
                result.add(item);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Uses the same filter as findItemsToDownload, but keeps items whose key matches a page row
     * with null _data. An item can never be in both lists, since downloading needs zero matching
     * rows and deleting needs at least one. The list is empty unless the device opted into
     * removing deleted pages.
     */
    private List<OBEXFtpFolderListingItem> findItemsToDelete(@NonNull List<OBEXFtpFolderListingItem> items) {
        List<OBEXFtpFolderListingItem> result = new ArrayList<>();
        if (items.size() == 0
                || !shouldRemoveDeletedPages()) {
            return result;
        }

        String[] projection = {"_id"};
        Cursor cursor;
        for (OBEXFtpFolderListingItem item : items) {
            if (item.getSize() <= 0 || !item.getName().contains(".PDF")) {
                continue;
            }

            String syncKey = SyncContentProvider.createSynchronizationKey(item.getTime().getTime(), item.getName());
            if (syncKey == null) {
                continue;
            }
            String[] selectionArg = {syncKey};
            cursor =  getContentResolver().query(SyncContentProvider.PAGES_URI, projection,
                    "synchronization_key = ? AND _data IS NULL", selectionArg, null);
            if (cursor.getCount() > 0) {
                result.add(item);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Reads the first device row matching the connected address. It returns false when the FTP
     * service is gone, the query returns null, no row exists, or auto_download is not
     * AutoDownload.YES.
     */
    private boolean shouldAutoDownload() {
        String[] projection = {"_id",
                "auto_download"};

        if (mFtpService != null) {
            String connectedAddress = mFtpService.getConnectedDevice().getAddress();
            String[] selectionArgs = {connectedAddress};
            Cursor cursor = getContentResolver().query(SyncContentProvider.DEVICES_URI, projection, "address = ?", selectionArgs, null);
            if (cursor != null) {
                boolean result = false;
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int autoDownloadState = cursor.getInt(cursor.getColumnIndex("auto_download"));
                    if (AutoDownload.YES == autoDownloadState) {
                        result = true;
                    }
                }
                cursor.close();
                return result;
            }
        }
        return false;
    }

    /**
     * Reads remove_deleted_pages from the first device row with the connected address; a missing
     * row gives false.
     */
    private boolean shouldRemoveDeletedPages() {
        String[] projection = {"_id",
                "remove_deleted_pages"};

        boolean result = false;
        String connectedAddress = mFtpService.getConnectedDevice().getAddress();
        String[] selectionArgs = {connectedAddress};
        Cursor cursor = getContentResolver().query(SyncContentProvider.DEVICES_URI, projection, "address = ?", selectionArgs, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int removeDeletedPagesState = cursor.getInt(cursor.getColumnIndex("remove_deleted_pages"));
            if (RemoveDeletedPages.YES == removeDeletedPagesState) {
                result = true;
            }
        }
        cursor.close();
        return result;
    }

    /**
     * A declined opt-in or a rejected connect request stops the service without sending the
     * finished broadcast. An accepted request only marks the pass active; the work continues in
     * onConnectComplete.
     */
    private void start() {
        if (!shouldAutoDownload()) {
            Logger.d(TAG, "user opted to not have automatic download.");
            stopSelf();
            return;
        }

        Logger.d(TAG, "starting automatic download of files.");
        if (mFtpService.connect()) {
            isAutoDownloading = true;
        } else {
            Logger.d(TAG, "connection request was not successful, stopping");
            stopSelf();
        }
    }

    private void stop() {
        // Every end path (failure, empty listing, last delete, cancel broadcast) comes through
        // here, so a queued retry gets one more full pass; a cancel drops the retry first.
        if (retryFlag) {
            Logger.d(TAG, "restarting the automatic download");
            retryFlag = false;
            start();
        } else {
            Logger.d(TAG, "stopping auto download");
            sendFinishedBroadcast();
            stopSelf();
        }
    }

    private void navigateToSavedFolder() {
        Logger.d(TAG, "Navigating to " + AUTO_DOWNLOAD_FOLDER + " folder for automatic download.");
        mFtpService.changeFolder(AUTO_DOWNLOAD_FOLDER);
    }

    private void sendFinishedBroadcast() {
        Intent intent = new Intent();
        intent.setAction(ACTION_FINISHED_DOWNLOAD);
        sendBroadcast(intent);
    }

    private void bindToFtpService() {
        Intent intent = new Intent(this, SyncFtpService.class);
        bindService(intent, mFtpConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Saving runs in SavePageTask, tagged with mConnectedDeviceId. An invalid item is only logged,
     * and the caller still removes it from the queue.
     */
    private void insertDownloadedFile(OBEXFtpFolderListingItem item) {
        if (item != null
                && item.getData() != null
                && item.getSize() > 0) {
            SavePageTask savePageTask = new SavePageTask(this, item.getName(), item.getTime().getTime(), item.getData());
            savePageTask.setDeviceId(mConnectedDeviceId);
            savePageTask.execute();
        } else {
            Logger.e(TAG, "downloaded file is not valid");
        }
    }

    /**
     * Rebuilds the whole notification from the current progress each time. It is ongoing, so the
     * user cannot swipe it away while files are fetched.
     */
    private void updateDownloadingNotification() {
        String title = getResources().getString(R.string.download_notification_title);
        String text = getResources().getString(R.string.download_notification_text);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(title)
                .setProgress(100, mDownloadProgress.getCurrentProgress(), false)
                .setContentText(text)
                .setTicker(title)
                .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                .setOngoing(true);

        mNotificationManager.notify(DOWNLOAD_NOTIFICATION_ID, builder.build());
    }

    private void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
    }

    /**
     * Looks up the device row by address. An unknown address gets a new row named "My Sync", and
     * its id is parsed from the returned URI. For an existing row whose name equals the marker
     * string, name and address are overwritten with these values; its _id is reused either way.
     */
    private void insertConnectedDevice() {
        String connectedAddress = mFtpService.getConnectedDevice().getAddress();
        ContentValues values = new ContentValues();
        values.put("name", "My Sync");
        values.put("address", connectedAddress);
        long deviceId;

        String[] projection = {"_id",
                "name"};
        String[] selectionArgs = {connectedAddress};
        Cursor cursor = getContentResolver().query(SyncContentProvider.DEVICES_URI, projection, "address = ?", selectionArgs, null);
        if (cursor.getCount() == 0) {
            deviceId = ContentUris.parseId(getContentResolver().insert(SyncContentProvider.DEVICES_URI, values));
        } else {
            cursor.moveToFirst();
            String name = cursor.getString(cursor.getColumnIndex("name"));
            if (name.equals("DELETEDBOOGIEBOARDSYNC")) {
                getContentResolver().update(SyncContentProvider.DEVICES_URI, values, "address = ?", selectionArgs);
            }
            deviceId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        mConnectedDeviceId = deviceId;
        cursor.close();
    }

    /**
     * Adds a fixed step on each increment, starting from 0, with no cap at 100; the caller limits
     * how many increments happen.
     */
    private class DownloadProgress {
        private int mCurrentProgress;
        private final int mIncrement;

        public DownloadProgress(int increment) {
            mIncrement = increment;
            mCurrentProgress = 0;
        }

        public int getCurrentProgress() {
            return mCurrentProgress;
        }

        public void increment() {
            mCurrentProgress += mIncrement;
        }
    }
}
