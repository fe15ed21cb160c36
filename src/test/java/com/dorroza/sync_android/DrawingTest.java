/*
 * Robolectric tests that drive the drawing, editing, quick-add and settings screens with simulated
 * touches, menu actions and preference clicks, then check what reaches the content provider and
 * the saved PDF files. Test pages are built as small pdfbox documents by pdf(), and saved pages
 * are read back by paths() through PDDocumentPathParser. runTasksAtOnce makes AsyncTasks run on
 * the calling thread, and idle() drains the main looper so work posted back to it finishes before
 * the asserts. resetEditMode clears a static flag on PagePagerActivity after each test, because
 * static state outlives the activity that set it.
 */
package com.dorroza.sync_android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dorroza.sync.android.SyncPath;
import com.dorroza.sync_android.pdf.parser.Edge;
import com.dorroza.sync_android.pdf.parser.PDDocumentComparator;
import com.dorroza.sync_android.pdf.parser.PDDocumentEdgeDetector;
import com.dorroza.sync_android.pdf.parser.PDDocumentPathParser;
import com.dorroza.sync_android.provider.SyncContentProvider;
import com.dorroza.sync_android.provider.page.PageContentValues;
import com.dorroza.sync_android.task.SavePageTask;
import com.dorroza.sync_android.task.UpdatePageTask;
import com.dorroza.sync_android.ui.BaseActivity;
import com.dorroza.sync_android.ui.CreateActivity;
import com.dorroza.sync_android.ui.MainActivity;
import com.dorroza.sync_android.ui.PagePagerActivity;
import com.dorroza.sync_android.ui.QuickAddActivity;
import com.dorroza.sync_android.ui.SettingsActivity;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import static com.dorroza.sync_android.provider.SyncContentProvider.NOTEBOOKS_URI;
import static com.dorroza.sync_android.provider.SyncContentProvider.PAGES_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    private static final float[] L1 = {20, 20, 180, 20};
    private static final float[] L2 = {20, 60, 180, 60};
    private static final float[] L3 = {20, 100, 180, 100};
    private static final float[] L4 = {20, 140, 180, 140};

    /**
     * The tests assume the provider holds no pages when each test starts, since row(PAGES_URI,
     * null) asserts exactly one row after a single save.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void runTasksAtOnce() {
        // With this executor, execute() runs the background work at once, so execute().get()
        // returns without blocking. Results posted to the main thread still wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetEditMode() {
        // The flag is static, so a value set by the editing test would otherwise carry into later
        // tests.
        PagePagerActivity.onEditMode = false;
    }

    @Test
    public void drawingTwoStrokesSavesAPageOfTwoPathsInTheDefaultNotebook() throws IOException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.action_button).performClick();
        // Robolectric records the started intent but does not launch the activity, so the test
        // builds CreateActivity from that intent itself.
        CreateActivity create = Robolectric.buildActivity(CreateActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View view = drawingView(create);

        menu(create, R.id.menu_item_highlighter);
        // The highlighter stroke is checked below to come back with width 400, and the pen stroke
        // with width 80.
        stroke(view, -40);
        menu(create, R.id.menu_item_pen);
        stroke(view, 0);
        // Lifted outside the page, the last stroke still ends, so undo takes it alone.
        stroke(view, 40, -1);
        menu(create, R.id.menu_item_undo);
        save(create);

        assertTrue(create.isFinishing());
        ContentValues page = row(PAGES_URI, null);
        // row() also asserts that exactly one notebook has default_notebook = 1.
        assertEquals(row(NOTEBOOKS_URI, "default_notebook = 1").getAsLong("_id"), page.getAsLong("notebook_id"));
        // _data holds the saved PDF's file path, which paths() opens as a File.
        List<SyncPath> paths = paths(page.getAsString("_data"));
        assertEquals(2, paths.size());
        assertEquals(400f, paths.get(0).getStrokeWidth(), 0);
        assertEquals(80f, paths.get(1).getStrokeWidth(), 0);
    }

    @Test
    public void editingAPageAndAddingAStrokeSavesItOverWithThreePaths() throws Exception {
        // Builds a page of two pen strokes, then opens it through the pager's edit action and adds
        // a third stroke that must be saved over the same row. Finally it checks that
        // UpdatePageTask reports failure for a blanked row and for an id with no row.
        CreateActivity create = Robolectric.buildActivity(CreateActivity.class).setup().get();
        stroke(drawingView(create), -40);
        stroke(drawingView(create), 0);
        save(create);
        ContentValues page = row(PAGES_URI, null);
        Intent intent = new Intent(context, PagePagerActivity.class)
                .putExtra(PagePagerActivity.EXTRA_NOTEBOOK_URI, ContentUris.withAppendedId(NOTEBOOKS_URI, page.getAsLong("notebook_id")))
                .putExtra(PagePagerActivity.EXTRA_PAGE_URI, ContentUris.withAppendedId(PAGES_URI, page.getAsLong("_id")));
        PagePagerActivity pager = Robolectric.buildActivity(PagePagerActivity.class, intent).setup().get();
        // Lets the pager finish loading the page before the edit menu action runs.
        idle();

        menu(pager, R.id.menu_item_edit);
        CreateActivity edit = Robolectric.buildActivity(CreateActivity.class, shadowOf(pager).getNextStartedActivity()).setup().get();
        // The editor must open with the stored strokes already drawn before a new stroke is added.
        PagesTest.assertInkOnWhite(drawingView(edit));
        stroke(drawingView(edit), 40);
        save(edit);

        // Saving from the editor leaves the static edit flag set; resetEditMode clears it.
        assertTrue(PagePagerActivity.onEditMode);
        assertEquals(3, paths(row(PAGES_URI, null).getAsString("_data")).size());

        // Failure is reported as the pages URI with id -1, not as an exception.
        Uri failed = ContentUris.withAppendedId(PAGES_URI, -1);
        PageContentValues deleted = new PageContentValues();
        deleted.setValuesToDelete();
        // Blanks the existing row with setValuesToDelete. An update of that id then fails in the
        // same way as an update of id 99, which has no row.
        resolver.update(ContentUris.withAppendedId(PAGES_URI, page.getAsLong("_id")), deleted.values(), null, null);
        assertEquals(failed, new UpdatePageTask(context, page.getAsLong("_id"), pdf(2, L1)).execute().get());
        assertEquals(failed, new UpdatePageTask(context, 99, pdf(2, L1)).execute().get());
    }

    @Test
    public void quickAddPutsAPageMarkedAlongAnEdgeIntoThatEdgesNotebook() throws Exception {
        ContentValues values = new ContentValues();
        values.put("name", "Left");
        long notebookId = ContentUris.parseId(resolver.insert(NOTEBOOKS_URI, values));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.settings_fragment, R.string.quick_add_preference_key);
        QuickAddActivity quickAdd = Robolectric.buildActivity(QuickAddActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        Preference left = click(quickAdd, R.id.quick_add_fragment, R.string.left_edge_preference_key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();

        assertEquals("Left", left.getSummary());
        Uri page = save(new SavePageTask(context, "Marked", 1000, pdf(10, new float[]{5, 0, 5, 300})));
        assertEquals(notebookId, (long) row(page, null).getAsLong("notebook_id"));
    }

    @Test
    public void aContinuedDevicePageReplacesTheEarlierOneOnlyWithCombineDuplicatesOn() throws Exception {
        ContentValues values = new ContentValues();
        values.put("address", "00:11:22:33:44:55");
        long deviceId = ContentUris.parseId(resolver.insert(SyncContentProvider.DEVICES_URI, values));

        // The device pages are stroked L1,L2, then L1..L3, then L1..L4. All but the last stroke of
        // each page begin the next one.
        Uri first = saveFromDevice(deviceId, 1000, pdf(2, L1, L2));
        Uri second = saveFromDevice(deviceId, 2000, pdf(2, L1, L2, L3));
        assertTrue(hasData(first));
        assertTrue(hasData(second));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The first two saves happen before this click, so both kept their data. Saves after it
        // combine continued pages.
        click(settings, R.id.settings_fragment, R.string.combine_duplicate_pages_preference_key);
        Uri third = saveFromDevice(deviceId, 3000, pdf(2, L1, L2, L3, L4));

        assertTrue(hasData(first));
        // Only the second page loses its data, although the first page's L1 also begins the third
        // page.
        assertFalse(hasData(second));
        assertTrue(hasData(third));
    }

    @Test
    public void edgeDetectorNamesTheSideWithAMarkAlongItsWholeLengthBetweenTheCorners() {
        // On the 200 by 300 bitmap, a side mark must run from 12 to 288 along its length. Ending
        // at 287 leaves it one pixel short, which gives NONE.
        assertEquals(Edge.TOP, edge(12, 0, 188, 5));
        assertEquals(Edge.LEFT, edge(0, 12, 5, 288));
        assertEquals(Edge.BOTTOM, edge(12, 295, 188, 300));
        assertEquals(Edge.RIGHT, edge(195, 12, 200, 288));
        assertEquals(Edge.NONE, edge(0, 12, 5, 287));

        // A blank bitmap of a different shape also yields NONE.
        PDDocumentEdgeDetector wide = new PDDocumentEdgeDetector(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888));
        wide.detectEdge();
        assertEquals(Edge.NONE, wide.getEdge());
    }

    @Test
    public void comparatorTakesAPageAsContinuedWhenAllButItsLastStrokeBeginTheNewOne() throws IOException {
        // Old L1,L4 versus new L1,L2,L3: all old strokes but the last (L1) begin the new page, so
        // it counts as continued.
        assertTrue(continues(pdf(2, L1, L4), pdf(2, L1, L2, L3)));
        // Old L2,L1 fails because its first stroke, L2, does not match the new page's first
        // stroke, L1.
        assertFalse(continues(pdf(2, L2, L1), pdf(2, L1, L2, L3)));
        // Pages with equal strokes and equal stroke counts do not count as continued.
        assertFalse(continues(pdf(2, L1, L2), pdf(2, L1, L2)));
        // A one-stroke old page is not taken as continued by a page that shares that stroke.
        assertFalse(continues(pdf(2, L1), pdf(2, L1, L2)));
    }

    @Test
    public void savePageTaskReturnsIdMinusOneAndStoresNothingWhenItCannotSave() throws Exception {
        // Three failing inputs: no bytes, a negative creation time, and bytes that do not parse as
        // a PDF. Each returns id -1, leaves no page row and sends no broadcast.
        Uri failed = ContentUris.withAppendedId(PAGES_URI, -1);
        assertEquals(failed, save(new SavePageTask(context, "Page", 1000, null)));
        assertEquals(failed, save(new SavePageTask(context, "Page", -1, pdf(2, L1))));
        assertEquals(failed, save(new SavePageTask(context, "Page", 1000, "not a pdf".getBytes())));

        Cursor pages = resolver.query(PAGES_URI, null, null, null, null);
        assertEquals(0, pages.getCount());
        pages.close();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View drawingView(CreateActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.create_fragment).getView();
    }

    /**
     * The default lift point equals the move point, so the stroke is a straight 80-pixel line
     * through the centre, shifted vertically by dy.
     */
    private static void stroke(View view, float dy) {
        stroke(view, dy, view.getWidth() / 2f + 40);
    }

    /**
     * Sends down, move and up events. upX lets the lift fall outside the view, such as -1, while
     * the stroke still ends there.
     */
    private static void stroke(View view, float dy, float upX) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f + dy;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x - 40, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, upX, y, 0));
    }

    private static void menu(BaseActivity activity, int id) {
        // Runs the toolbar menu action as if it were tapped, with no menu drawn.
        activity.getToolbar().getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Saving is triggered by clicking each ImageButton child of the toolbar, not by a view id.
     * idle() then runs the posted save results.
     */
    private static void save(CreateActivity activity) {
        Toolbar toolbar = activity.getToolbar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
    }

    /**
     * Clicks the preference's row in the fragment's list, so the fragment's own item handling
     * runs. The first idle() lets the fragment build its list, and the second lets the click's
     * effects finish.
     */
    private static Preference click(BaseActivity activity, int fragmentId, int keyId) {
        idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(fragmentId);
        Preference preference = fragment.findPreference(activity.getString(keyId));
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, 0);
            }
        }
        idle();
        return preference;
    }

    private ContentValues row(Uri uri, String selection) {
        // Asserts that exactly one row matches, then copies that row into ContentValues so the
        // cursor can be closed.
        Cursor cursor = resolver.query(uri, null, selection, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        cursor.close();
        return values;
    }

    private boolean hasData(Uri page) {
        return row(page, null).get("_data") != null;
    }

    private Uri save(SavePageTask task) throws Exception {
        // The returned URI ends in -1 when the task could not save.
        Uri uri = (Uri) task.execute().get();
        idle();
        return uri;
    }

    private Uri saveFromDevice(long deviceId, long created, byte[] pdf) throws Exception {
        SavePageTask task = new SavePageTask(context, "Page " + created, created, pdf);
        // The device id is set on the task before it runs, so the page is saved as coming from
        // that device.
        task.setDeviceId(deviceId);
        return save(task);
    }

    private static List<SyncPath> paths(String file) throws IOException {
        // Only page 0 of the stored PDF is parsed.
        PDDocument document = PDDocument.load(new File(file));
        PDDocumentPathParser parser = new PDDocumentPathParser(document.getPage(0));
        parser.parsePage();
        document.close();
        return parser.getPaths();
    }

    /**
     * Builds a one-page 200 by 300 PDF in memory. Every line shares one stroke width and is
     * stroked as a separate path, in argument order.
     */
    private static byte[] pdf(float width, float[]... lines) throws IOException {
        PDDocument document = new PDDocument();
        PDPage page = new PDPage(new PDRectangle(200, 300));
        document.addPage(page);
        PDPageContentStream stream = new PDPageContentStream(document, page);
        stream.setLineWidth(width);
        for (float[] line : lines) {
            stream.moveTo(line[0], line[1]);
            stream.lineTo(line[2], line[3]);
            stream.stroke();
        }
        stream.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        document.save(bytes);
        document.close();
        return bytes.toByteArray();
    }

    private static boolean continues(byte[] oldPage, byte[] newPage) throws IOException {
        // True when the comparator treats oldPage as an earlier version of newPage.
        return PDDocumentComparator.documentIsPreviousVersion(PDDocument.load(oldPage), PDDocument.load(newPage));
    }

    private static Edge edge(int left, int top, int right, int bottom) {
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        // A default Paint fills opaque black, and every other pixel stays transparent.
        new Canvas(bitmap).drawRect(left, top, right, bottom, new Paint());
        PDDocumentEdgeDetector detector = new PDDocumentEdgeDetector(bitmap);
        detector.detectEdge();
        return detector.getEdge();
    }
}
