package com.dorroza.sync_android.task;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.dorroza.sync_android.misc.Files;
import com.dorroza.sync_android.provider.SyncContentProvider;
import com.dorroza.sync_android.provider.page.PageColumns;
import com.dorroza.sync_android.provider.page.PageContentValues;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Overwrites an existing page file with new bytes and refreshes the row's size, modified time and
 * thumbnail. Returns the page URI, or a URI with id -1 when nothing was updated.
 */
public class UpdatePageTask extends BaseTask {

    private static final String ACTION_BASE = "com.dorroza.sync_android.task.UpdatePageTask.action";
    public static final String ACTION_UPDATED_PAGE = ACTION_BASE + ".UPDATED_PAGE";
    private static final String TAG = UpdatePageTask.class.getSimpleName();
    private byte[] mByteArray;
    private Context mContext;
    private long mPageId;

    public UpdatePageTask(Context context, long pageId, byte[] byteArray) {
        mContext = context;
        mByteArray = byteArray;
        mPageId = pageId;
    }

    protected Uri updatePage(Void... params) {
        // A page id of -1 marks an unset page.
        if (mByteArray == null || mPageId == -1) {
            // Create empty uri with an invalid id to notify that a page wasn't updated
            return ContentUris.withAppendedId(SyncContentProvider.PAGES_URI, -1);
        }

        Uri updatedPageUri = ContentUris.withAppendedId(PageColumns.CONTENT_URI, mPageId);

        PageContentValues pageContentValues = new PageContentValues();

        // Set before the write, so it records the start of the update, in milliseconds since the
        // epoch.
        pageContentValues.putModified(new Date().getTime());

        // Find the path for the file
        Cursor pageCursor = mContext.getContentResolver().query(updatedPageUri, null, null, null, null);
        String pageFilePath = null;
        // Move the cursor to read; a missing row leaves no path
        if (pageCursor.moveToFirst()) {
            // Find the data column
            int dataColumn = pageCursor.getColumnIndex("_data");
            // Read the path from the data column, null once the page was deleted
            pageFilePath = pageCursor.getString(dataColumn);
        }
        // Close the cursor
        pageCursor.close();
        if (pageFilePath == null) {
            // Create empty uri with an invalid id to notify that a page wasn't updated
            return ContentUris.withAppendedId(SyncContentProvider.PAGES_URI, -1);
        }
        // Create the file
        File file = new File(pageFilePath);
        PDDocument pdDocument = null;

        try {
            // Save page file to disk
            Files.write(mByteArray, file);
            pageContentValues.putData(file.getAbsolutePath());
            pageContentValues.putSize(mByteArray.length);

            // Generate the thumbnail
            pdDocument = PDDocument.load(file);
            pdDocument.getPage(0).getCropBox().getWidth();

            // Render the first page for the thumbnail
            PDFRenderer renderer = new PDFRenderer(pdDocument);
            // Page 0 at scale 1 gives one pixel per PDF point, the same thumbnail size as a newly
            // saved page.
            Bitmap bitmap = renderer.renderImage(0, 1f, ImageType.ARGB);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            pageContentValues.putThumbnail(bytes.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            // Create empty uri with an invalid id to notify that a page wasn't updated
            return ContentUris.withAppendedId(SyncContentProvider.PAGES_URI, -1);
        } finally {
            IOUtils.closeQuietly(pdDocument);
        }

        int rowsUpdated = mContext.getContentResolver().update(updatedPageUri, pageContentValues.values(), null, null);

        // Success requires exactly one updated row; any other count is treated as failure.
        if (rowsUpdated == 1) {
            return updatedPageUri;
        } else {
            return ContentUris.withAppendedId(SyncContentProvider.PAGES_URI, -1);
        }
    }

    protected void notifyPageUpdated(Uri uri) {
        // Forwards to BaseTask so the listener still runs, then broadcasts only when the id is not
        // -1.
        super.onPostExecute(uri);

        if (ContentUris.parseId(uri) != -1) {
            Intent intent = new Intent(ACTION_UPDATED_PAGE);
            mContext.sendBroadcast(intent);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return updatePage();
    }

    /**
     * Replaces BaseTask's onPostExecute; the listener is reached through notifyPageUpdated.
     */
    @Override
    protected void onPostExecute(Object uri) {
        notifyPageUpdated((Uri) uri);
    }
}
