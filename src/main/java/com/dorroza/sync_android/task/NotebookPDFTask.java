package com.dorroza.sync_android.task;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dorroza.sync_android.provider.SyncContentProvider;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Combines all of the pages in a notebook into one single PDF and stores it in
 * the external cache directory
 */
public class NotebookPDFTask extends BaseTask {

    private static final String TAG = NotebookPDFTask.class.getSimpleName();
    private Context mContext;
    private Uri mUri;
    private List<Long> mSelectedIds;

    public NotebookPDFTask(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
    }

    @Override
    protected void onPreExecute() {
        // Intentionally empty
    }

    /**
     * Returns the merged PDF, or null when the context or URI is missing, the URI doesn't match
     * exactly one notebook, or saving fails. When the notebook has no pages, the returned File is
     * not written by this call.
     */
    protected File mergePagesToPdf(Void... params) {
        if (mContext == null || mUri == null) {
            return null;
        }

        ContentResolver contentResolver = mContext.getContentResolver();
        List<File> pages = new ArrayList<>();

        File pdf;

        // Make sure that there is only one notebook
        Cursor notebookCursor = contentResolver.query(mUri, null, null, null, null);
        if (notebookCursor.getCount() == 1) {
            // Get notebook name for merged PDF file
            notebookCursor.moveToFirst();
            int notebookNameColumn = notebookCursor.getColumnIndex("name");
            String notebookName = notebookCursor.getString(notebookNameColumn);
            notebookCursor.close();
            // The output is named after the notebook, so merging the same notebook again
            // overwrites the earlier file.
            String fileName = mContext.getExternalCacheDir() + File.separator + notebookName + ".pdf";
            pdf = new File(fileName);

            // Gather all of the pages related to the notebook
            String[] pageProjection = new String[]{"_id", "_data"};
            // parseId takes the trailing number of mUri as the notebook id. For example, .../7
            // gives notebook_id = 7.
            String pageSelection = "notebook_id = " + ContentUris.parseId(mUri);
            // Pages are merged by last modification time, oldest first.
            String pageSort = "date_modified ASC";
            Cursor pageCursor = contentResolver.query(SyncContentProvider.PAGES_URI, pageProjection, pageSelection, null, pageSort);

            // Add all of the PDFs to a collection to be merged
            if (pageCursor.getCount() > 0) {
                pageCursor.moveToFirst();

                while (!pageCursor.isAfterLast()) {
                    // Only the pages that have been selected
                    if (mSelectedIds == null || mSelectedIds.contains(pageCursor.getLong(pageCursor.getColumnIndex("_id")))) {

                        // Add the page to the list for it to get output to the notebook pdf
                        int dataColumn = pageCursor.getColumnIndex("_data");
                        File pdfFile = new File(pageCursor.getString(dataColumn));

                        // Missing or unreadable files are skipped, so the merged PDF can have
                        // fewer pages than were selected.
                        if (pdfFile.exists() && pdfFile.canRead()) {
                            pages.add(pdfFile);
                        }
                    }

                    pageCursor.moveToNext();
                }

                PDDocument document = new PDDocument();
                // The imported pages still use resources held by their sources, so the sources
                // are closed only after the merged document is saved.
                List<PDDocument> sources = new ArrayList<>();

                for (File page : pages) {
                    try {
                        PDDocument source = PDDocument.load(page);
                        new PDStream(source).addCompression();
                        // Only the first page of each source file is imported.
                        document.importPage(source.getPage(0));
                        sources.add(source);
                    } catch (IOException e) {
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }

                try {
                    // Save the merged results to disk within the external cache directory
                    document.save(pdf);
                } catch (IOException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                    // A null result tells the listener that the save failed.
                    pdf = null;
                } finally {
                    IOUtils.closeQuietly(document);
                    for (PDDocument source : sources) {
                        IOUtils.closeQuietly(source);
                    }
                }
            }

            pageCursor.close();
        } else {
            notebookCursor.close();
            return null;
        }
        return pdf;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return mergePagesToPdf();
    }

    /**
     * Page ids to include in the merge; pass null to merge every page of the notebook.
     */
    public void setSelectedIds(List<Long> selectedIds) {
        this.mSelectedIds = selectedIds;
    }
}
