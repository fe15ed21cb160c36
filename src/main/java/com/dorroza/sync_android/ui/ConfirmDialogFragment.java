/*
 * Builds a yes-or-cancel dialog whose title, message and confirm label are string resource ids
 * read from the fragment arguments. Callers put the ids under the ARG_ keys, set the listener,
 * then show the fragment. Only the positive button reaches the listener; cancel just closes the
 * dialog.
 */
package com.dorroza.sync_android.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.dorroza.sync_android.R;

public class ConfirmDialogFragment extends DialogFragment {
    /**
     * These are the keys for the Bundle given to setArguments; each maps to an int string resource
     * id.
     */
    public final static String ARG_TITLE_ID = "TITLE_ID";
    public final static String ARG_MESSAGE_ID = "MESSAGE_ID";
    public final static String ARG_POSITIVE_ID = "POSITIVE_ID";
    private ConfirmDialogFragmentListener mListener;
    /**
     * The three ids stay 0 when no arguments Bundle was set, and a key missing from the Bundle
     * also reads as 0.
     */
    private int mTitleId;
    private int mMessageId;
    private int mPositiveId;

    public static ConfirmDialogFragment newInstance() {
        return new ConfirmDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            mTitleId = getArguments().getInt(ARG_TITLE_ID);
            mMessageId = getArguments().getInt(ARG_MESSAGE_ID);
            mPositiveId = getArguments().getInt(ARG_POSITIVE_ID);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitleId)
                .setMessage(mMessageId)
                .setPositiveButton(mPositiveId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The listener lives only in a field set by
                        // setOnConfirmDialogFragmentListener, not in the arguments, so a dialog
                        // rebuilt by the system has none. Then the click only closes the dialog.
                        if (mListener != null) {
                            mListener.onConfirmDialogPositiveClick(ConfirmDialogFragment.this);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Left empty because AlertDialog already dismisses the dialog on a button
                    // click.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

    public void setOnConfirmDialogFragmentListener(ConfirmDialogFragmentListener listener) {
        mListener = listener;
    }

    public interface ConfirmDialogFragmentListener {
        void onConfirmDialogPositiveClick(DialogFragment dialog);
    }
}
