package com.dorroza.sync_android.ui;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dorroza.sync.android.SyncFtpListener;
import com.dorroza.sync.android.SyncFtpService;
import com.dorroza.sync.obex.OBEXFtpFolderListingItem;
import com.dorroza.sync_android.R;
import com.dorroza.sync_android.adapter.FileBrowserAdapter;
import com.dorroza.sync_android.task.BaseTask;
import com.dorroza.sync_android.task.SavePageTask;

import java.util.List;

/**
 * Lists the current folder of the connected device. Tapping a folder opens it, and tapping a PDF
 * downloads it and saves it as a page. Each step starts from the previous FTP callback.
 */
public class BrowseDeviceActivity extends BaseActivity implements SyncFtpListener, AdapterView.OnItemClickListener, BaseTask.OnTaskCompleteListener {

    private static final String EXTRA_DEVICE_URI = "EXTRA_DEVICE_URI";

    private SyncFtpService mFtpService;
    private boolean mFtpServiceBound;
    private boolean mConnectedToFtp;

    private FileBrowserAdapter mAdapter;

    /**
     * The device whose settings opened this screen. Null when started without it, and then saved
     * pages carry no device.
     */
    private Uri mDeviceUri;

    private final ServiceConnection mFtpConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mFtpServiceBound = true;
            SyncFtpService.SyncFtpBinder binder = (SyncFtpService.SyncFtpBinder) service;
            mFtpService = binder.getService();
            mFtpService.addListener(BrowseDeviceActivity.this);
            // The listing follows in onConnectComplete.
            if (!mFtpService.connect()) {
                showErrorMessage();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mFtpService = null;
            mFtpServiceBound = false;
            mConnectedToFtp = false;
        }
    };

    private void showErrorMessage() {
        Toast.makeText(this, getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_device);
        setTitle(R.string.browse_device_title);

        mDeviceUri = getIntent().getParcelableExtra(EXTRA_DEVICE_URI);

        mAdapter = new FileBrowserAdapter(this, null);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        Intent intent = new Intent(this, SyncFtpService.class);
        bindService(intent, mFtpConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed before unbinding so no callback reaches this closed screen.
        if (mFtpServiceBound) {
            if (mConnectedToFtp) {
                mFtpService.disconnect();
            }
            mFtpService.removeListener(this);
            unbindService(mFtpConnection);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OBEXFtpFolderListingItem item = (OBEXFtpFolderListingItem) mAdapter.getItem(position);

        // Folders have size 0. Files are fetched only when they are PDFs, matched as the auto
        // download matches them.
        if (item.getSize() == 0) {
            mFtpService.changeFolder(item.getName());
        } else if (item.getName().contains(".PDF")) {
            mFtpService.getFile(item);
        }
    }

    @Override
    public void onTaskCompleted(BaseTask task, Object result) {
        // SavePageTask reports a URI with id -1 when nothing was saved.
        if (ContentUris.parseId((Uri) result) == -1) {
            showErrorMessage();
        } else {
            Toast.makeText(this, getString(R.string.page_downloaded_message), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnectComplete(int responseCode) {
        if (responseCode == 0) {
            mConnectedToFtp = true;
            mFtpService.listFolder();
        } else {
            showErrorMessage();
        }
    }

    @Override
    public void onChangeFolderComplete(Uri newFolder, int responseCode) {
        if (responseCode == 0) {
            mFtpService.listFolder();
        } else {
            showErrorMessage();
        }
    }

    @Override
    public void onFolderListingComplete(List<OBEXFtpFolderListingItem> items, int responseCode) {
        if (responseCode == 0) {
            mAdapter.setFolderListingItems(items);
        } else {
            showErrorMessage();
        }
    }

    @Override
    public void onGetFileComplete(OBEXFtpFolderListingItem item, int responseCode) {
        if (responseCode == 0) {
            // Name and time are the ones the auto download uses, so both build the same
            // synchronization key and the page is not downloaded twice.
            SavePageTask savePageTask = new SavePageTask(getApplicationContext(), item.getName(), item.getTime().getTime(), item.getData());
            if (mDeviceUri != null) {
                savePageTask.setDeviceId(ContentUris.parseId(mDeviceUri));
            }
            savePageTask.setOnTaskCompleteListener(this);
            savePageTask.execute();
        } else {
            showErrorMessage();
        }
    }

    @Override
    public void onDeleteComplete(OBEXFtpFolderListingItem item, int responseCode) {
    }

    @Override
    public void onDisconnectComplete(int responseCode) {
        mConnectedToFtp = false;
    }

    @Override
    public void onFtpDeviceStateChange(int oldState, int newState) {
        // State 2 means the device is gone.
        if (newState == 2) {
            mConnectedToFtp = false;
        }
    }
}
