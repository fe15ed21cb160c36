// Stand-in for the writing device's SDK: the service that reaches the device's storage over
// Bluetooth FTP. The storage is a folder on this machine, set by the system property
// "sync.device.dir" (by default "sync-device" in the app's files folder); its top level holds
// folders such as SAVED with the device's PDF pages. The device counts as connected while the
// Bluetooth adapter has a bonded device named "Sync".
package com.dorroza.sync.android;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dorroza.sync.obex.OBEXFtpFolderListingItem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Started and bound service. Its state follows the bond of the "Sync" device: when the device
 * appears it goes from 2 (disconnected) through 1 (connecting) to 0 (connected), when it goes away
 * back to 2. Each change is broadcast as ACTION_STATE_CHANGED and told to the listeners.
 *
 * connect() opens a session at the top folder; changeFolder, listFolder, getFile and deleteFile
 * work in the session's current folder. Every request does its file work at once and answers
 * the listeners on the main thread with RESPONSE_OK or, when it failed or no session is open,
 * RESPONSE_FAILED.
 */
public class SyncFtpService extends Service {

    public static final String ACTION_STATE_CHANGED = "com.dorroza.sync.android.SyncFtpService.action.STATE_CHANGED";
    public static final String EXTRA_STATE = "EXTRA_STATE";
    public static final String EXTRA_PREVIOUS_STATE = "EXTRA_PREVIOUS_STATE";

    public static final int STATE_CONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTED = 2;

    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_FAILED = 1;

    private static final String DEVICE_NAME = "Sync";
    private static final String DEVICE_DIR_PROPERTY = "sync.device.dir";

    private final IBinder mBinder = new SyncFtpBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<SyncFtpListener> mListeners = new CopyOnWriteArrayList<>();

    private int mState = STATE_DISCONNECTED;

    // The session's current folder and its path on the device. The folder is null while no
    // session is open.
    private File mFolder;
    private String mFolderPath = "/";

    private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateState();
        }
    };

    public class SyncFtpBinder extends Binder {
        public SyncFtpService getService() {
            return SyncFtpService.this;
        }
    }

    public void addListener(SyncFtpListener listener) {
        mListeners.add(listener);
    }

    /**
     * "" goes to the top folder, any other name into that folder of the current one. The answer
     * carries the path of the folder the session is in afterwards, e.g. "/SAVED".
     */
    public void changeFolder(String name) {
        int responseCode = RESPONSE_FAILED;
        if (mFolder != null) {
            File folder = name.isEmpty() ? getDeviceFolder() : new File(mFolder, name);
            if (folder.isDirectory()) {
                mFolder = folder;
                mFolderPath = name.isEmpty() ? "/" : (mFolderPath.equals("/") ? "" : mFolderPath) + "/" + name;
                responseCode = RESPONSE_OK;
            }
        }

        final Uri folderUri = new Uri.Builder().path(mFolderPath).build();
        final int code = responseCode;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SyncFtpListener listener : mListeners) {
                    listener.onChangeFolderComplete(folderUri, code);
                }
            }
        });
    }

    /**
     * Opens a session at the top folder. Returns false, and answers nothing, while the device is
     * not connected.
     */
    public boolean connect() {
        if (mState != STATE_CONNECTED) {
            return false;
        }

        mFolder = getDeviceFolder();
        mFolder.mkdirs();
        mFolderPath = "/";
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SyncFtpListener listener : mListeners) {
                    listener.onConnectComplete(RESPONSE_OK);
                }
            }
        });
        return true;
    }

    /**
     * Deletes the named file of the current folder. Returns whether it was deleted.
     */
    @Override
    public boolean deleteFile(String name) {
        final OBEXFtpFolderListingItem item;
        boolean deleted = false;
        if (mFolder != null) {
            File file = new File(mFolder, name);
            item = new OBEXFtpFolderListingItem(name, file.length(), new Date(file.lastModified()));
            deleted = file.isFile() && file.delete();
        } else {
            item = new OBEXFtpFolderListingItem(name, 0, new Date(0));
        }

        final int code = deleted ? RESPONSE_OK : RESPONSE_FAILED;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SyncFtpListener listener : mListeners) {
                    listener.onDeleteComplete(item, code);
                }
            }
        });
        return deleted;
    }

    public void disconnect() {
        mFolder = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SyncFtpListener listener : mListeners) {
                    listener.onDisconnectComplete(RESPONSE_OK);
                }
            }
        });
    }

    /**
     * The bonded device named "Sync", or null when there is none.
     */
    public BluetoothDevice getConnectedDevice() {
        Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        // The adapter answers null while it is off.
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                if (DEVICE_NAME.equals(device.getName())) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Reads the item's file from the current folder into the item.
     */
    public void getFile(final OBEXFtpFolderListingItem item) {
        int responseCode = RESPONSE_FAILED;
        if (mFolder != null) {
            File file = new File(mFolder, item.getName());
            byte[] data = new byte[(int) file.length()];
            try {
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                item.setData(data);
                responseCode = RESPONSE_OK;
            } catch (IOException e) {
                // Answered as a failure below.
            }
        }

        final int code = responseCode;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SyncFtpListener listener : mListeners) {
                    listener.onGetFileComplete(item, code);
                }
            }
        });
    }

    public int getState() {
        return mState;
    }

    /**
     * Lists the current folder sorted by name: files with their size and modification time,
     * folders with size 0.
     */
    public void listFolder() {
        final List<OBEXFtpFolderListingItem> items = new ArrayList<>();
        int responseCode = RESPONSE_FAILED;
        File[] files = mFolder != null ? mFolder.listFiles() : null;
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                items.add(new OBEXFtpFolderListingItem(file.getName(), file.isDirectory() ? 0 : file.length(), new Date(file.lastModified())));
            }
            responseCode = RESPONSE_OK;
        }

        final int code = responseCode;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SyncFtpListener listener : mListeners) {
                    listener.onFolderListingComplete(items, code);
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        updateState();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBondReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateState();
        return START_STICKY;
    }

    public void removeListener(SyncFtpListener listener) {
        mListeners.remove(listener);
    }

    private File getDeviceFolder() {
        String path = System.getProperty(DEVICE_DIR_PROPERTY);
        return path != null ? new File(path) : new File(getFilesDir(), "sync-device");
    }

    private void setState(final int state) {
        final int previousState = mState;
        mState = state;

        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state);
        intent.putExtra(EXTRA_PREVIOUS_STATE, previousState);
        sendBroadcast(intent);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SyncFtpListener listener : mListeners) {
                    listener.onFtpDeviceStateChange(previousState, state);
                }
            }
        });
    }

    /**
     * Connects when the "Sync" device is bonded and disconnects, ending any session, when it is
     * not.
     */
    private void updateState() {
        boolean bonded = getConnectedDevice() != null;
        if (bonded && mState == STATE_DISCONNECTED) {
            setState(STATE_CONNECTING);
            setState(STATE_CONNECTED);
        } else if (!bonded && mState != STATE_DISCONNECTED) {
            mFolder = null;
            setState(STATE_DISCONNECTED);
        }
    }
}
