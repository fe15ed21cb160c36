/*
 * Shows an alert dialog listing every notebook from the content provider except the one named in
 * the fragment arguments, sorted by name without regard to case, and reports the tapped row to a
 * listener as a notebook content URI. Callers fill the arguments and register the listener with
 * setOnNotebookSelectDialogListener before showing it; the arguments are only read when the dialog
 * is built.
 */
package com.dorroza.sync_android.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.dorroza.sync_android.provider.SyncContentProvider;
import com.dorroza.sync_android.provider.notebook.NotebookColumns;

public class SelectNotebookDialogFragment extends DialogFragment {

    /**
     * Argument key for the Uri of the notebook to hide from the list; its last path segment must
     * parse as the row id.
     */
    public static final String ARG_CURRENT_NOTEBOOK_URI = "CURRENT_NOTEBOOK_URI";
    /**
     * Argument key for the dialog title; if absent the title is set to null.
     */
    public static final String ARG_TITLE = "TITLE";
    private Uri mCurrentNotebookUri;
    private String mTitle;
    private SelectNotebookDialogFragmentListener mListener;

    public interface SelectNotebookDialogFragmentListener {
        void onNotebookSelectDialogSelected(DialogFragment dialog, Uri notebookUri);
    }

    public static SelectNotebookDialogFragment newInstance() {
        return new SelectNotebookDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            mCurrentNotebookUri = getArguments().getParcelable(ARG_CURRENT_NOTEBOOK_URI);
            mTitle = getArguments().getString(ARG_TITLE);
        }

        final String[] projection = new String[]{"_id", "name"};
        String selection = null;
        String[] selectionArgs = null;
        // Leave the current notebook out of the list
        if (mCurrentNotebookUri != null) {
            // parseId reads the trailing numeric segment, so a URI ending in "/7" yields the
            // argument "7" and the query returns every row except _id 7.
            selectionArgs = new String[]{String.valueOf(ContentUris.parseId(mCurrentNotebookUri))};
            selection = "_id != ?";
        }
        // The query may return null, which the click handler guards against; the sort clause
        // orders names case-insensitively.
        final Cursor cursor = getActivity().getContentResolver().query(SyncContentProvider.NOTEBOOKS_URI, projection, selection, selectionArgs, "name COLLATE NOCASE ASC");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle);
        // The dialog shows the "name" column of each cursor row, and "which" is the clicked row's
        // cursor position, so moving to it reads that same notebook's _id.
        builder.setCursor(cursor, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cursor == null) {
                    return;
                }

                // Find out information about the target
                cursor.moveToPosition(which);
                long targetNotebookId = cursor.getLong(cursor.getColumnIndex("_id"));
                // The result is built on NotebookColumns.CONTENT_URI rather than the NOTEBOOKS_URI
                // used for the query, so the listener receives an id-suffixed notebook item URI.
                Uri targetNotebookUri = ContentUris.withAppendedId(NotebookColumns.CONTENT_URI, targetNotebookId);

                // Alert the listener, unless the dialog was rebuilt by the system without one
                if (mListener != null) {
                    mListener.onNotebookSelectDialogSelected(SelectNotebookDialogFragment.this, targetNotebookUri);
                }
            }
        }, "name");

        // Create the dialog box
        return builder.create();
    }

    public void setOnNotebookSelectDialogListener(SelectNotebookDialogFragmentListener listener) {
        this.mListener = listener;
    }
}
