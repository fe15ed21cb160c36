/*
 * Names the pages table, its columns and its content URI, and groups the columns into full,
 * insertable and updateable sets.
 */
package com.dorroza.sync_android.provider.page;

import android.net.Uri;
import android.provider.BaseColumns;

import com.dorroza.sync_android.provider.SyncContentProvider;

public class PageColumns implements BaseColumns {

    private PageColumns() {
    }

    // DB Table and MediaColumn properties
    public static final String TABLE_NAME = "pages";

    public static final String _ID = "_id";

    /**
     * The page display name lives in _display_name, not in a plain name column as in notebooks.
     */
    public static final String NAME = "_display_name";

    public static final String CREATED = "date_added";

    public static final String MODIFIED = "date_modified";

    public static final String NOTEBOOK_ID = "notebook_id";

    public static final String DEVICE_ID = "device_id";

    public static final String DATA = "_data";

    public static final String THUMBNAIL = "thumbnail";

    public static final String MIME_TYPE = "mime_type";

    /**
     * The _size column, which PageContentValues stores as an int.
     */
    public static final String SIZE = "_size";

    public static final String CLOUD = "cloud";

    public static final String SYNCHRONIZATION_KEY = "synchronization_key";

    /* And Extra Columns */
    public static final String TITLE = "title";

    /* Query Properties */
    public static final String FULL_ID = TABLE_NAME + "." + _ID;

    /**
     * Qualified with the pages table name so that a query joining other tables can tell these
     * columns apart.
     */
    public static final String FULL_NOTEBOOK_ID = TABLE_NAME + "." + NOTEBOOK_ID;

    public static final String FULL_DEVICE_ID = TABLE_NAME + "." + DEVICE_ID;

    public static final String FULL_THUMBNAIL = TABLE_NAME + "." + THUMBNAIL;

    /* Content Uri */
    public static final Uri CONTENT_URI = Uri.parse(SyncContentProvider.CONTENT_URI_BASE + "/" + TABLE_NAME);

    /**
     * TITLE and MIME_TYPE appear only in this list, not in the insertable or updateable sets.
     */
    public static final String[] ALL_COLUMNS = new String[] {_ID, NAME, MODIFIED, CREATED, NOTEBOOK_ID, DEVICE_ID, DATA, THUMBNAIL, MIME_TYPE, SIZE, TITLE, CLOUD, SYNCHRONIZATION_KEY};

    /**
     * DEVICE_ID and SYNCHRONIZATION_KEY can be inserted but are absent from UPDATEABLE_COLUMNS,
     * while MODIFIED is the reverse.
     */
    public static final String[] INSERTABLE_COLUMNS = new String[] {NAME, CREATED, NOTEBOOK_ID, DEVICE_ID, DATA, THUMBNAIL, CLOUD, SIZE, SYNCHRONIZATION_KEY};

    public static final String[] UPDATEABLE_COLUMNS = new String[] {NAME, MODIFIED, NOTEBOOK_ID, DATA, THUMBNAIL, SIZE, CLOUD};

}
