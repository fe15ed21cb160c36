/*
 * Backs a list of OBEX FTP folder listing entries. getView inflates the row layout only when no
 * recycled view is offered, caches its three child views in a holder kept as the view's tag, then
 * fills in the name and either a relative modification time or an icon. setFolderListingItems
 * replaces the list reference and refreshes the list; getCount treats a null list as empty, but
 * getItem, getItemId and getView index into it directly.
 */
package com.dorroza.sync_android.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorroza.sync.obex.OBEXFtpFolderListingItem;
import com.dorroza.sync_android.R;

import java.util.ArrayList;
import java.util.List;

public class FileBrowserAdapter extends BaseAdapter {
    private final Context context;
    private List<OBEXFtpFolderListingItem> mFolderListingItems;

    public FileBrowserAdapter(Context context, ArrayList<OBEXFtpFolderListingItem> folderListingItems) {
        mFolderListingItems = folderListingItems;
        this.context = context;
    }

    @Override
    public int getCount() {
        if (mFolderListingItems == null) {
            return 0;
        }
        return mFolderListingItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mFolderListingItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the entry's time in milliseconds, so two entries with the same timestamp share
        // an id.
        return mFolderListingItems.get(position).getTime().getTime();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileBrowserViewHolder viewHolder;
        if (convertView == null) {
            // Create a new one
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_browse_device, null);
            viewHolder = new FileBrowserViewHolder();

            viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.txt_name);
            viewHolder.dateTextView = (TextView) convertView.findViewById(R.id.txt_date);
            viewHolder.iconImageView = (ImageView) convertView.findViewById(R.id.img_icon);

            convertView.setTag(viewHolder);
        } else {
            // Get existing one
            viewHolder = (FileBrowserViewHolder) convertView.getTag();
        }

        // If the entry is null the row is returned untouched, so a recycled view keeps the
        // previous entry's text and visibility.
        OBEXFtpFolderListingItem folderListingItem = mFolderListingItems.get(position);

        if (folderListingItem != null) {
            viewHolder.nameTextView.setText(folderListingItem.getName());

            // A size above zero shows the date and hides the icon; size zero or below does the
            // reverse. Both branches set both visibilities because a recycled row may come from
            // the other case.
            if (folderListingItem.getSize() > 0) {
                viewHolder.iconImageView.setVisibility(View.GONE);

                viewHolder.dateTextView.setVisibility(View.VISIBLE);
                // The span is measured against the clock at bind time with one-second granularity,
                // so the text only changes when the row is bound again.
                viewHolder.dateTextView.setText(
                        DateUtils.getRelativeTimeSpanString(
                                folderListingItem.getTime().getTime(),
                                System.currentTimeMillis(),
                                DateUtils.SECOND_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE)
                );
            } else {
                viewHolder.dateTextView.setVisibility(View.GONE);
                viewHolder.iconImageView.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    public void setFolderListingItems(List<OBEXFtpFolderListingItem> folderListingItems) {
        mFolderListingItems = folderListingItems;
        notifyDataSetChanged();
    }

    private static class FileBrowserViewHolder {
        TextView nameTextView;
        TextView dateTextView;
        ImageView iconImageView;
    }
}
