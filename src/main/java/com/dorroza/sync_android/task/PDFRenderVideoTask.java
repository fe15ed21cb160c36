/*
 * Turns a stored page's PDF into an MP4 in the external cache directory and returns the output
 * File. The page id passed to execute is looked up through the content provider for the file path
 * and display name. The page file must exist and be readable. The document is loaded and its first
 * page is handed to PDFVideoCreator with the output path. The document is closed afterwards in
 * every case.
 */
package com.dorroza.sync_android.task;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.dorroza.sync_android.media.PDFVideoCreator;
import com.dorroza.sync_android.misc.Logger;
import com.dorroza.sync_android.provider.SyncContentProvider;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.File;
import java.io.IOException;

public class PDFRenderVideoTask extends BaseTask {
    private static final String TAG = PDFRenderVideoTask.class.getSimpleName();

    private Context mContext;

    public PDFRenderVideoTask(Context context) {
        // Only the application context is kept, so the background task holds no reference to the
        // calling activity.
        mContext = context.getApplicationContext();
    }

    protected File renderPageToVideo(Long... params) {
        Long pageId = params[0];

        if (mContext == null || pageId < 0) {
            return null;
        }

        Cursor pageCursor = mContext.getContentResolver().query(ContentUris.withAppendedId(SyncContentProvider.PAGES_URI, pageId), null, null, null, null);

        String path = null;
        String fileName = null;

        if (pageCursor.getCount() > 0) {
            pageCursor.moveToFirst();
            // Grab the file path
            path = pageCursor.getString(pageCursor.getColumnIndex("_data"));
            fileName = pageCursor.getString(pageCursor.getColumnIndex("_display_name"));
        }

        pageCursor.close();

        // A page id with no matching row leaves path null and ends the task with null.
        if (path == null) {
            return null;
        }

        File pageFile = new File(path);

        if (!pageFile.exists() || !pageFile.canRead()) {
            return null;
        }

        // Save video to external cache directory
        File outputFile = new File(mContext.getExternalCacheDir(), fileName + ".mp4");
        PDDocument pdDocument = null;

        try {
            pdDocument = PDDocument.load(pageFile);
            // Only the first page is passed on, so any later pages in the file are left out of the
            // video.
            PDPage pageToAnimate = pdDocument.getPage(0);
            PDFVideoCreator pdfVideoCreator = new PDFVideoCreator(pageToAnimate, outputFile.getPath());
            pdfVideoCreator.createVideo();
        } catch (IOException e) {
            Logger.e(TAG, e.getLocalizedMessage());
        } finally {
            IOUtils.closeQuietly(pdDocument);
        }

        return outputFile;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast means execute must be given a Long page id as its first argument.
        return renderPageToVideo((Long) params[0]);
    }
}
