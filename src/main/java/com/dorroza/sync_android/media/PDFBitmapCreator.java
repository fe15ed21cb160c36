package com.dorroza.sync_android.media;

import android.graphics.Bitmap;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.IOException;

/**
 * Renders the first page of a document to a bitmap of a given width.
 */
public class PDFBitmapCreator {
    private PDDocument mDocument;
    private int mWidth;
    private Bitmap mBitmap;

    public PDFBitmapCreator(PDDocument document, int width) {
        mDocument = document;
        mWidth = width;
    }

    /**
     * The renderer sizes the bitmap from the page's crop box, so the scale is taken from its
     * width. The page's height follows at the same scale.
     */
    public void createBitmap() throws IOException {
        PDFRenderer renderer = new PDFRenderer(mDocument);
        float scale = mWidth / mDocument.getPage(0).getCropBox().getWidth();
        mBitmap = renderer.renderImage(0, scale);
    }

    /**
     * Null until createBitmap has run.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
