/*
 * Binds notebook rows from a cursor into a RecyclerView and keeps a multi-selection keyed by
 * adapter position. Each ViewHolder registers itself as click and long-click listener on its row
 * and forwards to the adapter, which calls the AdapterView-style listeners with a null parent and
 * the row's id. toggleSelection flips one position and rebinds that row, and onBindViewHolder
 * turns the stored flag into the row's activated state. Selections are positions, not ids, so they
 * do not follow rows when the cursor changes; clearSelections empties them and rebinds everything.
 */
package com.dorroza.sync_android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.item.NotebookListItem;

public class NotebooksCursorAdapter extends CursorRecyclerViewAdapter<NotebooksCursorAdapter.ViewHolder> {
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
    /**
     * Only selected positions are stored: deselecting deletes the key instead of storing false, so
     * size() is the number of selected rows.
     */
    private SparseBooleanArray mSelectedItems = new SparseBooleanArray();

    public NotebooksCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public NotebooksCursorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_notebook, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        NotebookListItem notebookListItem = NotebookListItem.fromCursor(cursor);

        viewHolder.mNameTextView.setText(notebookListItem.getName());

        // Exactly 1 uses the fixed singular string; any other count, 0 included, is put into the
        // plural format string, so 3 fills that pattern with 3.
        if (notebookListItem.getPageCount() == 1) {
            viewHolder.mPageCountTextView.setText(mContext.getString(R.string.page_count_single));
        } else {
            String count = String.format(mContext.getString(R.string.page_count_multiple), notebookListItem.getPageCount());
            viewHolder.mPageCountTextView.setText(count);
        }

        // Recycled holders are rebound here, so the activated flag must be set on every bind, to
        // false as well, or a reused row would keep another row's selection.
        viewHolder.itemView.setActivated(mSelectedItems.get(viewHolder.getPosition(), false));
    }

    private void onItemHolderClick(ViewHolder viewHolder) {
        if (mOnItemClickListener != null) {
            // There is no AdapterView in a RecyclerView, so the parent argument is null; listeners
            // must rely on the view, position and id.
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

    /**
     * Moves the adapter's shared cursor to the row, leaving it there for any other reader, and
     * reads the "name" column.
     */
    public String getNotebookName(int position) {
        Cursor cursor = getCursor();
        if (getCursor() == null) {
            return null;
        }

        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndex("name"));
    }

    public int getPageCount(int position) {
        Cursor cursor = getCursor();
        if (getCursor() == null) {
            return 0;
        }

        cursor.moveToPosition(position);
        // The page count comes from the "file_count" column of the same row.
        return cursor.getInt(cursor.getColumnIndex("file_count"));
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    /**
     * Returns the live array, so a caller that changes it changes the selection without any row
     * being redrawn.
     */
    public SparseBooleanArray getSelectedItems() {
        return mSelectedItems;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public void toggleSelection(int position) {
        // Example: position 2 unselected is put as true; toggling 2 again deletes the key, so
        // getSelectedItemCount goes 0, 1, 0.
        if (mSelectedItems.get(position, false)) {
            mSelectedItems.delete(position);
        } else {
            mSelectedItems.put(position, true);
        }

        // Only this row is rebound, which reapplies its activated state.
        notifyItemChanged(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        public TextView mNameTextView;
        public TextView mPageCountTextView;
        private NotebooksCursorAdapter mAdapter;

        public ViewHolder(View view, NotebooksCursorAdapter adapter) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            mNameTextView = (TextView) view.findViewById(R.id.notebook_name);
            mPageCountTextView = (TextView) view.findViewById(R.id.page_count);
            mAdapter = adapter;
        }

        @Override
        public void onClick(View v) {
            mAdapter.onItemHolderClick(this);
        }

        @Override
        public boolean onLongClick(View v) {
            mAdapter.onItemHolderLongClick(this);
            // Returning true consumes the long press so that no click is also delivered.
            return true;
        }
    }
}
