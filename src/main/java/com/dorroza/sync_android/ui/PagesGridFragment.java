package com.dorroza.sync_android.ui;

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
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.adapter.PagesGridAdapter;
import com.dorroza.sync_android.misc.Constants;
import com.dorroza.sync_android.provider.SyncContentProvider;
import com.dorroza.sync_android.task.BaseTask;
import com.dorroza.sync_android.task.NotebookPDFTask;
import com.dorroza.sync_android.task.PDFRenderImageTask;
import com.dorroza.sync_android.task.PDFRenderVideoTask;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pages of one notebook in a three-column grid filled by a CursorLoader over the pages
 * content URI. A tap opens a page, and a long tap starts a contextual action mode in which taps
 * toggle selection. The selected pages can then be deleted, moved to another notebook or shared.
 * The dialogs and background tasks for those actions report back through the listener interfaces
 * this fragment implements.
 */
public class PagesGridFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, BaseTask.OnTaskCompleteListener, ConfirmDialogFragment.ConfirmDialogFragmentListener, FileTypeDialogFragment.FileTypeDialogFragmentListener, SelectNotebookDialogFragment.SelectNotebookDialogFragmentListener {

    /**
     * Bundle key under which onSaveInstanceState stores the notebook URI and onCreateView reads it
     * back after recreation.
     */
    private static final String NOTEBOOK_URI_KEY = "NOTEBOOK_URI_KEY";

    private RecyclerView mRecyclerView;
    private PagesGridAdapter mAdapter;
    private Uri mNotebookUri;
    private View mEmptyView;
    /**
     * True from the long click that starts the action mode until onDestroyActionMode; it decides
     * whether a tap toggles selection or opens the page.
     */
    private boolean isSelectingItems;
    /**
     * Non-null only while an export dialog is on screen; hideProgressDialog dismisses it and
     * resets it to null, so a second hide does nothing.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Set only in onItemLongClick. Every handler that calls mActionMode.finish() is reached from
     * the action menu, so it runs while this is set.
     */
    private ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.menu_action_pages_grid, menu);
            // The title starts at "1" because onItemLongClick toggles exactly one item right after
            // starting the mode.
            mode.setTitle("1");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed, so the invalidate() in
            // onItemClick leaves the items as they are.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_item_delete:
                    showDeleteDialog();
                    return true;
                case R.id.menu_item_move_to:
                    showMoveToDialog();
                    return true;
                case R.id.menu_item_share:
                    showFileTypeDialog();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs on every exit from the mode, whether through finish() or the back button, so
            // selections and the flag are always reset together.
            mAdapter.clearSelections();
            isSelectingItems = false;
        }
    };

    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void setUpLoader() {
        // An existing loader is destroyed first because initLoader alone would reuse it with the
        // old notebook's selection arguments. Destroying it makes onCreateLoader run again with
        // the current mNotebookUri.
        Loader loader = getLoaderManager().getLoader(0);
        if (loader != null) {
            getLoaderManager().destroyLoader(0);
        }
        getLoaderManager().initLoader(0, null, this);
    }

    private void showDeleteDialog() {
        Bundle args = new Bundle();
        args.putInt("TITLE_ID", R.string.delete_pages_dialog_title);
        args.putInt("MESSAGE_ID", R.string.delete_pages_dialog_message);
        args.putInt("POSITIVE_ID", R.string.delete);
        ConfirmDialogFragment deleteFragment = ConfirmDialogFragment.newInstance();
        deleteFragment.setArguments(args);
        deleteFragment.setOnConfirmDialogFragmentListener(this);
        deleteFragment.show(getFragmentManager(), "DeleteDialogFragment");
    }

    private void showFileTypeDialog() {
        // With two or more pages selected, the type dialog is skipped and the pages go straight
        // into one combined PDF. With a single page the user picks image, video or PDF.
        if (mAdapter.getSelectedItemCount() > 1) {
            shareNotebook();
        } else {
            Bundle args = new Bundle();
            // This branch is reached with at most one page selected, so the dialog is told it is
            // not offering a multi-page share.
            args.putBoolean("MULTIPLE_PAGES", false);
            FileTypeDialogFragment fileTypeDialogFragment = FileTypeDialogFragment.newInstance();
            fileTypeDialogFragment.setArguments(args);
            fileTypeDialogFragment.setOnFileTypeDialogFragmentListener(this);
            fileTypeDialogFragment.show(getFragmentManager(), "FileTypeDialogFragment");
        }
    }

    private void showMoveToDialog() {
        Bundle args = new Bundle();
        args.putParcelable("CURRENT_NOTEBOOK_URI", mNotebookUri);
        args.putString("TITLE", getString(R.string.move_to_notebook_dialog_title));
        SelectNotebookDialogFragment dialogFragment = SelectNotebookDialogFragment.newInstance();
        dialogFragment.setArguments(args);
        dialogFragment.setOnNotebookSelectDialogListener(this);
        dialogFragment.show(getFragmentManager(), "MoveToDialogFragment");
    }

    private void showProgressDialog() {
        // Indeterminate and shown while an export task runs; onTaskCompleted closes it through
        // hideProgressDialog whether or not the task succeeded.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.exporting));
        mProgressDialog.show();
    }

    private void showShareDialogForImage(File imageFile) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_TITLE, imageFile.getName());
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        // Ending the mode here clears the selection through onDestroyActionMode once the chooser
        // is launched.
        mActionMode.finish();
    }


    private void showShareDialogForPDF(String pageName, Uri pageUri) {
        // The export goes to the external cache directory under the page name; for example, page
        // "Sketch" becomes <cache>/Sketch.pdf.
        File pdfFile = new File(getActivity().getExternalCacheDir() + File.separator + pageName + ".pdf");
        // The page's file path comes from the provider's _data column via getPath.
        File file = new File(getPath(pageUri));
        PDDocument doc = new PDDocument();
        PDDocument source = null;
        try {
            source = PDDocument.load(file);
            PDStream stream = new PDStream(source);
            stream.addCompression();
            // Only the first page of the source PDF is copied into the new document.
            PDPage page = source.getPage(0);
            doc.importPage(page);
            source.close();
        } catch (IOException e) {
            // On a load failure both documents are closed without throwing, and the user sees the
            // failure toast instead of a chooser.
            IOUtils.closeQuietly(source);
            IOUtils.closeQuietly(doc);
            Toast.makeText(getActivity(), getString(R.string.exporting_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            doc.save(pdfFile);
            doc.close();
        } catch (IOException e) {
            IOUtils.closeQuietly(doc);
            Toast.makeText(getActivity(), getString(R.string.exporting_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        // The whole PDF branch runs on the calling thread, so unlike image and video it shows no
        // progress dialog.
        showShareDialogForPDFFile(pdfFile);
        // The PDF-file share method does not finish the action mode itself, because
        // onTaskCompleted also calls it after shareNotebook has already ended the mode.
        mActionMode.finish();
    }

    private void showShareDialogForPDFFile(File pdfFile) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_TITLE, pdfFile.getName());
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdfFile));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    private void showShareDialogForVideo(File videoFile) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_TITLE, videoFile.getName());
        shareIntent.setType("video/mp4");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        mActionMode.finish();
    }

    private void startRenderImageTask() {
        PDFRenderImageTask task = new PDFRenderImageTask(getActivity(), Constants.IMAGE_SHARE_WIDTH);
        task.setOnTaskCompleteListener(this);
        // Only the single-selection path reaches here, so the first key of the selection array is
        // the one selected position.
        int position = mAdapter.getSelectedItems().keyAt(0);
        // The task receives the page's row id, not its grid position.
        task.execute(mAdapter.getItemId(position));
    }

    private void startRenderVideoTask() {
        PDFRenderVideoTask task = new PDFRenderVideoTask(getActivity());
        task.setOnTaskCompleteListener(this);
        int position = mAdapter.getSelectedItems().keyAt(0);
        task.execute(mAdapter.getItemId(position));
    }

    /**
     * Reads the _data column of the first row for the given URI and returns null only when the
     * query gives no cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = {"_data"};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndexOrThrow("_data");
        cursor.moveToFirst();
        String s = cursor.getString(column_index);
        cursor.close();
        return s;
    }

    @Override
    public void onConfirmDialogPositiveClick(DialogFragment dialog) {
        // Each selected grid position is mapped to its row id before the update.
        SparseBooleanArray items = mAdapter.getSelectedItems();
        for (int i = 0; i < items.size(); i++) {
            int position = items.keyAt(i);
            long id = mAdapter.getItemId(position);

            ContentValues values = new ContentValues();
            // No row is deleted; these four columns are set to null instead. With notebook_id
            // null, the row no longer matches this grid's "notebook_id = ?" selection.
            values.putNull("_display_name");
            values.putNull("_data");
            values.putNull("notebook_id");
            values.putNull("thumbnail");
            // One update per page, addressed by appending the row id to the pages URI.
            getActivity().getContentResolver().update(Uri.parse(SyncContentProvider.PAGES_URI + "/" + id), values, null, null);
        }
        mActionMode.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSelectingItems = false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{"_id", "thumbnail", "_display_name"};
        String selection = "notebook_id = ?";
        // The notebook id is the last path segment of the notebook URI; for example, a URI ending
        // in /7 selects rows with notebook_id "7". This runs only through setUpLoader, which is
        // reached only when mNotebookUri is set.
        String[] selectionArgs = new String[]{mNotebookUri.getLastPathSegment()};
        // Most recently modified pages come first.
        String sortOrder = "date_modified DESC";
        return new CursorLoader(getActivity(), SyncContentProvider.PAGES_URI, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pages_grid, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        mRecyclerView.setLayoutManager(layoutManager);
        mEmptyView = view.findViewById(R.id.empty_view);

        // The adapter starts with no cursor; onLoadFinished supplies the data.
        mAdapter = new PagesGridAdapter(getActivity(), null);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);

        mRecyclerView.setAdapter(mAdapter);

        // Restores the notebook after recreation; the saved URI is used only if it was stored.
        if (savedInstanceState != null) {
            Uri uri = savedInstanceState.getParcelable(NOTEBOOK_URI_KEY);
            if (uri != null) {
                mNotebookUri = uri;
            }
        }

        // Without a notebook URI no loader starts here; a later setNotebookUri call starts it once
        // the view exists.
        if (mNotebookUri != null) {
            setUpLoader();
        }

        return view;
    }

    @Override
    public void onFileTypeDialogFileTypeSelected(DialogFragment dialogFragment, FileTypeDialogFragment.FileType fileTypeEnum) {
        // Image and video render on tasks, so the progress dialog is shown after each task is
        // started. onTaskCompleted hides it again and opens the share chooser.
        if (fileTypeEnum == FileTypeDialogFragment.FileType.IMAGE) {
            startRenderImageTask();
            showProgressDialog();
        } else if (fileTypeEnum == FileTypeDialogFragment.FileType.VIDEO) {
            startRenderVideoTask();
            showProgressDialog();
        } else if (fileTypeEnum == FileTypeDialogFragment.FileType.PDF) {
            int position = mAdapter.getSelectedItems().keyAt(0);
            long itemId = mAdapter.getItemId(position);
            // Builds the same "pages URI / id" form that the other handlers build with string
            // concatenation.
            Uri pageUri = ContentUris.withAppendedId(SyncContentProvider.PAGES_URI, itemId);
            showShareDialogForPDF(mAdapter.getPageName(position), pageUri);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isSelectingItems) {
            mAdapter.toggleSelection(position);
            // Deselecting the last item ends the action mode instead of leaving an empty
            // selection; otherwise the title shows the count, e.g. "3".
            if (mAdapter.getSelectedItemCount() == 0) {
                mActionMode.finish();
            } else {
                mActionMode.setTitle("" + mAdapter.getSelectedItemCount());
                mActionMode.invalidate();
            }
        } else {
            // Outside selection mode a tap opens the page viewer for that page and notebook.
            // SINGLE_TOP with CLEAR_TOP reuses a viewer already in the task stack rather than
            // stacking a new one.
            Uri pageUri = Uri.parse(SyncContentProvider.PAGES_URI + "/" + id);
            Intent intent = new Intent(getActivity(), PagePagerActivity.class);
            intent.putExtra("EXTRA_PAGE_URI", pageUri);
            intent.putExtra("EXTRA_NOTEBOOK_URI", mNotebookUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long click during selection does nothing but still returns true, so the event is
        // consumed.
        if (!isSelectingItems) {
            isSelectingItems = true;
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            mAdapter.toggleSelection(position);
        }
        return true;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // After the cursor is swapped in, the empty view and the page-count subtitle are refreshed
        // from the new item count.
        mAdapter.swapCursor(data);
        updateViews();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onNotebookSelectDialogSelected(DialogFragment dialog, Uri notebookUri) {
        // A null URI leaves the pages and the action mode untouched, so the selection stays
        // active.
        if (notebookUri != null) {
            SparseBooleanArray items = mAdapter.getSelectedItems();
            for (int i = 0; i < items.size(); i++) {
                int position = items.keyAt(i);
                long id = mAdapter.getItemId(position);

                ContentValues values = new ContentValues();
                // The destination id is taken from the last path segment, the same form
                // onCreateLoader uses for its filter.
                values.put("notebook_id", notebookUri.getLastPathSegment());
                String selection = "_id = ?";
                String[] selectionArgs = new String[]{String.valueOf(id)};
                // Moved pages no longer match this grid's notebook filter.
                getActivity().getContentResolver().update(SyncContentProvider.PAGES_URI, values, selection, selectionArgs);
            }
            mActionMode.finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mNotebookUri != null) {
            outState.putParcelable(NOTEBOOK_URI_KEY, mNotebookUri);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTaskCompleted(BaseTask task, Object result) {
        // Closed before the result is checked, so a failed task does not leave the dialog on
        // screen.
        hideProgressDialog();
        // A null result means the export failed for any of the three task types.
        if (result == null) {
            Toast.makeText(getActivity(), getString(R.string.exporting_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        // Each task type returns a File, and the task's class picks the matching MIME type for the
        // share chooser.
        if (task instanceof PDFRenderImageTask) {
            showShareDialogForImage((File) result);
        } else if (task instanceof PDFRenderVideoTask) {
            showShareDialogForVideo((File) result);
        } else if (task instanceof NotebookPDFTask) {
            showShareDialogForPDFFile((File) result);
        }
    }

    public void setNotebookUri(Uri notebookUri) {
        // Null and the URI already shown are both ignored, so the loader is not restarted
        // needlessly.
        if (notebookUri != null && !notebookUri.equals(mNotebookUri)) {
            mNotebookUri = notebookUri;
            // Before onCreateView has run, only the URI is stored, and onCreateView starts the
            // loader later.
            if (mRecyclerView != null) {
                setUpLoader();
            }
        }
    }

    public void shareNotebook() {
        showProgressDialog();
        List<Long> itemIds = new ArrayList<>();
        // The ids are collected before finish() below, since ending the action mode clears the
        // adapter's selection.
        for (int i = 0; i < mAdapter.getSelectedItems().size(); i++) {
            int position = mAdapter.getSelectedItems().keyAt(i);
            itemIds.add(mAdapter.getItemId(position));
        }
        Context context = getActivity().getApplicationContext();
        // The task gets the application context rather than the activity, along with the notebook
        // URI and the chosen ids.
        NotebookPDFTask task = new NotebookPDFTask(context, mNotebookUri);
        task.setSelectedIds(itemIds);
        task.setOnTaskCompleteListener(this);
        task.execute();
        // The mode ends at once, while the task still runs; the finished PDF is shared later from
        // onTaskCompleted.
        mActionMode.finish();
    }

    public void updateViews() {
        // With no pages the empty view replaces the grid, and both views swap back when pages
        // appear.
        if (mAdapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The singular string is used only for exactly one page; any other count, including zero,
        // is formatted into the plural string, e.g. 0 or 5.
        activity.getSupportActionBar().setSubtitle(mAdapter.getItemCount() == 1 ? getString(R.string.page_count_single) : String.format(getString(R.string.page_count_multiple), mAdapter.getItemCount()));
    }

}
