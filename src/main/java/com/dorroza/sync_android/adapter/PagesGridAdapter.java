/*
 * Shows page thumbnails from a cursor in a RecyclerView grid and keeps a multi-selection by
 * adapter position. Each ViewHolder listens for clicks and long clicks on its cell and hands them
 * to the adapter, which calls the AdapterView-style listeners with a null parent, the position and
 * the row id. toggleSelection updates the position set and rebinds that cell; onBindViewHolder
 * reads the set to mark the cell's selector overlay. Positions are not remapped when the cursor
 * changes, so clearSelections is the way to reset them.
 */
package com.dorroza.sync_android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Files.FileColumns;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.item.PageGridItem;

public class PagesGridAdapter extends CursorRecyclerViewAdapter<PagesGridAdapter.ViewHolder> {
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
    /**
     * Holds only true entries, because deselection deletes the key; its size is the selected
     * count.
     */
    private SparseBooleanArray mSelectedItems = new SparseBooleanArray();

    public PagesGridAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_page, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        PageGridItem pageGridItem = PageGridItem.fromCursor(cursor);

        // The bitmap comes from PageGridItem built from the current cursor row.
        viewHolder.mImageView.setImageBitmap(pageGridItem.getBitmap());
        // The selection is shown on a separate overlay view rather than on the image, and is set
        // on every bind so recycled cells drop an old selection.
        viewHolder.mSelectorView.setActivated(mSelectedItems.get(viewHolder.getPosition(), false));
    }

    private void onItemHolderClick(ViewHolder viewHolder) {
        if (mOnItemClickListener != null) {
            // A null parent is passed because no AdapterView exists here.
            mOnItemClickListener.onItemClick(null, viewHolder.itemView, viewHolder.getPosition(), getItemId(viewHolder.getPosition()));
        }
    }

    private void onItemHolderLongClick(ViewHolder viewHolder) {
        if (mOnItemLongClickListener != null) {
            mOnItemLongClickListener.onItemLongClick(null, viewHolder.itemView, viewHolder.getPosition(), getItemId(viewHolder.getPosition()));
        }
    }

    public void clearSelections() {
        mSelectedItems.clear();
        notifyDataSetChanged();
    }

    public String getPageName(int position) {
        Cursor cursor = getCursor();
        // moveToPosition returns false for a position outside the rows, so -1 or the row count
        // gives null instead of a cursor error.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return null;
        }

        // The name is the MediaStore display name column of that row.
        return cursor.getString(cursor.getColumnIndex(FileColumns.DISPLAY_NAME));
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    public SparseBooleanArray getSelectedItems() {
        // Callers get the live array; changing it alters the selection without redrawing any cell.
        return mSelectedItems;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public void toggleSelection(int position) {
        // Example: toggling position 4 twice stores true, then deletes the key, leaving the set as
        // it started.
        if (mSelectedItems.get(position, false)) {
            mSelectedItems.delete(position);
        } else {
            mSelectedItems.put(position, true);
        }

        // Rebinds just this cell so its overlay reflects the new state.
        notifyItemChanged(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        public ImageView mImageView;
        public View mSelectorView;
        private PagesGridAdapter mAdapter;

        public ViewHolder(View view, PagesGridAdapter adapter) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            mImageView = (ImageView) view.findViewById(R.id.image_view);
            mSelectorView = view.findViewById(R.id.selector_view);
            mAdapter = adapter;
        }

        @Override
        public void onClick(View v) {
            mAdapter.onItemHolderClick(this);
        }

        @Override
        public boolean onLongClick(View v) {
            mAdapter.onItemHolderLongClick(this);
            // Consumes the long press so a click is not delivered after it.
            return true;
        }
    }
}
