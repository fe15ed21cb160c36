package com.dorroza.sync_android.item;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One cell of the pages grid: the page's thumbnail.
 */
public class PageGridItem {
    private Bitmap mBitmap;

    /**
     * Decodes the "thumbnail" blob of the current row, the PNG stored when the page was saved.
     */
    public static PageGridItem fromCursor(Cursor cursor) {
        byte[] thumbnail = cursor.getBlob(cursor.getColumnIndex("thumbnail"));

        PageGridItem item = new PageGridItem();
        item.mBitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        return item;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
