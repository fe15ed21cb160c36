/*
 * Shows the pages of one notebook in a swipeable pager backed by a content-provider cursor, and
 * offers per-page delete, edit, move, rename and share actions. onCreate reads the notebook URI,
 * installs an adapter with no cursor and starts a loader; onLoadFinished hands it the page rows,
 * closes the screen when none remain and jumps once to the requested page. Each menu action opens
 * a dialog or screen, and its callback acts on the page under the pager at that moment, found by
 * mapping the pager position to a row id. Sharing builds a PDF in place, or starts a render task
 * behind a progress dialog that onTaskCompleted dismisses before opening the share chooser.
 */
package com.dorroza.sync_android.ui;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.adapter.PagesPagerAdapter;
import com.dorroza.sync_android.misc.Constants;
import com.dorroza.sync_android.provider.SyncContentProvider;
import com.dorroza.sync_android.provider.page.PageColumns;
import com.dorroza.sync_android.task.BaseTask;
import com.dorroza.sync_android.task.PDFRenderImageTask;
import com.dorroza.sync_android.task.PDFRenderVideoTask;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDStream;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as its own callback for the loader, the pager, the render tasks and each dialog it opens,
 * so every result comes back to a method here.
 */
public class PagePagerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ViewPager.OnPageChangeListener,
        BaseTask.OnTaskCompleteListener,
        ConfirmDialogFragment.ConfirmDialogFragmentListener,
        EditTextDialogFragment.EditTextDialogFragmentListener,
        FileTypeDialogFragment.FileTypeDialogFragmentListener,
        SelectNotebookDialogFragment.SelectNotebookDialogFragmentListener {

    private static final String TAG = "PagePagerActivity";

    /**
     * The notebook URI is required and its last path segment is used as the notebook id; the page
     * URI is optional and only picks the first page shown.
     */
    public static final String EXTRA_NOTEBOOK_URI = "EXTRA_NOTEBOOK_URI";
    public static final String EXTRA_PAGE_URI = "EXTRA_PAGE_URI";

    private ViewPager mViewPager;
    private PagesPagerAdapter mAdapter;
    /**
     * Non-null only between showProgressDialog and hideProgressDialog, that is, while a render
     * task is running.
     */
    private ProgressDialog mProgressDialog;

    private Uri mNotebookUri;
    /**
     * Cleared after the first load that uses it, so later reloads do not jump back to this page.
     */
    private Uri mInitialPageUri;

    /**
     * Read and reset in onResume; while true, the next resume rebuilds the adapter and returns the
     * pager to the first position.
     */
    public static boolean onEditMode = false;

    /**
     * Maps the pager position to the row id held by the adapter; for example, position 2 holding
     * row 17 gives PAGES_URI + "/17". It needs the adapter to hold a cursor.
     */
    private Uri getCurrentPageUri() {
        long id = mAdapter.getIdForPosition(mViewPager.getCurrentItem());
        return Uri.parse(SyncContentProvider.PAGES_URI + "/" + id);
    }

    /**
     * Nulling the field makes a second call a no-op.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * The positive button of this dialog leads to onConfirmDialogPositiveClick.
     */
    private void showDeleteDialog() {
        Bundle bundle = new Bundle();
        bundle.putInt("TITLE_ID", R.string.delete_page_dialog_title);
        bundle.putInt("MESSAGE_ID", R.string.delete_page_dialog_message);
        bundle.putInt("POSITIVE_ID", R.string.delete);
        FragmentManager fm = getFragmentManager();
        ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance();
        fragment.setArguments(bundle);
        fragment.setOnConfirmDialogFragmentListener(this);
        fragment.show(fm, "DeleteDialogFragment");
    }

    private void showFileTypeDialog() {
        Bundle bundle = new Bundle();
        // Asks for a single-page export; the choice comes back in
        // onFileTypeDialogFileTypeSelected.
        bundle.putBoolean("MULTIPLE_PAGES", false);
        FragmentManager fm = getFragmentManager();
        FileTypeDialogFragment fragment = FileTypeDialogFragment.newInstance();
        fragment.setArguments(bundle);
        fragment.setOnFileTypeDialogFragmentListener(this);
        fragment.show(fm, "FileTypeDialogFragment");
    }

    private void showMoveToDialog() {
        Bundle bundle = new Bundle();
        // Passes the current notebook to the picker; the choice comes back in
        // onNotebookSelectDialogSelected.
        bundle.putParcelable("CURRENT_NOTEBOOK_URI", mNotebookUri);
        bundle.putString("TITLE", getString(R.string.move_to));
        FragmentManager fm = getFragmentManager();
        SelectNotebookDialogFragment fragment = SelectNotebookDialogFragment.newInstance();
        fragment.setArguments(bundle);
        fragment.setOnNotebookSelectDialogListener(this);
        fragment.show(fm, "MoveToDialogFragment");
    }

    private void showProgressDialog() {
        // A new dialog is made on each export and kept in the field until onTaskCompleted hides
        // it.
        mProgressDialog = new ProgressDialog(PagePagerActivity.this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.exporting));
        mProgressDialog.show();
    }

    private void showRenameDialog() {
        Bundle bundle = new Bundle();
        bundle.putInt("TITLE_ID", R.string.rename_page_dialog_title);
        // The hint is the current title, which updateToolbar sets to the shown page's title.
        bundle.putString("HINT_STRING", getTitle().toString());
        bundle.putInt("POSITIVE_BUTTON_ID", R.string.rename_page_dialog_positive);
        FragmentManager fm = getFragmentManager();
        EditTextDialogFragment fragment = EditTextDialogFragment.newInstance();
        fragment.setArguments(bundle);
        fragment.setOnEditTextDialogFragmentListener(this);
        fragment.show(fm, "EditTextDialogFragment");
    }

    private void showShareDialogForImage(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TITLE, getTitle());
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    private void showShareDialogForPDF() {

        // The file name comes from the current title, so a title of "Notes" writes Notes.pdf in
        // the external cache directory, and a later export with the same title reuses that path.
        String dest = getExternalCacheDir() + File.separator + getTitle() + ".pdf";
        File f = new File(dest);

        // getPath resolves the page row's _data column to the file of the stored page.
        File pageFile = new File(getPath(getCurrentPageUri()));

        PDDocument doc = new PDDocument();

        try {
            PDDocument source = PDDocument.load(pageFile);

            PDStream stream = new PDStream(source);
            stream.addCompression();

            // Only the first page of the stored document is copied into the new document.
            PDPage page = source.getPage(0);
            doc.importPage(page);

            source.close();
        } catch (IOException e) {
            // On a load failure the new document is closed, a toast is shown and nothing is
            // shared.
            IOUtils.closeQuietly(doc);
            Toast.makeText(this, getString(R.string.exporting_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Saving and closing share one failure path, which again ends with a toast and no
            // share.
            doc.save(f);
            doc.close();
        } catch (IOException e) {
            IOUtils.closeQuietly(doc);
            Toast.makeText(this, getString(R.string.exporting_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        // Reached only when both loading and saving succeeded.
        showShareDialogForPDFFile(f);
    }

    private void showShareDialogForPDFFile(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TITLE, file.getName());
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    private void showShareDialogForVideo(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TITLE, file.getName());
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    private void startCreateActivity() {
        long id = mAdapter.getIdForPosition(mViewPager.getCurrentItem());
        Intent intent = new Intent(this, CreateActivity.class);
        // Builds the row URI from PageColumns.CONTENT_URI, unlike getCurrentPageUri, which uses
        // PAGES_URI.
        intent.putExtra("EXTRA_EDIT_PAGE_URI", ContentUris.withAppendedId(PageColumns.CONTENT_URI, id));
        startActivity(intent);
    }

    private void startRenderImageTask() {
        PDFRenderImageTask task = new PDFRenderImageTask(this, Constants.IMAGE_SHARE_WIDTH);
        task.setOnTaskCompleteListener(this);
        // The task receives the row id of the current page; its File result, or null, arrives in
        // onTaskCompleted.
        task.execute(mAdapter.getIdForPosition(mViewPager.getCurrentItem()));
    }

    private void startRenderVideoTask() {
        PDFRenderVideoTask task = new PDFRenderVideoTask(this);
        task.setOnTaskCompleteListener(this);
        task.execute(mAdapter.getIdForPosition(mViewPager.getCurrentItem()));
    }

    private void updateToolbar() {
        int position = mViewPager.getCurrentItem();
        setTitle(mAdapter.getPageTitle(position));
        // The subtitle is the relative time from date_modified to now, with a minimum resolution
        // of 0; a page changed three minutes ago reads as "3 minutes ago".
        String subtitle = DateUtils.getRelativeTimeSpanString(
                mAdapter.getPageModified(position),
                new Date().getTime(), 0).toString();
        getSupportActionBar().setSubtitle(subtitle);
    }

    /**
     * Reads the data column of the first row of the query; returns null only when the resolver
     * returns no cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }

        // Throws IllegalArgumentException if the provider's cursor has no data column.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String s = cursor.getString(column_index);
        cursor.close();

        return s;
    }

    @Override
    public void onConfirmDialogPositiveClick(DialogFragment dialog) {
        // The row is kept and only its name, data path, notebook link and thumbnail are set to
        // null; with notebook_id null it no longer matches the loader selection, so a reload drops
        // it from this pager.
        Uri pageUri = getCurrentPageUri();
        // The id is parsed back from the URI built just above, so it equals the adapter's id for
        // the current position.
        long id = Long.parseLong(pageUri.getLastPathSegment());

        ContentValues values = new ContentValues();
        values.putNull(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        values.putNull("_data");
        values.putNull("notebook_id");
        values.putNull("thumbnail");

        getContentResolver().update(Uri.parse(SyncContentProvider.PAGES_URI + "/" + id), values, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_pager);

        Intent intent = getIntent();
        mNotebookUri = intent.getParcelableExtra(EXTRA_NOTEBOOK_URI);
        mInitialPageUri = intent.getParcelableExtra(EXTRA_PAGE_URI);
        // Without a notebook URI there is nothing to select, so the activity closes before
        // building views.
        if (mNotebookUri == null) {
            finish();
            return;
        }

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setOnPageChangeListener(this);
        // Keeps one page on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(1);

        String[] projection = new String[]{
                "_id",
                "_data",
                "thumbnail",
                "_display_name",
                "date_modified"
        };

        // The adapter starts with no cursor; onLoadFinished supplies the rows.
        mAdapter = new PagesPagerAdapter(getFragmentManager(), FullPageFragment.class, projection, null);
        mViewPager.setAdapter(mAdapter);

        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{
                "_id",
                "_data",
                "thumbnail",
                "_display_name",
                "date_modified"
        };

        // Selects the notebook's rows, newest first; for a notebook URI ending in "/5" this gives
        // notebook_id = "5", and position 0 is the most recently modified page.
        String selection = "notebook_id = ?";
        String[] selectionArgs = new String[]{mNotebookUri.getLastPathSegment()};
        String order = "date_modified DESC";

        return new CursorLoader(this, SyncContentProvider.PAGES_URI, projection, selection, selectionArgs, order);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_page_pager, menu);
        return true;
    }

    @Override
    public void onEditTextDialogPositiveClick(DialogFragment editTextDialogFragment, String name) {
        // Update page name
        ContentValues values = new ContentValues();
        values.put(DocumentsContract.Document.COLUMN_DISPLAY_NAME, name);
        // Updating date_modified as well moves the renamed page to the front of the date_modified
        // DESC order on reload.
        values.put("date_modified", new Date().getTime());
        getContentResolver().update(getCurrentPageUri(), values, null, null);

        updateToolbar();
    }

    @Override
    public void onFileTypeDialogFileTypeSelected(DialogFragment dialog, FileTypeDialogFragment.FileType fileType) {
        // IMAGE and VIDEO start a background task and then show the progress dialog; PDF is built
        // here and returns first, so no dialog is shown; any other type does nothing.
        if (fileType == FileTypeDialogFragment.FileType.IMAGE) {
            startRenderImageTask();
        } else if (fileType == FileTypeDialogFragment.FileType.VIDEO) {
            startRenderVideoTask();
        } else if (fileType == FileTypeDialogFragment.FileType.PDF) {
            showShareDialogForPDF();
            return;
        } else {
            return;
        }
        showProgressDialog();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The swap comes first so getCount reflects the new rows; a notebook left with no pages
        // closes this screen.
        mAdapter.swapCursor(data);

        if (mAdapter.getCount() == 0) {
            finish();
            return;
        }

        if (mInitialPageUri != null) {
            // Jumps without animation, and only once, since the URI is cleared first.
            long id = Long.valueOf(mInitialPageUri.getLastPathSegment());
            mInitialPageUri = null;
            int position = mAdapter.getPositionForId(id);
            mViewPager.setCurrentItem(position, false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onNotebookSelectDialogSelected(DialogFragment dialog, Uri notebookUri) {
        // A null URI means nothing was chosen; otherwise the page moves to that notebook and, no
        // longer matching this loader's selection, leaves this pager on reload.
        if (notebookUri != null) {
            ContentValues values = new ContentValues();
            values.put("notebook_id", notebookUri.getLastPathSegment());
            getContentResolver().update(getCurrentPageUri(), values, null, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_item_delete:
                showDeleteDialog();
                return true;
            case R.id.menu_item_edit:
                startCreateActivity();
                return true;
            case R.id.menu_item_move_to:
                showMoveToDialog();
                return true;
            case R.id.menu_item_rename:
                showRenameDialog();
                return true;
            case R.id.menu_item_share:
                showFileTypeDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Refreshing on every scroll callback keeps the title and subtitle on the page under the
        // pager while swiping; the other two pager callbacks do nothing.
        updateToolbar();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (onEditMode) {
            // Same columns as in onCreate; the new adapter again starts with no cursor.
            String[] projection = new String[]{
                    "_id",
                    "_data",
                    "thumbnail",
                    "_display_name",
                    "date_modified"
            };

            mAdapter = new PagesPagerAdapter(getFragmentManager(), FullPageFragment.class, projection, null);
            mViewPager.setAdapter(mAdapter);
            mViewPager.setCurrentItem(0, true);

            onEditMode = false;
        }
    }

    @Override
    public void onTaskCompleted(BaseTask task, Object result) {
        // Hidden first so the dialog closes on both success and failure; a null result means the
        // export failed.
        hideProgressDialog();
        if (result == null) {
            Toast.makeText(this, getString(R.string.exporting_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        // Both task types return a File, and the task's class picks the image or video share.
        if (task instanceof PDFRenderImageTask) {
            showShareDialogForImage((File) result);
        } else if (task instanceof PDFRenderVideoTask) {
            showShareDialogForVideo((File) result);
        }
    }
}
