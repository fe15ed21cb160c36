/*
 * Builds a PDF in the background from the SyncPath list given to setPaths and hands its bytes to
 * the BaseTask listener. PDDocumentCreator draws the paths into a document, which is saved into an
 * in-memory buffer and closed before the bytes are read.
 */
package com.dorroza.sync_android.task;

import com.dorroza.sync.android.SyncPath;
import com.dorroza.sync_android.pdf.PDDocumentCreator;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDStream;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class CreatePageTask extends BaseTask<Void, Void, byte[]> {

    private List<SyncPath> mPaths;

    protected byte[] createPdfBytes(Void... params) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            PDDocumentCreator pdDocumentCreator = new PDDocumentCreator();
            pdDocumentCreator.setPaths(mPaths);
            pdDocumentCreator.createDocument();

            PDDocument pdDocument = pdDocumentCreator.getDocument();
            new PDStream(pdDocument).addCompression();

            pdDocument.save(byteArrayOutputStream);
            pdDocument.close();

            byte[] bytes = byteArrayOutputStream.toByteArray();

            // An empty buffer is reported as null, the same as a caught exception, so the listener
            // needs only a null check.
            if (bytes == null || bytes.length == 0) {
                return null;
            } else {
                return bytes;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return null;
    }

    @Override
    protected byte[] doInBackground(Void... params) {
        // The execute arguments play no part here. The paths come only from setPaths, which must
        // be called before execute.
        return createPdfBytes(params);
    }

    public void setPaths(List<SyncPath> paths) {
        this.mPaths = paths;
    }
}
