/*
 * Robolectric tests for the sync content provider and its database helper, run against the real
 * provider through the application's ContentResolver. They check that a fresh database and
 * databases upgraded from versions 9 and 10 reach the same version-11 schema. They also check that
 * inserts and updates reject missing, unknown or malformed values with IllegalArgumentException
 * messages, matched by prefix. Further tests cover the default notebook, device lookups, page
 * files deleted or served by the provider, and the name and sync-key helpers. Helper methods build
 * a minimal valid page, count rows through queries, and read table_info and sqlite_master to
 * compare schemas.
 */
package com.dorroza.sync_android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dorroza.sync_android.misc.Files;
import com.dorroza.sync_android.provider.SyncContentProvider;
import com.dorroza.sync_android.provider.SyncDatabaseHelper;
import com.dorroza.sync_android.provider.device.DeviceColumns;
import com.dorroza.sync_android.provider.notebook.NotebookColumns;
import com.dorroza.sync_android.provider.page.PageColumns;
import com.dorroza.sync_android.provider.page.PageContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.dorroza.sync_android.provider.SyncContentProvider.DEVICES_URI;
import static com.dorroza.sync_android.provider.SyncContentProvider.NOTEBOOKS_URI;
import static com.dorroza.sync_android.provider.SyncContentProvider.PAGES_URI;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * A well-formed address of six colon-separated hex pairs; the device tests also use it to show
     * that a query by address creates the device.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void freshAndUpgradedDatabasesEndAtTheSameSchema() {
        SQLiteDatabase fresh = new SyncDatabaseHelper(context).getWritableDatabase();
        assertEquals(11, fresh.getVersion());
        assertEquals(columns(PageColumns.ALL_COLUMNS), tableColumns(fresh, "pages"));
        // _count and file_count appear in the notebook column list but are not stored in the
        // table, so they are removed before comparing.
        assertEquals(columns(NotebookColumns.ALL_COLUMNS, "_count", "file_count"), tableColumns(fresh, "notebooks"));
        assertEquals(columns(DeviceColumns.ALL_COLUMNS), tableColumns(fresh, "devices"));

        // For each earlier version, a database is created at that version with one notebook row,
        // closed, then reopened at version 11 so the helper runs its upgrade.
        for (int version : new int[] {9, 10}) {
            // Each version uses its own file, so the two upgrades don't share a database.
            SyncDatabaseHelper old = new SyncDatabaseHelper(context, version, "v" + version + ".db");
            old.getWritableDatabase().execSQL("INSERT INTO notebooks (name) VALUES ('Kept')");
            old.close();

            SQLiteDatabase upgraded = new SyncDatabaseHelper(context, 11, "v" + version + ".db").getWritableDatabase();
            assertEquals(11, upgraded.getVersion());
            // The schema comparison covers type, name and SQL of every sqlite_master entry, so the
            // upgrade must produce definitions identical to a fresh create.
            assertEquals(schema(fresh), schema(upgraded));
            // The 'Kept' row survives the upgrade from version 10 but not the one from version 9,
            // so 1 and 0 rows are expected respectively.
            assertEquals(version == 10 ? 1 : 0, rows(upgraded.rawQuery("SELECT * FROM notebooks WHERE name = 'Kept'", null)));
            upgraded.close();
        }
    }

    @Test
    public void insertsNeedTheirRequiredValues() {
        assertRejected("Name is required", () -> resolver.insert(NOTEBOOKS_URI, new ContentValues()));
        // An empty name is refused with the same message as a missing one.
        assertRejected("Name is required", () -> resolver.insert(NOTEBOOKS_URI, values("name", "")));

        // Each of the five required page keys is dropped in turn from an otherwise valid page. The
        // parallel messages array gives the error prefix expected for each key.
        String[] keys = {"_display_name", "date_added", "_size", "thumbnail", "_data"};
        String[] messages = {"Name is required", "Created date is required", "Size is required",
                "Thumbnail is required", "Data is required"};
        for (int i = 0; i < keys.length; i++) {
            // A fresh map is built for each key, so only one key is missing at a time.
            ContentValues page = page("/none");
            page.remove(keys[i]);
            assertRejected(messages[i], () -> resolver.insert(PAGES_URI, page));
        }

        ContentValues page = page("/none");
        // device_id 99 names no device row. The final count shows that no rejected insert in this
        // test wrote a page.
        page.put("device_id", 99);
        assertRejected("Device id does not exist", () -> resolver.insert(PAGES_URI, page));
        assertEquals(0, count(PAGES_URI, null));
    }

    @Test
    public void unknownKeysColumnsAndUrisAreRefused() {
        // title and file_count are refused as insert keys even though other tests read both from
        // query results, so a queryable column is not necessarily writable.
        ContentValues withTitle = page("/none");
        withTitle.put("title", "t");
        assertRejected("Invalid key", () -> resolver.insert(PAGES_URI, withTitle));
        assertRejected("Invalid key", () -> resolver.insert(NOTEBOOKS_URI, values("file_count", 1)));
        ContentValues device = values("address", ADDRESS);
        device.put("serial", 1);
        assertRejected("Invalid key", () -> resolver.insert(DEVICES_URI, device));

        Uri pageUri = resolver.insert(PAGES_URI, page("/none"));
        // date_added and default_notebook can be given at insert but not changed by update.
        // synchronization_key is refused in a bulk page update.
        assertRejected("Invalid key", () -> resolver.update(pageUri, values("date_added", 1L), null, null));
        assertRejected("Invalid key", () -> resolver.update(PAGES_URI, values("synchronization_key", "k"), null, null));
        assertRejected("Invalid key", () -> resolver.update(NOTEBOOKS_URI, values("default_notebook", 1), null, null));

        assertRejected("Unknown columns in projection", () -> resolver.query(PAGES_URI, new String[] {"name"}, null, null, null));
        assertRejected("Unknown columns in projection", () -> resolver.query(DEVICES_URI, new String[] {"_data"}, null, null, null));

        // A non-numeric id segment matches no URI pattern. query reports "Unknown Uri" while
        // update, insert and delete report "Unknown URI", and because messages are matched by
        // prefix, the case must match.
        Uri bad = Uri.withAppendedPath(PAGES_URI, "abc");
        assertRejected("Unknown Uri", () -> resolver.query(bad, null, null, null, null));
        assertRejected("Unknown URI", () -> resolver.update(bad, values("cloud", 1), null, null));
        // Insert and delete are refused on a single-page URI as well.
        assertRejected("Unknown URI", () -> resolver.insert(pageUri, page("/none")));
        assertRejected("Unknown URI", () -> resolver.delete(pageUri, null, null));
    }

    @Test
    public void notebookNamesAreUniqueAndUpdatesAreChecked() {
        resolver.insert(NOTEBOOKS_URI, values("name", "Trips"));
        assertRejected("Name must be unique", () -> resolver.insert(NOTEBOOKS_URI, values("name", "Trips")));

        Uri home = resolver.insert(NOTEBOOKS_URI, values("name", "Home"));
        // The uniqueness message differs between insert and update.
        assertRejected("Name of notebook must be unique", () -> resolver.update(home, values("name", "Trips"), null, null));
        // A name update is refused when the value is empty, is not a string, or is an explicit
        // null.
        assertRejected("Invalid name value", () -> resolver.update(home, values("name", ""), null, null));
        assertRejected("Invalid name value", () -> resolver.update(home, values("name", 5), null, null));
        ContentValues noName = new ContentValues();
        noName.putNull("name");
        assertRejected("Invalid name value", () -> resolver.update(home, noName, null, null));
        // date_modified must be a non-negative Long: a negative Long is refused, and so is the
        // Integer 5 even though it is positive.
        assertRejected("Invalid modified value", () -> resolver.update(home, values("date_modified", -1L), null, null));
        assertRejected("Invalid modified value", () -> resolver.update(home, values("date_modified", 5), null, null));

        ContentValues rename = values("name", "Work");
        rename.put("date_modified", 7L);
        // A rename with a Long timestamp changes exactly one row. The count of two shows the
        // refused calls added no notebook.
        assertEquals(1, resolver.update(home, rename, null, null));
        assertEquals(1, count(NOTEBOOKS_URI, "name = 'Work' AND date_modified = 7"));
        assertEquals(2, count(NOTEBOOKS_URI, null));
    }

    @Test
    public void oneDefaultNotebookTakesPagesWithoutANotebook() {
        // getLocalContentProvider returns the in-process provider instance, which exposes
        // getDefaultNotebookUri directly.
        SyncContentProvider provider = (SyncContentProvider) resolver
                .acquireContentProviderClient(SyncContentProvider.AUTHORITY).getLocalContentProvider();
        ContentValues inbox = values("name", "Inbox");
        inbox.put("default_notebook", 1);
        Uri defaultUri = resolver.insert(NOTEBOOKS_URI, inbox);
        assertEquals(defaultUri, provider.getDefaultNotebookUri());
        // After this insert, exactly one notebook carries the name from the default_notebook_name
        // resource.
        assertEquals(1, count(NOTEBOOKS_URI, "name = '" + context.getString(R.string.default_notebook_name) + "'"));
        ContentValues second = values("name", "Other");
        second.put("default_notebook", 1);
        // Only one notebook may be flagged as default.
        assertRejected("Default notebook already exists", () -> resolver.insert(NOTEBOOKS_URI, second));

        Uri empty = resolver.insert(NOTEBOOKS_URI, values("name", "Empty"));
        // A page inserted without notebook_id goes to the default notebook. Its date_modified
        // equals its date_added of 1000, and its title equals its display name, Page.
        Cursor page = resolver.query(resolver.insert(PAGES_URI, page("/none")), null, null, null, null);
        page.moveToFirst();
        assertEquals(ContentUris.parseId(defaultUri), page.getLong(page.getColumnIndex("notebook_id")));
        assertEquals(1000, page.getLong(page.getColumnIndex("date_modified")));
        assertEquals("Page", page.getString(page.getColumnIndex("title")));

        // Sorted by id, the first row has file_count 1 for the page just added, and the Empty
        // notebook follows with 0.
        Cursor notebooks = resolver.query(NOTEBOOKS_URI, new String[] {"_id", "file_count"}, null, null, "notebooks._id");
        notebooks.moveToFirst();
        assertEquals(1, notebooks.getInt(1));
        notebooks.moveToNext();
        assertEquals(ContentUris.parseId(empty), notebooks.getLong(0));
        assertEquals(0, notebooks.getInt(1));
    }

    @Test
    public void deviceAddressesAreCheckedAndAnAddressLookupCreatesTheDevice() {
        assertRejected("Device address is required", () -> resolver.insert(DEVICES_URI, values("name", "Pad")));
        // "00:11:22" has only three pairs, so it fails the address check.
        assertRejected("Invalid device address", () -> resolver.insert(DEVICES_URI, values("address", "00:11:22")));

        // No device has been inserted, yet a query with "address = ?" and a valid address returns
        // a row. The lookup creates a device with DEFAULT_NAME, auto_download 1 and
        // remove_deleted_pages 0.
        Cursor device = resolver.query(DEVICES_URI, null, "address = ?", new String[] {ADDRESS}, null);
        assertTrue(device.moveToFirst());
        long id = device.getLong(device.getColumnIndex("_id"));
        assertEquals(DeviceColumns.DEFAULT_NAME, device.getString(device.getColumnIndex("name")));
        assertEquals(1, device.getInt(device.getColumnIndex("auto_download")));
        assertEquals(0, device.getInt(device.getColumnIndex("remove_deleted_pages")));

        // A second lookup, this time with an explicit projection, returns the same id instead of
        // creating another device.
        device = resolver.query(DEVICES_URI, DeviceColumns.ALL_COLUMNS, "address = ?", new String[] {ADDRESS}, null);
        device.moveToFirst();
        assertEquals(id, device.getLong(device.getColumnIndex("_id")));
        // A malformed address, or an address-like value in another column's selection, returns
        // nothing and creates no device, so exactly one device exists.
        assertEquals(0, rows(resolver.query(DEVICES_URI, null, "address = ?", new String[] {"nope"}, null)));
        assertEquals(0, rows(resolver.query(DEVICES_URI, null, "name = ?", new String[] {"11:22:33:44:55:66"}, null)));
        assertEquals(1, count(DEVICES_URI, null));

        ContentValues page = page("/none");
        // The id of the device created by the lookup is accepted as a page's device_id.
        page.put("device_id", id);
        resolver.insert(PAGES_URI, page);
        assertEquals(1, count(PAGES_URI, "device_id = " + id));
    }

    /**
     * Each update targets a single-row URI with an OR selection that matches every row; a second
     * row exists for pages and devices. Exactly 1 changed row shows the selection is combined with
     * the id, so the OR can't widen the update.
     */
    @Test
    public void updatingOneRowWithAnOrSelectionChangesOnlyThatRow() {
        Uri page = resolver.insert(PAGES_URI, page("/none"));
        resolver.insert(PAGES_URI, page("/none"));
        assertEquals(1, resolver.update(page, values("cloud", 1), "cloud = 1 OR cloud = 0", null));
        Uri notebook = resolver.insert(NOTEBOOKS_URI, values("name", "A"));
        assertEquals(1, resolver.update(notebook, values("date_modified", 7L), "default_notebook = 0 OR default_notebook = 1", null));
        Uri device = resolver.insert(DEVICES_URI, values("address", ADDRESS));
        resolver.insert(DEVICES_URI, values("address", "11:22:33:44:55:66"));
        assertEquals(1, resolver.update(device, values("name", "Pad"), "auto_download = 1 OR auto_download = 0", null));
    }

    @Test
    public void settingDataToNullDeletesThePageFile() throws Exception {
        File file = pageFile("a");
        Uri pageUri = resolver.insert(PAGES_URI, page(file.getPath()));
        // Clearing _display_name as well shows that title follows it to null.
        ContentValues clear = noData();
        clear.putNull("_display_name");

        assertEquals(1, resolver.update(pageUri, clear, null, null));
        // Setting _data to null removes the file from disk and leaves the row with a null _data.
        assertFalse(file.exists());
        assertEquals(1, count(pageUri, "_data IS NULL AND title IS NULL"));
        // Clearing data on a missing id updates zero rows instead of throwing.
        assertEquals(0, resolver.update(ContentUris.withAppendedId(PAGES_URI, 99), noData(), null, null));
    }

    @Test
    public void openFileServesTheStoredPageFile() throws Exception {
        File file = pageFile("%PDF");
        Uri pageUri = resolver.insert(PAGES_URI, page(file.getPath()));
        // Opened read-write; the first four bytes must be the ones written to the page file.
        ParcelFileDescriptor descriptor = resolver.openFileDescriptor(pageUri, "rw");
        InputStream in = new FileInputStream(descriptor.getFileDescriptor());
        byte[] read = new byte[4];
        assertEquals(4, in.read(read));
        in.close();
        assertArrayEquals("%PDF".getBytes(), read);

        // After the file is deleted, opening fails with FileNotFoundException in three cases: the
        // existing row, an id with no row, and a non-numeric id segment.
        Uri missingRow = ContentUris.withAppendedId(PAGES_URI, 99);
        Uri notANumber = Uri.withAppendedPath(PAGES_URI, "1 or 1=1");
        file.delete();
        for (Uri uri : new Uri[] {pageUri, missingRow, notANumber}) {
            try {
                resolver.openFileDescriptor(uri, "r");
                fail(uri.toString());
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void pageNamesLoseTheirPdfExtensionAndSyncKeysJoinDeviceAndPage() {
        // " Notes 1 .pdf" loses ".pdf" and both outer spaces, and "a.PDF.b" loses the upper-case
        // ".PDF" even in the middle, while the mixed-case "c.Pdf" is kept.
        assertEquals("Notes 1", new PageContentValues().putName(" Notes 1 .pdf").getName());
        assertEquals("a.b", new PageContentValues().putName("a.PDF.b").getName());
        assertEquals("c.Pdf", new PageContentValues().putName("c.Pdf").getName());

        // A sync key is the device id, a bar and the page name, so 3 and "abc" give "3|abc". An
        // empty or null name is refused.
        assertEquals("3|abc", SyncContentProvider.createSynchronizationKey(3, "abc"));
        assertRejected("Name is invalid", () -> SyncContentProvider.createSynchronizationKey(3, ""));
        assertRejected("Name is invalid", () -> SyncContentProvider.createSynchronizationKey(3, null));
        assertRejected("synchronization key must not be null", () -> new PageContentValues().putSynchronizationKey(null));
    }

    /**
     * Passes only when the call throws IllegalArgumentException whose message starts with the
     * expected text. The expected text is also the failure message when nothing is thrown, and any
     * other exception propagates and fails the test.
     */
    private static void assertRejected(String message, Runnable call) {
        try {
            call.run();
            fail(message);
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    /**
     * Uses the ContentValues overload for the value's runtime type. Anything that is not a String
     * or a Long is cast to Integer, which lets tests pass Integer 5 apart from Long 7 in the
     * date_modified checks.
     */
    private static ContentValues values(String key, Object value) {
        ContentValues values = new ContentValues();
        if (value instanceof String) {
            values.put(key, (String) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else {
            values.put(key, (Integer) value);
        }
        return values;
    }

    /**
     * A minimal page that passes every required-key check; tests remove or add keys to it. The
     * path need not point to an existing file.
     */
    private static ContentValues page(String path) {
        ContentValues values = new ContentValues();
        values.put("_display_name", "Page");
        values.put("date_added", 1000L);
        values.put("_size", 1);
        values.put("thumbnail", new byte[] {1});
        values.put("_data", path);
        return values;
    }

    private static ContentValues noData() {
        ContentValues values = new ContentValues();
        values.putNull("_data");
        return values;
    }

    private File pageFile(String content) throws Exception {
        // The name depends only on content length, so "a" writes page-1 and "%PDF" writes page-4
        // under the app's files directory.
        File file = new File(context.getFilesDir(), "page-" + content.length());
        Files.write(content.getBytes(), file);
        return file;
    }

    private int count(Uri uri, String selection) {
        // Counts with a plain query and a null projection; rows closes the cursor.
        return rows(resolver.query(uri, null, selection, null, null));
    }

    /**
     * Closes the cursor after counting, so callers can pass a query result inline.
     */
    private static int rows(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Builds the expected set from a column list, minus any names that are not stored as table
     * columns.
     */
    private static HashSet<String> columns(String[] all, String... notStored) {
        HashSet<String> columns = new HashSet<>(Arrays.asList(all));
        columns.removeAll(Arrays.asList(notStored));
        return columns;
    }

    private static HashSet<String> tableColumns(SQLiteDatabase db, String table) {
        HashSet<String> columns = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            columns.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        return columns;
    }

    private static List<String> schema(SQLiteDatabase db) {
        List<String> schema = new ArrayList<>();
        // Sorted by name, so the comparison does not depend on the order in which tables and
        // indexes were created.
        Cursor c = db.rawQuery("SELECT type, name, sql FROM sqlite_master ORDER BY name", null);
        while (c.moveToNext()) {
            schema.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        }
        c.close();
        return schema;
    }
}
