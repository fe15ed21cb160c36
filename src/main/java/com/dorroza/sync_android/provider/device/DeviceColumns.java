package com.dorroza.sync_android.provider.device;

import android.net.Uri;
import android.provider.BaseColumns;

import com.dorroza.sync_android.provider.SyncContentProvider;

public class DeviceColumns implements BaseColumns {

    private DeviceColumns() {
    }

    public static final String TABLE_NAME = "devices";

    /**
     * Built from the provider base and TABLE_NAME, so renaming the table also changes this URI.
     */
    public static final Uri CONTENT_URI = Uri.parse(SyncContentProvider.CONTENT_URI_BASE + "/" + TABLE_NAME);

    /**
     * The stored columns. A new device column must be added here and in DeviceContentValues.
     */
    public static final String[] ALL_COLUMNS = new String[] {_ID, DeviceColumns.NAME, DeviceColumns.ADDRESS, DeviceColumns.AUTO_DOWNLOAD, DeviceColumns.REMOVE_DELETED_PAGES};

    /**
     * The default name of a device
     */
    public static final String DEFAULT_NAME = "My Sync";

    /**
     * The name given to a deleted device
     */
    public static final String DELETED_NAME = "DELETEDBOOGIEBOARDSYNC";

    /**
     * The bluetooth address of the current device
     *
     * @type TEXT
     */
    public static final String ADDRESS = "address";

    /**
     * The name of the current device
     *
     * @type TEXT
     */
    public static final String NAME = "name";

    /**
     * Whether the current auto download setting is
     * {@link com.dorroza.sync_android.provider.device.AutoDownload#YES} or {@link com.dorroza.sync_android.provider.device.AutoDownload#NO}
     *
     * @type INTEGER
     */
    public static final String AUTO_DOWNLOAD = "auto_download";

    /**
     * Whether the current remove deleted pages setting is
     * {@link com.dorroza.sync_android.provider.device.RemoveDeletedPages#YES} or {@link com.dorroza.sync_android.provider.device.RemoveDeletedPages#NO}
     *
     * @type INTEGER
     */
    public static final String REMOVE_DELETED_PAGES = "remove_deleted_pages";

}
