/*
 * Adds per-position lookups of MediaStore file columns (_ID, DATA, DATE_MODIFIED, DISPLAY_NAME) to
 * the cursor pager; each moves the shared cursor to the row before reading. getItemPosition lets
 * the ViewPager keep, move or drop an existing FullPageFragment after a refresh by searching the
 * cursor for that fragment's page id.
 */
package com.dorroza.sync_android.adapter;

import android.app.FragmentManager;
import android.database.Cursor;
import android.provider.MediaStore.Files;

import com.dorroza.sync_android.ui.FullPageFragment;

/**
 * View pager adapter for pages
 */
public class PagesPagerAdapter extends CursorPagerAdapter<FullPageFragment> {
    public PagesPagerAdapter(FragmentManager fm, Class<FullPageFragment> fragmentClass, String[] projection, Cursor cursor) {
        super(fm, fragmentClass, projection, cursor);
    }

    /**
     * Returns -1 without a cursor, the same value getPositionForId maps to POSITION_NONE.
     */
    public long getIdForPosition(int position) {
        if (mCursor == null) {
            return -1;
        }

        mCursor.moveToPosition(position);
        int columnIndex = mCursor.getColumnIndex(Files.FileColumns._ID);
        return mCursor.getLong(columnIndex);
    }

    /**
     * Called for every live fragment on each refresh, and each call scans the cursor from the
     * start.
     */
    @Override
    public int getItemPosition(Object object) {
        // This is somewhat expensive to calculate right now
        return getPositionForId(((FullPageFragment) object).getPageId());
    }

    public String getPageFilePath(int position) {
        mCursor.moveToPosition(position);
        return mCursor.getString(mCursor.getColumnIndex(Files.FileColumns.DATA));
    }

    /**
     * Returns the row's DATE_MODIFIED value, or -1 when there is no cursor.
     */
    public long getPageModified(int pagePosition) {
        if (mCursor == null) {
            return -1;
        }

        mCursor.moveToPosition(pagePosition);
        int columnIndex = mCursor.getColumnIndex(Files.FileColumns.DATE_MODIFIED);
        return mCursor.getLong(columnIndex);
    }

    @Override
    public String getPageTitle(int position) {
        if (mCursor == null) {
            return null;
        }

        mCursor.moveToPosition(position);
        int columnIndex = mCursor.getColumnIndex(Files.FileColumns.DISPLAY_NAME);
        return mCursor.getString(columnIndex);
    }

    /**
     * Gets the current position of the page in the ViewPager
     * @param pageId Page Id
     * @return Position
     */
    public int getPositionForId(long pageId) {
        if (pageId == -1) {
            return POSITION_NONE;
        }

        // With no cursor the ViewPager keeps its fragments.
        if (mCursor == null) {
            return POSITION_UNCHANGED;
        }

        // Linear search from the first row; it leaves the cursor on the match or after the last
        // row. Example: ids 5, 8, 12 and pageId 8 returns 1, while pageId 9 returns POSITION_NONE
        // so the pager removes that fragment.
        mCursor.moveToFirst();
        while (!mCursor.isAfterLast()) {
            long cursorTableColumnPageId = mCursor.getLong(mCursor.getColumnIndex(Files.FileColumns._ID));

            if (pageId == cursorTableColumnPageId) {
                return mCursor.getPosition();
            }

            mCursor.moveToNext();
        }

        return POSITION_NONE;
    }
}
