/*
 * Supplies one fragment per cursor row to a ViewPager. getItem moves the cursor to the requested
 * row, creates the fragment class reflectively, and copies every projected column into the
 * fragment's argument bundle under the column's own name, plus the row index under "POSITION". The
 * cursor is the only shared data state: getCount reads its row count, swapCursor replaces it and
 * asks the pager to refresh, and subclasses read mCursor directly.
 */
package com.dorroza.sync_android.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;

public class CursorPagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter {
    private final Class<F> mFragmentClass;
    private final String[] mProjection;
    protected Cursor mCursor;

    public CursorPagerAdapter(FragmentManager fm, Class<F> fragmentClass, String[] projection, Cursor cursor) {
        super(fm);

        mFragmentClass = fragmentClass;
        mProjection = projection;
        mCursor = cursor;
    }

    @Override
    public int getCount() {
        if (mCursor == null) {
            return 0;
        }
        return mCursor.getCount();
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public F getItem(int position) {
        if (mCursor == null) {
            return null;
        }

        // A position at or past the row count gets a fragment with no arguments instead of an
        // exception; reflective failures on that path are only printed and yield null.
        if (mCursor.getCount() > position) {
            mCursor.moveToPosition(position);

            F fragment;
            try {
                fragment = mFragmentClass.newInstance();
            } catch (Exception e) {
                // newInstance needs an accessible no-argument constructor; any failure on this
                // path is rethrown unchecked.
                throw new RuntimeException(e);
            }

            Bundle args = new Bundle();

            int columnIndex;
            for (String column : mProjection) {
                columnIndex = mCursor.getColumnIndex(column);
                // The type is read per row, so a column that holds 3 in one row is stored with
                // putInt, but one that is null in another row is stored as a null string.
                switch (mCursor.getType(columnIndex)) {
                    case Cursor.FIELD_TYPE_NULL:
                        args.putString(column, null);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        args.putInt(column, mCursor.getInt(columnIndex));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        args.putFloat(column, mCursor.getFloat(columnIndex));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        args.putString(column, mCursor.getString(columnIndex));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        args.putByteArray(column, mCursor.getBlob(columnIndex));
                        break;
                }
            }

            // Written after the columns, so a projected column named "POSITION" is overwritten by
            // the row index.
            args.putInt("POSITION", position);

            fragment.setArguments(args);
            return fragment;
        } else {
            try {
                return mFragmentClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public void swapCursor(Cursor data) {
        // Passing the current cursor again skips the refresh; the replaced cursor is not closed
        // here, so its owner must close it.
        if (mCursor == data) {
            return;
        }

        mCursor = data;

        // notify the observers about the new cursor
        notifyDataSetChanged();
    }
}
