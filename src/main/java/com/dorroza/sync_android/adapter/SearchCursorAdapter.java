/*
 * Binds cursor rows to a list of search results, showing each row's display name as a title and
 * its modification time as a relative-date subtitle. Each ViewHolder registers itself as the click
 * and long-click listener on its row view and forwards the event to the adapter. The adapter then
 * passes the row view, position and item id, with a null parent, to whichever AdapterView listener
 * was set. A sparse boolean array of selected positions decides whether each bound row is drawn as
 * activated.
 */
package com.dorroza.sync_android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dorroza.sync_android.R;

public class SearchCursorAdapter extends CursorRecyclerViewAdapter<SearchCursorAdapter.ViewHolder> {
    /**
     * Maps adapter positions to selection flags; positions absent from it count as unselected when
     * a row is bound, and its size is the selected count.
     */
    private SparseBooleanArray mSelectedItems = new SparseBooleanArray();

    private AdapterView.OnItemClickListener mOnItemClickListener;
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;

    public SearchCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    private void onItemHolderClick(ViewHolder itemHolder) {
        if (mOnItemClickListener != null) {
            // The position is read from the holder when the click happens, not captured at bind
            // time, and the id is looked up through getItemId for that same position.
            mOnItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getPosition(), getItemId(itemHolder.getPosition()));
        }
    }

    private void onItemHolderLongClick(ViewHolder itemHolder) {
        if (mOnItemLongClickListener != null) {
            mOnItemLongClickListener.onItemLongClick(null, itemHolder.itemView, itemHolder.getPosition(), getItemId(itemHolder.getPosition()));
        }
    }

    public int getSelectedItemCount() {
        return mSelectedItems.size();
    }

    /**
     * Returns the field itself rather than a copy, so changes a caller makes to it show up the
     * next time rows are bound.
     */
    public SparseBooleanArray getSelectedItems() {
        return mSelectedItems;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        String itemTitle = cursor.getString(cursor.getColumnIndex("_display_name"));
        long itemDateModified = cursor.getLong(cursor.getColumnIndex("date_modified"));
        // Formats the millisecond timestamp relative to now with minute resolution, and switches
        // to an absolute date once it is more than a week old.
        String itemSubTitle = DateUtils.getRelativeDateTimeString(mContext, itemDateModified, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();

        viewHolder.mTitleTextView.setText(itemTitle);
        viewHolder.mSubTitleTextView.setText(itemSubTitle);
        // Rows whose position is flagged in the selection array are drawn activated; the false
        // default covers positions that were never added.
        viewHolder.itemView.setActivated(mSelectedItems.get(viewHolder.getPosition(), false));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself; the parent is still
        // passed so the row layout's layout params are applied.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search, parent, false);
        return new ViewHolder(itemView, this);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.mOnItemLongClickListener = onItemLongClickListener;
    }

    /**
     * Keeps a reference to its adapter so clicks on its row can be routed to the adapter's
     * listeners.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        public TextView mTitleTextView;
        public TextView mSubTitleTextView;
        private SearchCursorAdapter mAdapter;

        public ViewHolder(View itemView, SearchCursorAdapter adapter) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            mTitleTextView = (TextView) itemView.findViewById(R.id.item_title);
            mSubTitleTextView = (TextView) itemView.findViewById(R.id.item_sub_title);
            this.mAdapter = adapter;
        }

        @Override
        public void onClick(View v) {
            mAdapter.onItemHolderClick(this);
        }

        @Override
        public boolean onLongClick(View v) {
            mAdapter.onItemHolderLongClick(this);
            // Returning true consumes the long press, so a plain click is not also delivered for
            // the same gesture.
            return true;
        }
    }
}
