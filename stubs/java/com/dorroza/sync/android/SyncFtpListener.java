// Stand-in for the writing device's SDK: the callbacks of its FTP service. Each request's answer
// arrives on the main thread; a response code of 0 means success, any other value failure.
package com.dorroza.sync.android;

import android.net.Uri;

import com.dorroza.sync.obex.OBEXFtpFolderListingItem;

import java.util.List;

public interface SyncFtpListener {

    void onChangeFolderComplete(Uri newFolder, int responseCode);

    void onConnectComplete(int responseCode);

    void onDeleteComplete(OBEXFtpFolderListingItem item, int responseCode);

    void onDisconnectComplete(int responseCode);

    void onFolderListingComplete(List<OBEXFtpFolderListingItem> items, int responseCode);

    /**
     * States: 0 connected, 1 connecting, 2 disconnected.
     */
    void onFtpDeviceStateChange(int oldState, int newState);

    void onGetFileComplete(OBEXFtpFolderListingItem item, int responseCode);
}
