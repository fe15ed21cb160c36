package com.dorroza.sync_android.integration.evernote;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.evernote.client.android.EvernoteUtil;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.dorroza.sync_android.media.PDFBitmapCreator;
import com.dorroza.sync_android.misc.Files;
import com.dorroza.sync_android.misc.MD5;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one Evernote note per page on a background thread: a PNG preview plus the original PDF.
 * The result, or null on failure, goes to the listener on the main thread.
 */
public class CreateNoteTask extends AsyncTask<Void, Void, Note> {

    private File mFile;
    private String mName;
    private long mModified;
    private String mTag;
    private Notebook mNotebook;
    private OnTaskCompleteListener mOnTaskCompleteListener;

    public CreateNoteTask(String name, File file, long modified, String tag, Notebook notebook) {
        mTag = tag;
        mNotebook = notebook;
        mFile = file;
        mName = name;
        mModified = modified;
    }

    /**
     * This will create an Evernote PNG Resource object.
     *
     * @param file     the PDF file
     * @param name     the name that you want to call the Resource
     * @param modified the date the Resource was last modified
     * @return the PNG Resource object
     * @throws IOException
     */
    public static Resource createImageResource(File file, String name, long modified) throws IOException {
        // The PDF is rendered at EvernoteIntegration.IMAGE_WIDTH; any load or render failure
        // surfaces as IOException to the caller.
        PDDocument document = PDDocument.load(file);
        PDFBitmapCreator creator = new PDFBitmapCreator(document, EvernoteIntegration.IMAGE_WIDTH);
        creator.createBitmap();
        Bitmap bitmap = creator.getBitmap();
        document.close();

        // Create the png as bytes
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the bytes produced.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageData = baos.toByteArray();

        // Create the hash
        byte[] hash = MD5.hashBytes(imageData);

        // Create the EN Data part of the resource
        Data data = new Data();
        data.setBody(imageData);
        // The hash must be the MD5 of exactly these body bytes, because the note content refers to
        // the resource by this hash.
        data.setBodyHash(hash);

        // Create resource image attributes
        ResourceAttributes resourceAttributes = new ResourceAttributes();
        resourceAttributes.setFileName(name + ".png");
        resourceAttributes.setTimestamp(modified);

        // create the empty resource
        Resource resource = new Resource();
        resource.setData(data);
        resource.setMime("image/png");
        resource.setAttributes(resourceAttributes);

        return resource;
    }

    /**
     * This will create an Evernote PDF Resource object.
     *
     * @param file     the PDF file
     * @param name     the name that you want to call the file
     * @param modified the date the Resource was last modified
     * @return the PDF Resource object
     */
    public static Resource createPDFResource(File file, String name, long modified) {
        byte[] bytesFile = Files.toByteArray(file);

        // Create the hash
        byte[] hash = MD5.hashBytes(bytesFile);

        // Create the EN Data part of the resource
        Data data = new Data();
        data.setBody(bytesFile);
        data.setBodyHash(hash);

        // Create resource PDF attributes
        ResourceAttributes resourceAttributes = new ResourceAttributes();
        resourceAttributes.setFileName(name + ".pdf");
        resourceAttributes.setTimestamp(modified);
        // Only the PDF is flagged as an attachment; the PNG resource is left without the flag.
        resourceAttributes.setAttachment(true);

        // Create the PDF resource
        Resource resource = new Resource();
        resource.setData(data);
        resource.setMime("application/pdf");
        resource.setAttributes(resourceAttributes);

        return resource;
    }

    protected Note buildNote(Void... params) {
        Resource pdfResource;
        Resource imageResource;

        try {
            // Either resource failing yields null, which the listener treats as a failed page
            // rather than a stopped run.
            pdfResource = createPDFResource(mFile, mName, mModified);
            imageResource = createImageResource(mFile, mName, mModified);
        } catch (IOException ignored) {
            return null;
        }

        // Create a list of the resources for the note. Add PDF and .PNG and make sure order is correct
        List<Resource> resourceList = new ArrayList<Resource>(2);
        // The image goes first and the PDF second, and the en-media tags below follow the same
        // order.
        resourceList.add(imageResource);
        resourceList.add(pdfResource);

        List<String> tags = new ArrayList<String>();

        // A null tag gives the note an empty tag list rather than a null one.
        if (mTag != null) {
            tags.add(mTag);
        }

        // Create the note which contains a generated title, tag, and notebook reference with embedded resources.
        // Note: each resource must be embedded in the content with the proper hash per resource
        Note note = new Note();
        note.setTitle(mName);
        note.setTagNames(tags);
        // mNotebook must already hold a server notebook with a GUID before this task runs.
        note.setNotebookGuid(mNotebook.getGuid());
        // Each en-media tag is built from a resource's MIME type and body hash, so both resources
        // must be complete before this string is built.
        note.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>"
                + EvernoteUtil.createEnMediaTag(imageResource)
                + EvernoteUtil.createEnMediaTag(pdfResource)
                + "</en-note>");
        note.setResources(resourceList);

        return note;
    }

    protected void deliverNote(Note note) {
        // The listener is optional; without one the finished note is dropped.
        if (mOnTaskCompleteListener != null) {
            mOnTaskCompleteListener.onTaskCompleted(note);
        }
    }

    @Override
    protected Note doInBackground(Void... params) {
        return buildNote(params);
    }

    @Override
    protected void onPostExecute(Note note) {
        deliverNote(note);
    }

    public void setOnTaskCompleteListener(OnTaskCompleteListener mOnTaskCompleteListener) {
        this.mOnTaskCompleteListener = mOnTaskCompleteListener;
    }

    public interface OnTaskCompleteListener {
        void onTaskCompleted(Note note);
    }

}
