/*
 * Shows a dialog that lists three cloud services as icon rows and reports the chosen one to a
 * listener. getData builds one map per row holding a drawable id and a CloudIntegration value, and
 * onCreateDialog wraps that list in a SimpleAdapter that the AlertDialog shows. A tap comes back
 * through onClick with the row position, which reads the integration back out of the same adapter
 * row and passes it on. The listener is set from outside through
 * setOnCloudIntegrationDialogFragmentListener and is not kept in the arguments.
 */
package com.dorroza.sync_android.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.SimpleAdapter;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.integration.CloudIntegration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudIntegrationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private SimpleAdapter mAdapter;
    private CloudIntegrationDialogFragmentListener mListener;

    /**
     * Row order here is the order shown and the position onClick receives, so position 0 is
     * Dropbox, 1 Evernote and 2 OneNote.
     */
    private List<? extends Map<String, ?>> getData() {
        List<Map<String, ?>> items = new ArrayList<>();

        {
            Map<String, Object> item = new HashMap<>();
            // Only this key is bound to a view; the "integration" entry below rides along unseen
            // so onClick can recover it by position.
            item.put("image_id", R.drawable.ic_dropbox_integration);
            item.put("integration", CloudIntegration.DROPBOX);
            items.add(item);
        }
        {
            Map<String, Object> item = new HashMap<>();
            item.put("image_id", R.drawable.ic_evernote_integration);
            item.put("integration", CloudIntegration.EVERNOTE);
            items.add(item);
        }
        {
            Map<String, Object> item = new HashMap<>();
            item.put("image_id", R.drawable.ic_onenote_integration);
            item.put("integration", CloudIntegration.ONENOTE);
            items.add(item);
        }

        return items;
    }

    public static CloudIntegrationDialogFragment newInstance() {
        return new CloudIntegrationDialogFragment();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // mAdapter is only assigned in onCreateDialog, so this relies on the dialog having been
        // built; e.g. which 2 returns the OneNote map.
        Map<String, Object> item = (Map<String, Object>) mAdapter.getItem(which);
        // With no listener set, a tap still closes the list dialog but the choice is dropped.
        if (mListener != null) {
            mListener.onIntegrationSelected(this, (CloudIntegration) item.get("integration"));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // from and to pair up by index: the "image_id" value is loaded into R.id.imageView of each
        // list_item_cloud_integration row.
        String[] from = new String[]{"image_id"};
        int[] to = new int[]{R.id.imageView};

        mAdapter = new SimpleAdapter(getActivity(), getData(), R.layout.list_item_cloud_integration, from, to);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.cloud_integration_dialog_title));
        // Passing this as the click listener routes every row tap to onClick above.
        builder.setAdapter(mAdapter, this);

        return builder.create();
    }

    public void setOnCloudIntegrationDialogFragmentListener(CloudIntegrationDialogFragmentListener listener) {
        mListener = listener;
    }

    public interface CloudIntegrationDialogFragmentListener {
        void onIntegrationSelected(DialogFragment dialog, CloudIntegration cloudIntegration);
    }
}
