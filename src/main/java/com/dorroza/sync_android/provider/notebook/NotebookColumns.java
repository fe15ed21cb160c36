/*
 * Names the notebooks table, its columns and its content URI, and groups the columns into sets for
 * queries, inserts and updates.
 */
package com.dorroza.sync_android.provider.notebook;

import android.net.Uri;
import android.provider.BaseColumns;

import com.dorroza.sync_android.provider.SyncContentProvider;

public class NotebookColumns implements BaseColumns {

    private NotebookColumns() {
    }

    // DB Table properties
    public static final String TABLE_NAME = "notebooks";

    /**
     * Holds the same value as the inherited BaseColumns._ID and is declared here again.
     */
    public static final String _ID = "_id";

    public static final String CREATED = "date_added";

    public static final String MODIFIED = "date_modified";

    public static final String NAME = "name";

    public static final String PAGE_COUNT = "file_count";

    public static final String DEFAULT = "default_notebook";

    /* Query Properties */
    public static final String FULL_ID = TABLE_NAME + "." + _ID;

    /**
     * Table-qualified form, for example notebooks.name, for queries that span several tables.
     */
    public static final String FULL_NAME = TABLE_NAME + "." + NAME;

    public static final Uri CONTENT_URI = Uri.parse(SyncContentProvider.CONTENT_URI_BASE + "/" + TABLE_NAME);

    /**
     * Lists _COUNT, inherited from BaseColumns, next to the stored columns.
     */
    public static final String[] ALL_COLUMNS = new String[] {_ID, _COUNT, NAME, PAGE_COUNT, CREATED, MODIFIED, DEFAULT};

    public static final String[] UPDATEABLE_COLUMNS = new String[] {NAME, MODIFIED};

    /**
     * CREATED and DEFAULT appear here but not in UPDATEABLE_COLUMNS, while MODIFIED appears only
     * in the update set.
     */
    public static final String[] INSERTABLE_COLUMNS = new String[] {NAME, CREATED, DEFAULT};
}
