/*
 * Shows the notebooks from the content provider in a RecyclerView and turns taps and long presses
 * into either opening a notebook or a multi-select contextual action mode. A CursorLoader queries
 * the provider and feeds the adapter. Each load swaps in the new cursor and switches between the
 * list and an empty view that offers sample notebooks. The isSelectingItems flag, mActionMode and
 * the adapter's selection set are shared state: a long press starts the mode, taps toggle
 * selection, and ending the mode clears both. Deletion goes through a confirm dialog, sharing goes
 * through a background PDF task that ends in a share chooser, and new notebooks come from a
 * text-input dialog that inserts into the provider.
 */
package com.dorroza.sync_android.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.adapter.NotebooksCursorAdapter;
import com.dorroza.sync_android.misc.ByteStreams;
import com.dorroza.sync_android.provider.SyncContentProvider;
import com.dorroza.sync_android.task.BaseTask;
import com.dorroza.sync_android.task.NotebookPDFTask;
import com.dorroza.sync_android.task.SavePageTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * The hosting activity must implement OnNotebookSelectedListener, which onAttach checks. The
 * fragment registers itself as listener on the adapter, both dialogs and the PDF task, so all of
 * their results come back here.
 */
public class NotebooksFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        BaseTask.OnTaskCompleteListener,
        ConfirmDialogFragment.ConfirmDialogFragmentListener,
        EditTextDialogFragment.EditTextDialogFragmentListener {

    /**
     * True while the contextual action mode is active. It decides whether a tap toggles a
     * selection or opens a notebook.
     */
    private boolean isSelectingItems = false;

    private View mEmptyView;
    private RecyclerView mRecyclerView;
    private NotebooksCursorAdapter mAdapter;
    /**
     * Set when a long press starts the mode. The delete, share and tap paths call finish on it, so
     * they rely on it being non-null while items are being selected.
     */
    private ActionMode mActionMode;
    private OnNotebookSelectedListener mListener;
    /**
     * Non-null only between showProgressDialog and hideProgressDialog.
     */
    private ProgressDialog mProgressDialog;

    /**
     * When an item is selected this will handle showing the menu bar options.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.menu_action_notebooks, menu);
            // The long press that starts the mode selects exactly one item, so the count title
            // starts at 1.
            mode.setTitle(String.valueOf(1));

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // This runs after each invalidate from onItemClick. With two items selected the share
            // action is removed, because sharing exports a single notebook. Other counts return
            // false and keep the current menu; since a tap changes the selection by one item,
            // three or more is only reached by passing through two.
            if (mAdapter.getSelectedItemCount() == 2) {
                menu.removeItem(R.id.menu_item_share_notebook);
                return true;
            }

            else if (mAdapter.getSelectedItemCount() == 1) {
                // The menu is cleared before reinflating so that returning to one item restores
                // share without duplicating delete.
                menu.clear();
                getActivity().getMenuInflater().inflate(R.menu.menu_action_notebooks, menu);
                return true;
            }

            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_item_delete_notebook:
                    showDeleteDialog();
                    return true;
                case R.id.menu_item_share_notebook:
                    shareNotebook();
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Every way out of the mode (back, delete or share) resets the selection, so the next
            // tap opens a notebook again.
            mAdapter.clearSelections();
            isSelectingItems = false;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails if the activity does not implement the listener, and the exception is
        // rethrown with a message.
        try {
            mListener = (OnNotebookSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLabelSelectedListener");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Home is matched but does nothing.
            case android.R.id.home:
                break;
            case R.id.sample_notebook_button:
                createSampleNotebook();
                break;
        }
    }

    @Override
    public void onConfirmDialogPositiveClick(DialogFragment dialog) {
        // Keys of the SparseBooleanArray are adapter positions. Each key is mapped to a row id and
        // deleted through the URI NOTEBOOKS_URI/id.
        SparseBooleanArray selectedItems = mAdapter.getSelectedItems();
        for (int i=0; i<selectedItems.size(); i++) {
            int selectedItemPosition = selectedItems.keyAt(i);
            long id = mAdapter.getItemId(selectedItemPosition);
            Uri notebookUri = Uri.parse(SyncContentProvider.NOTEBOOKS_URI + "/" + id);
            getActivity().getContentResolver().delete(notebookUri, null, null);
        }

        // Finishing the mode clears the selection through onDestroyActionMode.
        mActionMode.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] {
                "_id",
                "name",
                "file_count"
        };

        Uri allNotebooksUri = SyncContentProvider.NOTEBOOKS_URI;
        // The sort puts the default notebook first and then orders by name ignoring case, so
        // "apple" comes before "Banana".
        return new CursorLoader(getActivity(),
                allNotebooksUri,
                projection,
                null,
                null,
                "default_notebook DESC, name COLLATE NOCASE ASC");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_notebooks, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notebooks, container, false);

        // Setup adapter in recycler view
        mAdapter = new NotebooksCursorAdapter(getActivity(), null);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        // Setup recycler view
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // Give recycler view adapter
        mRecyclerView.setAdapter(mAdapter);

        // Setup empty view
        mEmptyView = v.findViewById(R.id.empty_view);
        Button sampleNotebookButton = (Button) v.findViewById(R.id.sample_notebook_button);
        sampleNotebookButton.setOnClickListener(this);

        // Setup loader to get notebook data
        getLoaderManager().initLoader(0, null, this);

        return v;
    }

    @Override
    public void onEditTextDialogPositiveClick(DialogFragment dialog, String input) {

        ContentValues contentValues = new ContentValues();
        // Only the name is supplied; any other columns are left to the provider.
        contentValues.put("name", input);

        try {
            getActivity().getContentResolver().insert(SyncContentProvider.NOTEBOOKS_URI, contentValues);
        }
        catch (IllegalArgumentException e) {
            // The provider signals a duplicate name by throwing IllegalArgumentException with
            // exactly this message. Any other message gets the generic error.
            if (e.getMessage().equals("Name must be unique")) {
                Toast.makeText(getActivity(), getString(R.string.notebook_already_exists_message), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isSelectingItems) {
            // Deselecting the last item ends the mode. Otherwise the title shows the new count,
            // and invalidate reruns onPrepareActionMode.
            mAdapter.toggleSelection(position);

            // Get total amount of items selected
            if (mAdapter.getSelectedItemCount() == 0) {
                mActionMode.finish();
            }
            else {
                mActionMode.setTitle(mAdapter.getSelectedItemCount() + "");
                mActionMode.invalidate();
            }
        }
        else {
            // Notify callback
            Uri notebookUri = Uri.parse(SyncContentProvider.NOTEBOOKS_URI + "/" + id);
            mListener.onNotebookSelected(notebookUri);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Consume event
        if (!isSelectingItems) {
            isSelectingItems = true;
            // The cast requires the hosting activity to be an AppCompatActivity.
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            mAdapter.toggleSelection(position);
        }

        return true;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);
        updateViews();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader is reset.
        mAdapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_new_notebook:
                showEditTextDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTaskCompleted(BaseTask task, Object result) {
        // The progress dialog is dismissed in both outcomes. A null result means the export
        // failed; otherwise the result is the exported PDF File.
        hideProgressDialog();
        if (result == null) {
            Toast.makeText(getActivity(), getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
        }
        else {
            showShareDialog((File) result);
        }
    }

    public void shareNotebook() {
        SparseBooleanArray selectedItems = mAdapter.getSelectedItems();
        // Only the first selected position is used, which matches the menu offering share only for
        // a single selection.
        int selectedItemPosition = selectedItems.keyAt(0);
        int pageCount = mAdapter.getPageCount(selectedItemPosition);

        // A page count of zero or less shows a message instead of starting the export.
        if (pageCount <= 0) {
            Toast.makeText(getActivity(), getString(R.string.notebook_doesnt_have_pages_message), Toast.LENGTH_SHORT).show();
        }

        else {
            showProgressDialog();
            long notebookId = mAdapter.getItemId(selectedItemPosition);
            NotebookPDFTask notebookPDFTask = new NotebookPDFTask(getActivity().getApplicationContext(), ContentUris.withAppendedId(SyncContentProvider.NOTEBOOKS_URI, notebookId));
            notebookPDFTask.setOnTaskCompleteListener(this);
            notebookPDFTask.execute();
        }

        // The mode ends on both branches right away, while the export keeps running in the
        // background.
        mActionMode.finish();
    }

    public void showShareDialog(File pdf) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The file name without its extension becomes the title, so "Trip.pdf" becomes "Trip".
        intent.putExtra(Intent.EXTRA_TITLE, pdf.getName().replaceAll(".pdf", ""));
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf));
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    private void createSampleNotebook() {
        // Each name is an asset file. Each one is saved as its own page by SavePageTask, titled
        // with the name minus its extension.
        String[] fileNames = {
                "I <3 My Sync.PDF",
                "My First List.PDF",
                "Create Something.PDF"
        };

        for (String fileName : fileNames) {
            AssetManager assetManager = getActivity().getResources().getAssets();
            try {
                // An IOException on one asset is printed, and the loop goes on to the next, so the
                // other samples are still saved.
                InputStream in = assetManager.open(fileName);
                byte[] data = ByteStreams.toByteArray(in);
                in.close();

                Context context = getActivity().getApplicationContext();
                String title = fileName.replaceAll(".PDF", "");
                // The timestamp is taken separately for each file.
                long date = Calendar.getInstance().getTimeInMillis();
                SavePageTask savePageTask = new SavePageTask(context, title, date, data);
                savePageTask.execute();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void hideProgressDialog() {
        // The null check makes repeated calls do nothing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void showDeleteDialog() {

        // Setup bundle for ConfirmDialogFragment
        Bundle args = new Bundle();
        // Passes string resource ids to the dialog under these keys.
        args.putInt("TITLE_ID", R.string.delete_notebook_dialog_title);
        args.putInt("MESSAGE_ID", R.string.delete_notebook_dialog_message);
        args.putInt("POSITIVE_ID", R.string.delete);

        // Show confirm dialog
        ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance();
        confirmDialogFragment.setArguments(args);
        confirmDialogFragment.setOnConfirmDialogFragmentListener(this);
        confirmDialogFragment.show(getFragmentManager(), "DeleteDialogFragment");

    }

    private void showEditTextDialog() {
        Bundle args = new Bundle();
        args.putInt("TITLE_ID", R.string.create_notebook_dialog_title);
        args.putInt("HINT_ID", R.string.create_notebook_dialog_placeholder);
        args.putInt("POSITIVE_BUTTON_ID", R.string.create_notebook_dialog_positive);
        EditTextDialogFragment editTextDialogFragment = EditTextDialogFragment.newInstance();
        editTextDialogFragment.setArguments(args);
        editTextDialogFragment.setOnEditTextDialogFragmentListener(this);
        editTextDialogFragment.show(getFragmentManager(), "EditTextDialogFragment");
    }

    private void showProgressDialog() {
        // A new dialog is made for each export, and the reference is kept so onTaskCompleted can
        // dismiss it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.exporting));
        mProgressDialog.show();
    }

    public void updateViews() {
        // The empty view with the sample button shows only when there are no rows.
        if (mAdapter.getItemCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }

        else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the hosting activity, which receives the URI of the tapped notebook.
     */
    public static interface OnNotebookSelectedListener {
        public void onNotebookSelected(Uri notebookUri);
    }
}
