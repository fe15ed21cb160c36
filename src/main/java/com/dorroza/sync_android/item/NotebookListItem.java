package com.dorroza.sync_android.item;

import android.database.Cursor;

/**
 * One row of the notebook list: the notebook's name and its number of pages.
 */
public class NotebookListItem {
    private String mName;
    private int mPageCount;

    /**
     * Reads the current row, which must project "name" and "file_count".
     */
    public static NotebookListItem fromCursor(Cursor cursor) {
        NotebookListItem item = new NotebookListItem();
        item.mName = cursor.getString(cursor.getColumnIndex("name"));
        item.mPageCount = cursor.getInt(cursor.getColumnIndex("file_count"));
        return item;
    }

    public String getName() {
        return mName;
    }

    public int getPageCount() {
        return mPageCount;
    }
}
