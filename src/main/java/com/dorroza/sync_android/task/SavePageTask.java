/*
 * Saves a new page. The PDF bytes are written to a uniquely named file in app storage, and a page
 * row is inserted through the content provider. The row holds the name, creation time, path, size,
 * a PNG thumbnail, and optional cloud, device, synchronization-key and notebook fields. Each early
 * exit returns the pages URI with id -1 instead of throwing. The notebook id can come from the
 * constructor, from a replaced older version of the page, or from an edge mapping, with each later
 * source overriding the earlier one. On the UI thread the URI goes to the BaseTask listener, and
 * ACTION_SAVED_PAGE is broadcast only for a real id.
 */
package com.dorroza.sync_android.task;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.integration.CloudIntegration;
import com.dorroza.sync_android.misc.Files;
import com.dorroza.sync_android.misc.Logger;
import com.dorroza.sync_android.pdf.parser.PDDocumentComparator;
import com.dorroza.sync_android.pdf.parser.PDDocumentEdgeDetector;
import com.dorroza.sync_android.provider.SyncContentProvider;
import com.dorroza.sync_android.provider.page.Cloud;
import com.dorroza.sync_android.provider.page.PageColumns;
import com.dorroza.sync_android.provider.page.PageContentValues;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDStream;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class SavePageTask extends BaseTask {

    private static final String ACTION_BASE = "com.dorroza.sync_android.task.SavePageTask.action";
    public static final String ACTION_SAVED_PAGE = ACTION_BASE + ".SAVED_PAGE";
    private static final String TAG = SavePageTask.class.getSimpleName();
    private byte[] mByteArray;
    private Context mContext;
    private String mName;
    private long mCreatedTime;
    /**
     * -1 means the value is not set. savePage writes the notebook and device fields only when they
     * differ from it.
     */
    private long mNotebookId = -1;
    /**
     * This stays -1 unless setDeviceId is called before execute. While it is -1, no
     * synchronization key is stored and duplicate pages are never combined.
     */
    private long mDeviceId = -1;

    /**
     * This constructor gives no notebook id, but edge detection or a replaced older page may still
     * supply one.
     */
    public SavePageTask(Context context, String name, long createdTime, byte[] byteArray) {
        mContext = context;
        mName = name;
        mCreatedTime = createdTime;
        mByteArray = byteArray;
    }

    public SavePageTask(Context context, String name, long createdTime, byte[] byteArray, long notebookId) {
        mContext = context;
        mName = name;
        mCreatedTime = createdTime;
        mByteArray = byteArray;
        mNotebookId = notebookId;
    }

    protected Uri savePage(Void... params) {
        // Make sure that the byte array and the time created are set
        if (mByteArray == null || mCreatedTime == -1) {
            // Create empty uri with an invalid id to notify that a page wasn't saved
            return ContentUris.withAppendedId(SyncContentProvider.PAGES_URI, -1);
        }

        PageContentValues pageContentValues = new PageContentValues();

        try {
            // Set the page title
            if (mName != null) {
                pageContentValues.putName(mName);
            } else {
                // When the name is null, the stored name falls back to the default page name
                // string resource.
                pageContentValues.putName(mContext.getString(R.string.default_page_name));
            }

            pageContentValues.putCreated(mCreatedTime);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The preference holds an integer code and defaults to NONE's code. So a page is
            // marked for upload only once some cloud integration has been chosen.
            CloudIntegration cloudIntegration = CloudIntegration.lookupByCode(sharedPreferences.getInt("cloud_integration", CloudIntegration.NONE.getCode()));
            if (cloudIntegration != CloudIntegration.NONE) {
                pageContentValues.putCloud(Cloud.TO_THE_CLOUD);
            }

            if (mNotebookId != -1) {
                pageContentValues.putNotebookId(mNotebookId);
            }

            if (mDeviceId != -1) {
                pageContentValues.putDeviceId(mDeviceId);
                // The key is built from the creation time and the name. It is written only
                // together with a device id.
                pageContentValues.putSynchronizationKey(SyncContentProvider.createSynchronizationKey(mCreatedTime, mName));
            }

            // Generate random file name to prevent conflicts
            String fileName = UUID.randomUUID().toString();
            // A random UUID name under the app's private files directory keeps pages saved at the
            // same time from colliding. If the name is somehow taken, the save is aborted rather
            // than overwriting the file.
            File outputFile = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + fileName);

            if (outputFile.exists()) {
                // Create empty uri with an invalid id to notify that a page wasn't saved
                return ContentUris.withAppendedId(SyncContentProvider.PAGES_URI, -1);
            }

            try {
                // Save page file to disk
                Files.write(mByteArray, outputFile);
                // Path and size are recorded only after the write succeeds. The size is the length
                // of the input byte array.
                pageContentValues.putData(outputFile.getAbsolutePath());
                pageContentValues.putSize(mByteArray.length);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                // Create empty uri with an invalid id to notify that a page wasn't saved
                return ContentUris.withAppendedId(SyncContentProvider.PAGES_URI, -1);
            }

            Bitmap bitmap = null;
            PDDocument pdDocument = null;

            // Generate the thumbnail
            try {
                // The file that was just written is reloaded, so the thumbnail reflects exactly
                // what was saved. A file PDFBox can't parse ends the save with id -1.
                pdDocument = PDDocument.load(outputFile);

                // A document with zero pages is still saved, but it gets no thumbnail and no
                // bitmap. Without the bitmap, edge detection below is also skipped.
                if (pdDocument.getNumberOfPages() > 0) {
                    pdDocument.getPage(0).getCropBox().getWidth();

                    // Create a bitmap to run edge detection on
                    PDFRenderer renderer = new PDFRenderer(pdDocument);
                    // Page 0 is rendered at scale 1 with an alpha channel. This one bitmap serves
                    // as the thumbnail and later feeds the edge detector, after the document is
                    // closed in finally.
                    bitmap = renderer.renderImage(0, 1f, ImageType.ARGB);

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                    pageContentValues.putThumbnail(bytes.toByteArray());

                    PDStream pdStream = new PDStream(pdDocument);
                    pdStream.addCompression();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                // Create empty uri with an invalid id to notify that a page wasn't saved
                return ContentUris.withAppendedId(SyncContentProvider.PAGES_URI, -1);
            } finally {
                IOUtils.closeQuietly(pdDocument);
            }

            // Only combine duplicates when the preference is turned on and the page has a device id
            if (sharedPreferences.getBoolean(mContext.getResources().getString(R.string.combine_duplicate_pages_preference_key), false) && mDeviceId != -1) {
                // Check if the current page is a newer version of a page already stored in the database
                String selection = "device_id IS " + mDeviceId
                        + " AND date_added < " + mCreatedTime
                        + " AND _data NOT NULL";
                // Candidates are rows from the same device, created strictly earlier, that still
                // have a file. LIMIT 1 rides in the sort clause, so only the most recent of them
                // is returned.
                String orderBy = "date_added DESC LIMIT 1";
                Cursor pagesCursor = mContext.getContentResolver().query(PageColumns.CONTENT_URI, null, selection, null, orderBy);

                if (pagesCursor != null && pagesCursor.getCount() > 0) {
                    pagesCursor.moveToFirst();
                    String oldPagePath = pagesCursor.getString(pagesCursor.getColumnIndex("_data"));
                    int oldNotebookColumn = pagesCursor.getColumnIndex("notebook_id");
                    // isNull is checked first because getLong reads a null column as 0, which
                    // would look like a real notebook id.
                    boolean hasOldNotebook = !pagesCursor.isNull(oldNotebookColumn);
                    long oldNotebookId = pagesCursor.getLong(oldNotebookColumn);
                    long id = pagesCursor.getLong(pagesCursor.getColumnIndex("_id"));

                    PDDocument oldPage = null;
                    PDDocument newPage = null;

                    try {
                        oldPage = PDDocument.load(new File(oldPagePath));
                        // The new page is loaded again from the saved file, apart from the
                        // thumbnail document that was closed earlier.
                        newPage = PDDocument.load(outputFile);

                        // When the comparator judges the older page to be a previous version of
                        // this one, the new page takes over its notebook and the old row is marked
                        // deleted.
                        if (PDDocumentComparator.documentIsPreviousVersion(oldPage, newPage)) {
                            // Set the old notebook id to the new page
                            if (hasOldNotebook) {
                                // This replaces any notebook id from the constructor. For example,
                                // constructor id 3 and an older version in notebook 7 give 7,
                                // unless an edge mapping below replaces it again.
                                pageContentValues.putNotebookId(oldNotebookId);
                            }
                            // Delete the old page
                            PageContentValues deleteValues = new PageContentValues();
                            deleteValues.setValuesToDelete();
                            // The old row is removed by updating it by id with the values from
                            // setValuesToDelete, not by a provider delete call.
                            mContext.getContentResolver().update(ContentUris.withAppendedId(PageColumns.CONTENT_URI, id), deleteValues.values(), null, null);
                        }
                    } catch (IOException e) {
                        // A load failure only skips the combining step; the new page is still
                        // saved.
                        Logger.e(TAG, "Failed to load documents: " + e.getMessage());
                    } finally {
                        IOUtils.closeQuietly(oldPage);
                        IOUtils.closeQuietly(newPage);
                    }
                }

                if (pagesCursor != null) {
                    pagesCursor.close();
                }
            }

            // Edge detection needs the rendered bitmap, so it runs only when the document had at
            // least one page.
            if (bitmap != null) {
                // Check to see if one of the edges was detected
                PDDocumentEdgeDetector pdDocumentEdgeDetector = new PDDocumentEdgeDetector(bitmap);
                pdDocumentEdgeDetector.detectEdge();
                String notebookKey;
                long notebookId = -1;

                // See if a notebook is assigned to that edge
                switch (pdDocumentEdgeDetector.getEdge()) {
                    // Each edge reads its own preference key, and an unassigned edge gives -1. Any
                    // other detector result matches no case and leaves notebookId at -1.
                    case TOP:
                        notebookKey = "top_edge_notebook_id";
                        notebookId = sharedPreferences.getLong(notebookKey, -1);
                        break;
                    case LEFT:
                        notebookKey = "left_edge_notebook_id";
                        notebookId = sharedPreferences.getLong(notebookKey, -1);
                        break;
                    case BOTTOM:
                        notebookKey = "bottom_edge_notebook_id";
                        notebookId = sharedPreferences.getLong(notebookKey, -1);
                        break;
                    case RIGHT:
                        notebookKey = "right_edge_notebook_id";
                        notebookId = sharedPreferences.getLong(notebookKey, -1);
                        break;
                }

                // Add page to the notebook if one has been detected
                if (notebookId > -1) {
                    // An edge mapping overrides both the constructor's notebook and one taken from
                    // a replaced page. For example, a TOP edge with top_edge_notebook_id set to 12
                    // files the page in notebook 12. Id 0 passes this check.
                    pageContentValues.putNotebookId(notebookId);
                }
            }
        } catch (Exception exception) {
            // Create empty uri with an invalid id to notify that a page wasn't saved
            return ContentUris.withAppendedId(SyncContentProvider.PAGES_URI, -1);
        }

        // This is reached only after every earlier step succeeded. The URI returned by the
        // provider carries the new row id.
        return mContext.getContentResolver().insert(SyncContentProvider.PAGES_URI, pageContentValues.values());
    }

    /**
     * Called from onPostExecute on the UI thread. The BaseTask listener receives the URI first,
     * including the -1 URI, and the broadcast follows only for a real id.
     */
    protected void notifyPageSaved(Uri uri) {
        super.onPostExecute(uri);

        if (ContentUris.parseId(uri) != -1) {
            Intent intent = new Intent(ACTION_SAVED_PAGE);
            mContext.sendBroadcast(intent);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The execute arguments are ignored. All input comes from the constructor and setDeviceId.
        return savePage();

    }

    @Override
    protected void onPostExecute(Object uri) {
        notifyPageSaved((Uri) uri);
    }

    /**
     * Must be called before execute, because savePage reads the device id on the background
     * thread.
     */
    public void setDeviceId(long deviceId) {
        this.mDeviceId = deviceId;
    }
}
