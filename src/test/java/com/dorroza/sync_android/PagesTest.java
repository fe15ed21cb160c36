/*
 * Robolectric UI tests that drive the notebook app from its main screen. Each test starts by
 * creating the sample notebook, then taps list rows, long-presses grid items to open the
 * contextual action bar, answers alert dialogs, and builds each next activity by hand from the
 * intent the previous one recorded. Background tasks run inline and the main looper is idled after
 * every interaction, so each assertion sees settled state. Page rows are checked directly through
 * the content provider. Shared files are opened and checked by format: PNG header and width, PDF
 * page count with drawn paths on every page, or an MP4 ftyp box.
 */
package com.dorroza.sync_android;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dorroza.sync_android.adapter.PagesGridAdapter;
import com.dorroza.sync_android.pdf.parser.PDDocumentPathParser;
import com.dorroza.sync_android.provider.SyncContentProvider;
import com.dorroza.sync_android.ui.MainActivity;
import com.dorroza.sync_android.ui.PagePagerActivity;
import com.dorroza.sync_android.ui.PagesGridActivity;
import com.dorroza.sync_android.ui.SearchActivity;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Built in setup; its content resolver serves every provider query in these tests, and its
     * notebook list is where most flows begin.
     */
    private MainActivity mMain;

    @Before
    public void startWithSampleNotebook() {
        // Runs AsyncTask work on the calling thread, so tasks started by the activities finish
        // inside the call that starts them instead of waiting in an executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() carries the activity through create, start and resume, so its views exist before
        // the button below is clicked.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Every test relies on the sample notebook this creates: the later assertions expect it as
        // the first notebook row, titled My Notebook and holding three pages.
        mMain.findViewById(R.id.sample_notebook_button).performClick();
        idle();
    }

    @Test
    public void tappingANotebookOpensItsPagesWithTheCount() {
        PagesGridActivity grid = openGrid();
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        // The subtitle uses the page count, which is singular for one page ("1 page", checked
        // after deletion).
        assertEquals("3 pages", grid.getSupportActionBar().getSubtitle());
        assertEquals("My Notebook", grid.getTitle());
    }

    /**
     * The 720dp-wide qualifier selects the dual-pane layout. There, tapping a notebook fills the
     * detail container in the same activity instead of starting PagesGridActivity, and the grid
     * activity launched on its own finishes at once.
     */
    @Test
    @Config(qualifiers = "w720dp-h1024dp")
    public void dualPaneShowsTheGridBesideTheList() {
        // In dual pane the main layout holds two recyclers, so the notebook list is looked up
        // inside R.id.container, not the detail container.
        tap((RecyclerView) mMain.findViewById(R.id.container).findViewById(R.id.recycler), 0);
        assertNull(shadowOf(mMain).getNextStartedActivity());
        RecyclerView recycler = mMain.findViewById(R.id.detail_container).findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("3 pages", mMain.getSupportActionBar().getSubtitle());
        assertTrue(Robolectric.buildActivity(PagesGridActivity.class).setup().get().isFinishing());
    }

    @Test
    public void gridDeletesAndMovesSelectedPages() {
        PagesGridActivity grid = openGrid();
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        // Ids are captured before deletion because the adapter positions shift once rows are
        // removed.
        long first = recycler.getAdapter().getItemId(0);
        long second = recycler.getAdapter().getItemId(1);
        select(recycler, 0, 1);
        action(grid, R.id.menu_item_delete);
        // Delete asks for confirmation; nothing changes until the positive button is clicked.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals("1 page", grid.getSupportActionBar().getSubtitle());
        // Deleted pages keep their rows, but the display name, file path and notebook are all
        // cleared, so the query still finds them with three nulls.
        assertArrayEquals(new String[]{null, null, null}, page(first, "_display_name", "_data", "notebook_id"));
        assertArrayEquals(new String[]{null, null, null}, page(second, "_display_name", "_data", "notebook_id"));

        // A second notebook gives the move dialog a target. Picking its first entry must reassign
        // the page to this notebook, after which the grid no longer shows it.
        long other = ContentUris.parseId(newNotebook("Work"));
        long last = recycler.getAdapter().getItemId(0);
        select(recycler, 0);
        action(grid, R.id.menu_item_move_to);
        pick(latestAlert(), 0);
        assertEquals(String.valueOf(other), page(last, "notebook_id")[0]);
        assertEquals(0, recycler.getAdapter().getItemCount());
    }

    @Test
    public void gridSharesOnePageAsPngPdfOrVideoAndSeveralAsOnePdf() throws Exception {
        PagesGridActivity grid = openGrid();
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        // The type index follows the order of the chooser list and the MIME table in assertShared:
        // 0 PNG, 1 PDF, 2 MP4. Selection is redone each pass because sharing ends selection mode.
        for (int type = 0; type < 3; type++) {
            select(recycler, 0);
            action(grid, R.id.menu_item_share);
            pick(latestAlert(), type);
            assertShared(grid, type, 1);
        }

        // With two pages selected, no type dialog is answered: the share goes straight to one PDF.
        // assertShared is therefore called with type 1 and 2 pages.
        select(recycler, 0, 2);
        action(grid, R.id.menu_item_share);
        assertShared(grid, 1, 2);
    }

    @Test
    public void viewerSwipesSharesRenamesMovesAndDeletes() throws Exception {
        PagesGridActivity grid = openGrid();
        PagesGridAdapter adapter = (PagesGridAdapter) ((RecyclerView) grid.findViewById(R.id.recycler)).getAdapter();
        // Names and ids are read up front because the rename, move and deletes below change what
        // the adapter returns.
        String[] names = {adapter.getPageName(0), adapter.getPageName(1), adapter.getPageName(2)};
        long[] ids = {adapter.getItemId(0), adapter.getItemId(1), adapter.getItemId(2)};
        tap((RecyclerView) grid.findViewById(R.id.recycler), 1);
        // Robolectric records started intents instead of launching them, so the viewer is built
        // from the recorded intent.
        PagePagerActivity viewer = Robolectric.buildActivity(PagePagerActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        idle();
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        // The viewer must open on the tapped page (position 1), not on the first page.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(names[1], viewer.getTitle());
        assertInkOnWhite(pager);
        // smoothScroll is false, so the page change and the title update happen without animation.
        pager.setCurrentItem(2, false);
        idle();
        assertEquals(names[2], viewer.getTitle());

        for (int type = 0; type < 3; type++) {
            shadowOf(viewer).clickMenuItem(R.id.menu_item_share);
            idle();
            pick(latestAlert(), type);
            assertShared(viewer, type, 1);
        }

        shadowOf(viewer).clickMenuItem(R.id.menu_item_rename);
        idle();
        AlertDialog rename = latestAlert();
        ((EditText) rename.findViewById(R.id.edit_text)).setText("Renamed page");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Renamed page", page(ids[2], "_display_name")[0]);
        assertEquals("Renamed page", viewer.getTitle());

        // Moving the current page to another notebook removes it from the pager, which drops from
        // three pages to two.
        long other = ContentUris.parseId(newNotebook("Work"));
        shadowOf(viewer).clickMenuItem(R.id.menu_item_move_to);
        idle();
        pick(latestAlert(), 0);
        assertEquals(String.valueOf(other), page(ids[2], "notebook_id")[0]);
        assertEquals(2, pager.getAdapter().getCount());

        // The two remaining pages are deleted one by one. The viewer must keep running after the
        // first delete and finish after the second removes its last page.
        for (int left = 1; left >= 0; left--) {
            shadowOf(viewer).clickMenuItem(R.id.menu_item_delete);
            idle();
            latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(left == 0, viewer.isFinishing());
        }
        // Only ids 0 and 1 are checked here, because page 2 was moved to the other notebook before
        // the deletes.
        assertArrayEquals(new String[]{null, null}, page(ids[0], "notebook_id", "_data"));
        assertArrayEquals(new String[]{null, null}, page(ids[1], "notebook_id", "_data"));
    }

    @Test
    public void aGoneNotebookOpensEmptyAndAPageWithoutItsFileIsNotSharedAsPdf() {
        // A notebook URI whose row was deleted must still open the grid, empty, rather than
        // finishing the activity.
        Uri gone = newNotebook("Gone");
        mMain.getContentResolver().delete(gone, null, null);
        PagesGridActivity empty = Robolectric.buildActivity(PagesGridActivity.class, new Intent(mMain, PagesGridActivity.class).putExtra(PagesGridActivity.EXTRA_NOTEBOOK_URI, gone)).setup().get();
        assertFalse(empty.isFinishing());

        PagesGridActivity grid = openGrid();
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        // Deleting the file behind the first page's _data path makes its PDF export fail. The
        // viewer and then the grid must each show the exporting_failed toast and start no chooser.
        assertTrue(new File(page(recycler.getAdapter().getItemId(0), "_data")[0]).delete());
        tap(recycler, 0);
        PagePagerActivity viewer = Robolectric.buildActivity(PagePagerActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        idle();
        shadowOf(viewer).clickMenuItem(R.id.menu_item_share);
        idle();
        pick(latestAlert(), 1);
        assertEquals(mMain.getString(R.string.exporting_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(viewer).getNextStartedActivity());

        // Resetting the toast record ensures the second assertion can't pass on the toast left by
        // the viewer.
        ShadowToast.reset();
        select(recycler, 0);
        action(grid, R.id.menu_item_share);
        pick(latestAlert(), 1);
        assertEquals(mMain.getString(R.string.exporting_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(grid).getNextStartedActivity());
    }

    @Test
    public void searchFindsAPageByPartOfItsNameAndOpensIt() {
        shadowOf(mMain).clickMenuItem(R.id.menu_item_search);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
        idle();
        SearchView field = find(search.getWindow().getDecorView(), SearchView.class);
        RecyclerView results = search.findViewById(R.id.recycler);
        field.setQuery("zzz", false);
        // idleFor advances the looper clock by 100 ms, so work the search posts with a delay runs
        // too, not only work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_view).getVisibility());

        // "irst Li" lies inside "My First List", so the search must match any part of a page name,
        // not only its start.
        field.setQuery("irst Li", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, results.getAdapter().getItemCount());
        tap(results, 0);
        PagePagerActivity viewer = Robolectric.buildActivity(PagePagerActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("My First List", viewer.getTitle());
    }

    /**
     * Taps the first notebook and checks the recorded intent: it must target PagesGridActivity and
     * carry that notebook's provider URI, built from the adapter's item id. The grid is then built
     * from that same intent.
     */
    private PagesGridActivity openGrid() {
        RecyclerView notebooks = mMain.findViewById(R.id.recycler);
        tap(notebooks, 0);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(PagesGridActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ContentUris.withAppendedId(SyncContentProvider.NOTEBOOKS_URI, notebooks.getAdapter().getItemId(0)), intent.getParcelableExtra(PagesGridActivity.EXTRA_NOTEBOOK_URI));
        PagesGridActivity grid = Robolectric.buildActivity(PagesGridActivity.class, intent).setup().get();
        idle();
        return grid;
    }

    /**
     * Inserts straight through the provider and idles, so observers such as the move dialog's
     * notebook list see the new row.
     */
    private Uri newNotebook(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        Uri uri = mMain.getContentResolver().insert(SyncContentProvider.NOTEBOOKS_URI, values);
        idle();
        return uri;
    }

    /**
     * Reads one page row by id and returns the requested columns as strings, in the order asked.
     * SQL NULL comes back as Java null, which the deleted-page checks compare against. The row
     * must exist.
     */
    private String[] page(long id, String... columns) {
        Cursor cursor = mMain.getContentResolver().query(ContentUris.withAppendedId(SyncContentProvider.PAGES_URI, id), columns, null, null, null);
        cursor.moveToFirst();
        String[] values = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            values[i] = cursor.getString(i);
        }
        cursor.close();
        return values;
    }

    /**
     * Long-pressing the first position starts selection mode. The tests rely on plain taps then
     * adding further positions to the selection.
     */
    private static void select(RecyclerView recycler, int first, int... more) {
        recycler.findViewHolderForAdapterPosition(first).itemView.performLongClick();
        for (int position : more) {
            tap(recycler, position);
        }
        idle();
    }

    private static void action(Activity activity, int itemId) {
        // Selection-mode actions live in the contextual action bar. The shown ActionBarContextView
        // is found in the window, and the item is run through its ActionMenuView's menu.
        View bar = find(activity.getWindow().getDecorView(), ActionBarContextView.class);
        find(bar, ActionMenuView.class).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /**
     * Depth-first search that returns the first view of the type that is also shown, skipping
     * hidden matches such as an inactive bar. Returns null when nothing matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // performItemClick needs a row view. The row is built from the list's adapter, so the
        // click works even when the list has no laid-out children.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /**
     * Checks that the chooser wraps an ACTION_SEND whose MIME type matches the type index. It then
     * reads the streamed file through the URI's path and checks the content for that format.
     */
    private static void assertShared(Activity activity, int type, int pages) throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(new String[]{"image/png", "application/pdf", "video/mp4"}[type], send.getType());
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        if (type == 0) {
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));
            // A shared PNG decodes to a bitmap 1500 pixels wide.
            assertEquals(1500, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
        } else if (type == 1) {
            PDDocument pdf = PDDocument.load(bytes);
            assertEquals(pages, pdf.getNumberOfPages());
            for (PDPage page : pdf.getPages()) {
                // Every page of the PDF must contain at least one vector path, so the export
                // carries the ink and not blank pages.
                PDDocumentPathParser parser = new PDDocumentPathParser(page);
                parser.parsePage();
                assertFalse(parser.getPaths().isEmpty());
            }
            pdf.close();
        } else {
            // An MP4 file starts with a 4-byte box size followed by the ASCII box type ftyp at
            // bytes 4 to 7.
            assertEquals("ftyp", new String(bytes, 4, 4, "US-ASCII"));
        }
    }

    /**
     * Draws the view and checks that it shows mostly white with dark ink on it.
     */
    static void assertInkOnWhite(View view) {
        // The bitmap matches the view's current size, so the view must already be laid out; a zero
        // width or height would fail here.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[view.getWidth() * view.getHeight()];
        bitmap.getPixels(pixels, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
        int white = 0;
        int dark = 0;
        for (int pixel : pixels) {
            // White counts only exact opaque white. Dark counts opaque pixels whose red, green and
            // blue sum below 192: (60,60,60) sums to 180 and counts, while (70,70,70) sums to 210
            // and does not.
            white += pixel == Color.WHITE ? 1 : 0;
            dark += Color.alpha(pixel) == 255 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 192 ? 1 : 0;
        }
        // Strictly more than half must be white: for a 100x100 view, 5001 of 10000 pixels.
        assertTrue(white > pixels.length / 2);
        assertTrue(dark > 0);
    }

    private static void tap(RecyclerView recycler, int position) {
        // Needs the row to be bound at that position; with no view holder there, the call throws.
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static void idle() {
        // Runs everything already queued on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
