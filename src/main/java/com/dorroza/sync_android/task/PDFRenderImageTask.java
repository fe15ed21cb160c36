/*
 * Renders a stored page's PDF file to a PNG in the external cache directory and returns that File,
 * or null when a step fails. The page id passed to execute is looked up through the content
 * provider for the file path and display name. PDFBitmapCreator then draws the loaded document at
 * the width given to the constructor. The bitmap is flattened onto white, compressed to PNG,
 * written out and handed to the media scanner.
 */
package com.dorroza.sync_android.task;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;

import com.dorroza.sync_android.media.PDFBitmapCreator;
import com.dorroza.sync_android.misc.Files;
import com.dorroza.sync_android.misc.Logger;
import com.dorroza.sync_android.provider.SyncContentProvider;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class PDFRenderImageTask extends BaseTask {
    private static final String TAG = PDFRenderImageTask.class.getSimpleName();

    private Context mContext;
    private int mBitmapWidth;

    public PDFRenderImageTask(Context context, int sizeInPixels) {
        this.mBitmapWidth = sizeInPixels;
        // Only the application context is kept, so the background task holds no reference to the
        // calling activity.
        mContext = context.getApplicationContext();
    }

    protected File renderPageToPng(Long... params) {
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

        // A page id with no matching row leaves path null, so the method returns before touching
        // the file system.
        if (path == null) {
            return null;
        }

        File pageFile = new File(path);

        if (!pageFile.exists() || !pageFile.canRead()) {
            return null;
        }

        Bitmap bitmap = null;
        PDDocument pdDocument = null;

        try {
            pdDocument = PDDocument.load(pageFile);

            PDFBitmapCreator pdfBitmapCreator = new PDFBitmapCreator(pdDocument, mBitmapWidth);
            pdfBitmapCreator.createBitmap();

            bitmap = pdfBitmapCreator.getBitmap();
        } catch (IOException e) {
            Logger.e(TAG, e.getLocalizedMessage());
        } finally {
            // The document is closed whether or not rendering succeeded. Only the bitmap it
            // produced is used after this point.
            IOUtils.closeQuietly(pdDocument);
        }

        if (bitmap != null) {
            // The page is drawn onto a same-sized bitmap filled with white, so any transparent
            // areas of the render come out white in the PNG.
            Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(outBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 does not change the output.
            outBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            byte[] b = bytes.toByteArray();

            // Save image to external cache directory
            File outputDirectory = mContext.getExternalCacheDir();
            File outputFile = new File(outputDirectory, fileName + ".png");
            int id = 1;

            // A taken name gets a counter suffix, tried in order until one is free. For example,
            // if Page.png exists it tries Page(1).png, then Page(2).png.
            while (outputFile.exists()) {
                outputFile = new File(outputDirectory, fileName + "(" + id + ").png");
                id++;
            }

            try {
                Files.write(b, outputFile);
                // With a null callback, the scan registers the image with the media store without
                // waiting for it to finish.
                MediaScannerConnection.scanFile(mContext, new String[]{outputFile.getAbsolutePath()}, new String[]{"image/png"}, null);
                return outputFile;
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage());
            }
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast means execute must be given a Long page id as its first argument.
        return renderPageToPng((Long) params[0]);
    }
}
