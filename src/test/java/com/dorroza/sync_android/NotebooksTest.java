/*
 * Robolectric tests of MainActivity's notebook list: creating a notebook through its dialog,
 * adding the sample notebook, deleting and sharing selected notebooks, and a delete dialog that
 * survives activity recreation. setUp makes AsyncTasks run inline and builds one controller. Its
 * activity is replaced when the test recreates it. idle() follows each UI action so loaders and
 * posted work update the list before rows are read. List rows are found by adapter position, and
 * stored data is checked directly through the content resolver.
 */
package com.dorroza.sync_android;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorroza.sync_android.provider.SyncContentProvider;
import com.dorroza.sync_android.task.SavePageTask;
import com.dorroza.sync_android.ui.MainActivity;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotebooksTest {

    /**
     * Kept so a test can call recreate(); the activity field must then be reassigned to the new
     * instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @Test
    public void newNotebookDialogCreatesItAndRefusesADuplicateName() {
        // The create button is enabled only while the name field is not empty. Entering a name
        // that already exists shows a toast and adds no second row.
        AlertDialog dialog = openNewNotebookDialog();
        Button create = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText field = dialog.findViewById(R.id.edit_text);
        assertFalse(create.isEnabled());
        field.setText("Trips");
        assertTrue(create.isEnabled());
        field.setText("");
        assertFalse(create.isEnabled());
        field.setText("Trips");
        create.performClick();
        idle();

        assertEquals(1, count(SyncContentProvider.NOTEBOOKS_URI, "name = 'Trips'"));
        assertEquals("Trips", rowText(0, R.id.notebook_name));
        // The plural count string is used for zero pages too.
        assertEquals(String.format(activity.getString(R.string.page_count_multiple), 0), rowText(0, R.id.page_count));

        dialog = openNewNotebookDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Trips");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(activity.getString(R.string.notebook_already_exists_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(SyncContentProvider.NOTEBOOKS_URI, null));
    }

    @Test
    public void sampleNotebookButtonAddsThreePagesWithThumbnailsToTheDefaultNotebook() {
        addSampleNotebook();

        Cursor notebook = activity.getContentResolver().query(SyncContentProvider.NOTEBOOKS_URI, null, "default_notebook = 1", null, null);
        assertTrue(notebook.moveToFirst());
        long notebookId = notebook.getLong(notebook.getColumnIndex("_id"));
        Cursor pages = activity.getContentResolver().query(SyncContentProvider.PAGES_URI, null, null, null, null);
        assertEquals(3, pages.getCount());
        HashSet<String> names = new HashSet<>();
        while (pages.moveToNext()) {
            names.add(pages.getString(pages.getColumnIndex("_display_name")));
            assertEquals(notebookId, pages.getLong(pages.getColumnIndex("notebook_id")));
            byte[] png = pages.getBlob(pages.getColumnIndex("thumbnail"));
            assertTrue(hasInk(BitmapFactory.decodeByteArray(png, 0, png.length)));
        }
        assertEquals(new HashSet<>(Arrays.asList("I <3 My Sync", "My First List", "Create Something")), names);

        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(activity.getString(R.string.default_notebook_name), rowText(0, R.id.notebook_name));
        assertEquals(String.format(activity.getString(R.string.page_count_multiple), 3), rowText(0, R.id.page_count));
    }

    @Test
    public void deletingSelectedNotebooksRemovesThemAndBlanksTheirPages() {
        addSampleNotebook();
        addNotebook("Trips");

        // A long click starts selection on row 0, and a plain click on row 1 adds it, so both
        // notebooks are deleted together.
        row(0).performLongClick();
        idle();
        row(1).performClick();
        idle();
        activity.findViewById(R.id.menu_item_delete_notebook).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("DeleteDialogFragment")).getDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, count(SyncContentProvider.NOTEBOOKS_URI, null));
        // The three sample pages stay as rows but are blanked: their data, thumbnail, name and
        // notebook become null, and their size becomes 0.
        assertEquals(3, count(SyncContentProvider.PAGES_URI, "_data IS NULL AND thumbnail IS NULL AND _display_name IS NULL"
                + " AND notebook_id IS NULL AND _size = 0"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void aDeleteDialogRebuiltByTheSystemOnlyClosesWhenConfirmed() {
        addSampleNotebook();
        row(0).performLongClick();
        idle();
        activity.findViewById(R.id.menu_item_delete_notebook).performClick();
        idle();
        // Recreates the activity while the delete dialog is shown; the dialog fragment is restored
        // under the same tag.
        activity = controller.recreate().get();
        idle();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("DeleteDialogFragment")).getDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(confirm.isShowing());
        // Confirming closes the restored dialog but leaves the notebook in place, so the count is
        // still 1.
        assertEquals(1, count(SyncContentProvider.NOTEBOOKS_URI, null));
    }

    @Test
    public void sharingANotebookSendsOnePdfOfAllItsPages() throws Exception {
        addSampleNotebook();
        // This page lands in the same notebook as the three sample pages, which gives the
        // four-page PDF checked below.
        new SavePageTask(activity, "Photo", 1000, imagePage()).execute();
        idle();
        addNotebook("Trips");

        row(0).performLongClick();
        idle();
        activity.findViewById(R.id.menu_item_share_notebook).performClick();
        idle();

        // The share action starts a chooser that wraps an ACTION_SEND of a PDF whose stream URI is
        // a local file path.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        PDDocument document = PDDocument.load(new File(pdf.getPath()));
        assertEquals(4, document.getNumberOfPages());
        document.close();
        // Only the chooser was started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        row(1).performLongClick();
        idle();
        activity.findViewById(R.id.menu_item_share_notebook).performClick();
        idle();

        // A notebook with no pages shows a toast instead of starting any activity.
        assertEquals(activity.getString(R.string.notebook_doesnt_have_pages_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog openNewNotebookDialog() {
        // The menu item opens an EditTextDialogFragment, and the dialog is read from that
        // fragment.
        shadowOf(activity).clickMenuItem(R.id.menu_item_new_notebook);
        idle();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("EditTextDialogFragment");
        return (AlertDialog) fragment.getDialog();
    }

    private void addSampleNotebook() {
        activity.findViewById(R.id.sample_notebook_button).performClick();
        idle();
    }

    private void addNotebook(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Inserted straight through the resolver; idle() lets the list show the new row.
        activity.getContentResolver().insert(SyncContentProvider.NOTEBOOKS_URI, values);
        idle();
    }

    private int count(Uri uri, String selection) {
        Cursor cursor = activity.getContentResolver().query(uri, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The holder is null when the position is not laid out, so the assert fails clearly
        // instead of with a null dereference.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * Builds a single-page PDF whose only content is a blank 8 by 8 image rather than stroked
     * paths.
     */
    private static byte[] imagePage() throws Exception {
        PDDocument document = new PDDocument();
        PDPage page = new PDPage();
        document.addPage(page);
        PDPageContentStream stream = new PDPageContentStream(document, page);
        stream.drawImage(LosslessFactory.createFromImage(document, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), 0, 0);
        stream.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        document.save(bytes);
        document.close();
        return bytes.toByteArray();
    }

    private static boolean hasInk(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            // A pixel counts as ink when its alpha is not zero and its colour is not pure white.
            // For example 0xFF000000 counts, while 0x00000000 and 0xFFFFFFFF do not.
            if (pixel >>> 24 != 0 && (pixel & 0xffffff) != 0xffffff) {
                return true;
            }
        }
        return false;
    }
}
