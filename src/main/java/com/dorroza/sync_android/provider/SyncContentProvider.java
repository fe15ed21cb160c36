/*
 * Serves the app's pages, notebooks and devices tables through content URIs, and serves each
 * page's stored file read-only. Each entry point matches the URI against the static matcher,
 * checks keys and values against the column lists of PageColumns, NotebookColumns and
 * DeviceColumns, runs SQL on the helper's database, then notifies observers of the changed URI.
 * The operations call back into one another: a page insert may go through getDefaultNotebookUri,
 * which may insert a notebook; a notebook delete updates its pages through update(); and a device
 * query with no match may insert a device and query it again. The validation helpers also query
 * through query(). onCreate must run before anything else, since it is the only place the database
 * helper is assigned.
 */
package com.dorroza.sync_android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.misc.Logger;
import com.dorroza.sync_android.misc.Utilities;
import com.dorroza.sync_android.provider.device.AutoDownload;
import com.dorroza.sync_android.provider.device.DeviceColumns;
import com.dorroza.sync_android.provider.notebook.NotebookColumns;
import com.dorroza.sync_android.provider.page.PageColumns;
import com.dorroza.sync_android.provider.page.PageContentValues;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Allows retrieving page files and querying the pages, notebooks and devices database.
 */
public class SyncContentProvider extends ContentProvider {

    //provider
    public static final String AUTHORITY = "com.dorroza.sync_android.provider";
    /**
     * Base that insert uses to build the returned row URI from the table path and new id.
     */
    public static final Uri CONTENT_URI_BASE = Uri.parse("content://" + AUTHORITY);
    public static final Uri PAGES_URI = Uri.parse("content://" + AUTHORITY + "/pages");
    public static final Uri NOTEBOOKS_URI = Uri.parse("content://" + AUTHORITY + "/notebooks");
    public static final Uri DEVICES_URI = Uri.parse("content://" + AUTHORITY + "/devices");
    /**
     * With NO_MATCH, an unregistered URI makes match() return -1, which reaches the throwing
     * default branches of delete, insert, query and update, and the null result of getType.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String PAGES_BASE_PATH = "pages";
    /**
     * Match codes come in pairs: the odd code is a whole table and the even code is one row
     * addressed by id. The switches below treat each pair together or apart as needed.
     */
    private static final int PAGES = 1;
    private static final int PAGES_ID = 2;

    private static final String NOTEBOOKS_BASE_PATH = "notebooks";
    private static final int NOTEBOOKS = 3;
    private static final int NOTEBOOKS_ID = 4;

    private static final String DEVICES_BASE_PATH = "devices";
    private static final int DEVICES = 5;
    private static final int DEVICES_ID = 6;

    private static final String TAG = SyncContentProvider.class.getSimpleName();

    static {
        // The "#" pattern matches only a numeric segment, so every *_ID match ends in digits and
        // getLastPathSegment yields a number.
        sURIMatcher.addURI(AUTHORITY, PAGES_BASE_PATH, PAGES);
        sURIMatcher.addURI(AUTHORITY, PAGES_BASE_PATH + "/#", PAGES_ID);

        sURIMatcher.addURI(AUTHORITY, NOTEBOOKS_BASE_PATH, NOTEBOOKS);
        sURIMatcher.addURI(AUTHORITY, NOTEBOOKS_BASE_PATH + "/#", NOTEBOOKS_ID);

        sURIMatcher.addURI(AUTHORITY, DEVICES_BASE_PATH, DEVICES);
        sURIMatcher.addURI(AUTHORITY, DEVICES_BASE_PATH + "/#", DEVICES_ID);
    }

    /**
     * Applied only to notebook list queries that ask for file_count. Once it is set, the query
     * builder rewrites each requested column through this map.
     */
    private static final HashMap<String, String> sLabelsProjectionMap;

    static {
        // Creates a projection map that returns the count of pages
        // Maps the count to a string "file_count"
        sLabelsProjectionMap = new HashMap<String, String>();
        sLabelsProjectionMap.put("_id", "notebooks._id");
        sLabelsProjectionMap.put("name", "notebooks.name");
        // The names are qualified because both joined tables have _id. The join is LEFT OUTER and
        // COUNT skips NULLs, so a notebook with no pages gets a file_count of 0 rather than being
        // dropped.
        sLabelsProjectionMap.put("file_count", "COUNT(pages._id) AS file_count");
    }

    /**
     * Runs before every insert. It rejects keys outside the table's insertable columns, then
     * enforces per-table required fields. Only the collection codes are handled, so any other code
     * leaves allowedColumns null and skips both stages. Empty values skip the key check, but a
     * device insert still fails for lack of an address.
     */
    private void checkInsertValues(ContentValues values, int uriMatchType) {
        if (values.size() > 0) {
            HashSet<String> allowedColumns = null;
            switch (uriMatchType) {
                case PAGES:
                    allowedColumns = new HashSet<>(Arrays.asList(PageColumns.INSERTABLE_COLUMNS));
                    break;
                case NOTEBOOKS:
                    allowedColumns = new HashSet<>(Arrays.asList(NotebookColumns.INSERTABLE_COLUMNS));
                    break;
                case DEVICES:
                    allowedColumns = new HashSet<>(Arrays.asList(DeviceColumns.ALL_COLUMNS));
                    break;
            }

            // containsAll over the keys means one unknown key fails the whole insert. For example,
            // {"name", "color"} fails unless "color" is listed.
            if (allowedColumns != null && !allowedColumns.containsAll(values.keySet()))
                throw new IllegalArgumentException("Invalid key");
        }

        // A device row cannot be created without an address that Utilities accepts as a MAC
        // address.
        if (uriMatchType == DEVICES) {
            if (!values.containsKey("address")) {
                throw new IllegalArgumentException("Device address is required");
            }

            //check if the address is a valid mac address
            if (!Utilities.isValidMacAddress(values.getAsString("address"))) {
                throw new IllegalArgumentException("Invalid device address");
            }
        } else if (uriMatchType == NOTEBOOKS) {
            //check if name is valid
            if (!valuesContainsKeyAndIsValidString(values, "name")) {
                throw new IllegalArgumentException("Name is required");
            }

            // notebookNameIsTaken queries through this provider, so the match is an exact,
            // case-sensitive comparison on the name column.
            if (notebookNameIsTaken(values.getAsString("name"))) {
                throw new IllegalArgumentException("Name must be unique");
            }

            if (values.containsKey("default_notebook")) {
                if (values.getAsInteger("default_notebook") == 1) {
                    // At most one notebook may carry default_notebook = 1. The lookup goes through
                    // query() on the notebooks collection URI.
                    Cursor c = query(NOTEBOOKS_URI, null, "default_notebook = 1", null, null);
                    if (c.getCount() > 0) {
                        c.close();
                        throw new IllegalArgumentException("Default notebook already exists");
                    }

                    c.close();

                    // Overwrites whatever name the caller passed, so every default notebook gets
                    // the localized resource name, including the one created by
                    // getDefaultNotebookUri.
                    values.put("name", getContext().getResources().getString(R.string.default_notebook_name));
                }
            }

        } else if (uriMatchType == PAGES) {
            // A page needs a non-empty display name. Only the presence of the date, size,
            // thumbnail and file path is checked, not their types or values.
            if (!valuesContainsKeyAndIsValidString(values, "_display_name"))
                throw new IllegalArgumentException("Name is required");

            if (!values.containsKey("date_added"))
                throw new IllegalArgumentException("Created date is required");

            if (!values.containsKey("_size"))
                throw new IllegalArgumentException("Size is required");

            if (!values.containsKey("thumbnail"))
                throw new IllegalArgumentException("Thumbnail is required");

            if (!values.containsKey("_data"))
                throw new IllegalArgumentException("Data is required");

            // An optional device_id must point at an existing device row. Existence is tested by
            // querying devices/<id> and counting the rows.
            if (values.containsKey("device_id")) {
                long deviceId = values.getAsLong("device_id");
                Cursor c = query(ContentUris.withAppendedId(DEVICES_URI, deviceId), null, null, null, null);
                if (c.getCount() == 0) {
                    c.close();
                    throw new IllegalArgumentException("Device id does not exist");
                } else {
                    c.close();
                }
            }

        }
    }

    /**
     * A null projection means all columns and is accepted as is. Otherwise every requested name
     * must appear in the table's full column list, for both collection and single-row URIs.
     */
    private void checkProjection(String[] projection, int uriMatchType) {
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
            HashSet<String> checkAgainst = null;

            switch (uriMatchType) {
                case PAGES:
                case PAGES_ID:
                    checkAgainst = new HashSet<>(Arrays.asList(PageColumns.ALL_COLUMNS));
                    break;
                case NOTEBOOKS:
                case NOTEBOOKS_ID:
                    checkAgainst = new HashSet<>(Arrays.asList(NotebookColumns.ALL_COLUMNS));
                    break;
                case DEVICES:
                case DEVICES_ID:
                    checkAgainst = new HashSet<>(Arrays.asList(DeviceColumns.ALL_COLUMNS));
                    break;
            }

            if (checkAgainst != null && !checkAgainst.containsAll(requestedColumns))
                throw new IllegalArgumentException("Unknown columns in projection");

        }
    }

    /**
     * Unlike the insert check, this accepts single-row codes too, and it validates only the fields
     * present. A notebook name must be a non-empty String that no notebook already has.
     * date_modified must be a non-negative Long: putting the int 5 stores an Integer and is
     * rejected, 5L passes, and -1L is rejected.
     */
    private void checkUpdateValues(ContentValues values, int uriMatchType) {
        if (values.size() > 0) {
            HashSet<String> allowedColumns = null;
            switch (uriMatchType) {
                case PAGES:
                case PAGES_ID:
                    allowedColumns = new HashSet<>(Arrays.asList(PageColumns.UPDATEABLE_COLUMNS));
                    break;
                case NOTEBOOKS:
                case NOTEBOOKS_ID:
                    allowedColumns = new HashSet<>(Arrays.asList(NotebookColumns.UPDATEABLE_COLUMNS));
                    break;
                case DEVICES:
                case DEVICES_ID:
                    allowedColumns = new HashSet<>(Arrays.asList(DeviceColumns.ALL_COLUMNS));
                    break;
            }

            if (allowedColumns != null && !allowedColumns.containsAll(values.keySet()))
                throw new IllegalArgumentException("Invalid key");
        }

        if (uriMatchType == NOTEBOOKS || uriMatchType == NOTEBOOKS_ID) {
            if (values.containsKey("name")) {
                if(values.get("name") == null) {
                    throw new IllegalArgumentException("Invalid name value");
                }
                else if(values.get("name").getClass() != String.class) {
                    throw new IllegalArgumentException("Invalid name value");
                }
                else if(values.getAsString("name").equals("")) {
                    throw new IllegalArgumentException("Invalid name value");
                }

                if (notebookNameIsTaken(values.getAsString("name")))
                    throw new IllegalArgumentException("Name of notebook must be unique");
            }

            if(values.containsKey("date_modified")) {
                if(values.get("date_modified") == null) {
                    throw new IllegalArgumentException("Invalid modified value");
                }
                else if(values.get("date_modified").getClass() != Long.class) {
                    throw new IllegalArgumentException("Invalid modified value");
                }
                else if(values.getAsLong("date_modified") < 0) {
                    throw new IllegalArgumentException("Invalid modified value");
                }
            }
        }
    }

    /**
     * Joins the device id and SDK page id with a bar. For example, 7 and "abc" give "7|abc". A
     * null or empty page id throws.
     */
    public static String createSynchronizationKey(long deviceId, String sdkPageId) {
        if (sdkPageId == null || sdkPageId.equals("")) {
            throw new IllegalArgumentException("Name is invalid");
        }

        return deviceId + "|" + sdkPageId;
    }

    /**
     * Assigned in onCreate. Every database operation below goes through it.
     */
    private SyncDatabaseHelper database;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only deleting a single notebook is supported. Every other URI, including page and device
        // URIs, throws after the database is opened.
        int uriMatchType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();

        if (sqlDB == null) {
            Logger.e(TAG, "Could not retrieve writable database.");
            return 0;
        }

        int rowsDeleted = 0;
        switch (uriMatchType) {
            case NOTEBOOKS_ID:

                // Mark the pages of this notebook as deleted before
                // removing the notebook itself
                long labelId = ContentUris.parseId(uri);

                // The notebook's pages are marked with PageContentValues' delete values before the
                // notebook row goes. The update goes through update(), so it is validated and it
                // notifies observers.
                PageContentValues values = new PageContentValues();
                values.setValuesToDelete();
                // labelId is a parsed long, so the clause is always digits, for example
                // "notebook_id = 3".
                String where = "notebook_id = " + labelId;
                update(PAGES_URI, values.values(), where, null);

                rowsDeleted = sqlDB.delete("notebooks",
                        "_id=" + labelId, null);

                // Observers are notified only when a notebook row was actually removed.
                if (rowsDeleted > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }

                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return rowsDeleted;
    }

    /**
     * Returns the URI of the notebook flagged as default, for example notebooks/4 when that row's
     * _id is 4. If none exists, it creates one through insert. The method is synchronized on the
     * provider, so two concurrent calls cannot both find no default and both insert one.
     */
    public synchronized Uri getDefaultNotebookUri() {
        String[] projection = {"_id"};
        String where = "default_notebook == 1";
        Cursor c = query(NOTEBOOKS_URI, projection, where, null, null);
        Uri result = null;

        if (c.getCount() != 0) {
            c.moveToFirst();
            long notebookId = c.getLong(c.getColumnIndex("_id"));
            result = ContentUris.withAppendedId(NOTEBOOKS_URI, notebookId);
        }

        c.close();

        // The insert passes checkInsertValues because the query above found no default. The name
        // is then replaced by the same resource string anyway.
        if(result == null) {
            String name = getContext().getString(R.string.default_notebook_name);
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("default_notebook", 1);

            result = insert(NOTEBOOKS_URI, values);
        }

        return result;
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        // Returns null for every URI, so no stream MIME types are advertised even though openFile
        // serves page files.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // A page row reports application/pdf, the file type openFile returns. Device URIs fall
        // through and return null, the same as unmatched URIs.
        switch (sURIMatcher.match(uri)) {
            case PAGES:
                return "vnd.android.cursor.dir/com.dorroza.sync_android.provider.drawing";
            case PAGES_ID:
                return "application/pdf"; // gives the type of the row which matches the id

            case NOTEBOOKS:
                return "vnd.android.cursor.dir/com.dorroza.sync_android.provider.label";
            case NOTEBOOKS_ID:
                return "vnd.android.cursor.item/com.dorroza.sync_android.provider.label";
        }

        // unknown id return null;
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();

        long id = 0;
        String path = "";
        // Validation runs before the switch. For an unmatched URI it does nothing, and the default
        // branch then throws.
        checkInsertValues(values, uriType);

        switch (uriType) {
            case DEVICES: {
                id = sqlDB.insert("devices", null, values);
                path = "devices";

                break;
            }
            case NOTEBOOKS: {
                // Both timestamps are set to the current time in milliseconds. They go into a
                // copy, so the caller's ContentValues is left unchanged for notebooks.
                Date currentDate = Calendar.getInstance().getTime();
                long created = currentDate.getTime();
                ContentValues valuesToInsert = new ContentValues(values);
                valuesToInsert.put("date_added", created);
                valuesToInsert.put("date_modified", created);

                id = sqlDB.insert("notebooks", null, valuesToInsert);
                path = "notebooks";

                break;
            }
            case PAGES: {
                // A page without a notebook goes to the default notebook, which is created on
                // demand. Unlike the notebook branch, this branch writes into the caller's
                // ContentValues.
                if(!values.containsKey("notebook_id")) {
                    values.put("notebook_id", ContentUris.parseId(getDefaultNotebookUri()));
                }

                // A new page starts with date_modified equal to date_added and with its title
                // equal to its display name.
                long modified = values.getAsLong("date_added");
                String displayName = values.getAsString("_display_name");

                values.put("date_modified", modified);
                values.put("title", displayName);

                id = sqlDB.insert("pages", null, values);
                path = "pages";

                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // SQLiteDatabase.insert returns -1 on failure, so notifications fire only for a real row.
        // The returned URI is still built from the id, for example pages/-1.
        if (id > -1) {
            getContext().getContentResolver().notifyChange(uri, null);

            // A new page changes its notebook's file_count, so notebook observers are notified as
            // well.
            if (uriType == PAGES) {
                getContext().getContentResolver().notifyChange(NOTEBOOKS_URI, null);
            }
        }

        return Uri.parse(CONTENT_URI_BASE + "/" + path + "/" + id);
    }

    public boolean notebookNameIsTaken(String name) {
        String[] projection = {"_id"};
        String where = "name == ?";
        String[] whereArgs = {name};

        // The name is bound as a "?" argument, not spliced into the SQL. Any matching row counts
        // as taken.
        Cursor c = query(NOTEBOOKS_URI, projection, where, whereArgs, null);
        if(c != null && c.getCount() > 0) {
            c.close();
            return true;
        }

        if(c != null) {
            c.close();
        }

        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // Only constructs the helper. SQLiteOpenHelper opens the database and runs its create or
        // upgrade logic on the first getWritableDatabase call.
        database = new SyncDatabaseHelper(getContext());

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#openFile(android.net.Uri,
     * java.lang.String)
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {

        if (getContext() == null) {
            throw new FileNotFoundException("Context is null");
        }

        // Only numeric page ids are accepted, so the id cannot alter the query
        String pageId = uri.getLastPathSegment();
        // For example, pages/12 gives "12". A segment such as "12a" is rejected before any query
        // runs.
        if (TextUtils.isEmpty(pageId) || !TextUtils.isDigitsOnly(pageId)) {
            throw new FileNotFoundException(uri.getPath());
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("pages");
        queryBuilder.appendWhere("_id=" + pageId);
        String[] projection = {"_id", "_data"};

        SQLiteDatabase sqlDB = database.getWritableDatabase();
        if (sqlDB == null) {
            Logger.e(TAG, "Could not retrieve writable database.");
            return null;
        }
        Cursor pdf = queryBuilder.query(sqlDB, projection, null, null, null, null, null);

        String path;
        // The id must match exactly one row. No row throws FileNotFoundException, as does a row
        // whose recorded file is gone from storage.
        if (pdf.getCount() == 1) {
            pdf.moveToFirst();
            path = pdf.getString(pdf.getColumnIndex("_data"));
            pdf.close();
        } else {
            pdf.close();
            throw new FileNotFoundException(uri.getPath());
        }

        File f = new File(path);

        if (!f.exists()) {
            throw new FileNotFoundException(uri.getPath());
        }

        // The requested mode is never consulted; every file is opened read-only.
        int modeBits = ParcelFileDescriptor.MODE_READ_ONLY;

        return ParcelFileDescriptor.open(f, modeBits);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String groupBy = null;

        int uriMatchType = sURIMatcher.match(uri);

        // Single-row URIs add an _id restriction to the builder. The caller's selection is
        // combined with it by the builder.
        switch (uriMatchType) {
            case PAGES:
                queryBuilder.setTables("pages");
                break;
            case PAGES_ID:
                queryBuilder.setTables("pages");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case NOTEBOOKS:
                queryBuilder.setTables("notebooks");

                // A notebook list query that requests file_count becomes a join with GROUP BY
                // notebooks._id. For example, {"_id", "name", "file_count"} becomes SELECT
                // notebooks._id, notebooks.name, COUNT(pages._id) AS file_count FROM notebooks
                // LEFT OUTER JOIN pages ON notebooks._id = pages.notebook_id GROUP BY
                // notebooks._id.
                if (projection != null && projection.length > 0) {
                    for (String s : projection) {
                        if (s.equals("file_count")) {
                            queryBuilder.setTables("notebooks LEFT OUTER JOIN pages ON "
                                    + "notebooks._id = "
                                    + "pages.notebook_id");
                            queryBuilder.setProjectionMap(sLabelsProjectionMap);
                            groupBy = "notebooks._id";
                            // The first file_count entry is enough to switch modes, so the loop
                            // stops there.
                            break;
                        }
                    }
                }
                break;
            case NOTEBOOKS_ID:
                queryBuilder.setTables("notebooks");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case DEVICES:
                queryBuilder.setTables("devices");
                break;
            case DEVICES_ID: {
                queryBuilder.setTables("devices");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());

                break;
            }
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        // Runs after the match has succeeded, so an unknown URI throws first. An unknown column
        // throws before any SQL runs.
        checkProjection(projection, uriMatchType);
        Cursor c = queryBuilder.query(database.getWritableDatabase(), projection, selection,
                selectionArgs, groupBy, null, sortOrder);

        // Creates devices on first lookup. An empty device list result creates a device when the
        // selection text contains "address" and a selection argument is a valid MAC. The new
        // device gets auto_download YES, and its row is returned instead. If several arguments are
        // MACs, the last one is used. The requery uses the new row's DEVICES_ID URI, so this
        // branch cannot run again for it.
        if (uriMatchType == DEVICES && c.getCount() == 0 && selection != null && selectionArgs != null) {
            String deviceAddress = null;
            boolean contains = selection.contains("address");
            for (String arg : selectionArgs) {
                if (Utilities.isValidMacAddress(arg)) {
                    deviceAddress = arg;
                }
            }

            if (contains && deviceAddress != null) {
                c.close();
                ContentValues values = new ContentValues();
                values.put("address", deviceAddress);
                values.put("auto_download", AutoDownload.YES);
                c = query(insert(DEVICES_URI, values), projection, null, null, null);
            }
        }

        if (c != null) {
            // The cursor watches the URI the caller asked for, even when it came from the newly
            // inserted device's URI.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#update(android.net.Uri,
     * android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();

        if (sqlDB == null) {
            Logger.e(TAG, "Could not retrieve writable database.");
            return 0;
        }

        // Validation runs before the switch. For an unmatched URI it checks nothing, and the
        // default branch then throws.
        checkUpdateValues(values, uriType);

        int rowsUpdated = 0;
        boolean changePages = false;

        switch (uriType) {
            case PAGES_ID:
                // Setting _data to null on one page with no selection deletes that page's file
                // first. If the row is missing, or the file exists but cannot be deleted, the
                // method breaks with 0 rows, so the row keeps its path. A file that is already
                // gone does not block the update.
                if (TextUtils.isEmpty(selection)) {
                    if (values.containsKey("_data") && values.get("_data") == null) {
                        File f = null;
                        Cursor c = query(uri, null, null, null, null);
                        if (c.getCount() == 1) {
                            c.moveToFirst();
                            f = new File(c.getString(c.getColumnIndex("_data")));
                        }
                        c.close();

                        if (f == null) {
                            break;
                        }

                        boolean fileExists = f.exists();
                        boolean deleted = false;
                        if (fileExists) {
                            deleted = f.delete();
                        }

                        if (fileExists && !deleted) {
                            Logger.e(TAG, "Failed to delete a file that still exists in the database.");
                            break;
                        }

                        // A cleared file changes what the page's notebook holds, so notebook
                        // observers are notified after the update.
                        changePages = true;
                    }

                    // Clearing the display name also clears the title that insert derived from it.
                    if (values.containsKey("_display_name") && values.get("_display_name") == null) {
                        values.putNull("title");
                    }

                    rowsUpdated = sqlDB.update("pages",
                            values,
                            "_id=" + uri.getLastPathSegment(),
                            null);
                } else {

                    // With a selection, the file deletion and title handling above are skipped.
                    // The id is ANDed with the caller's clause, for example "_id=5 and
                    // (notebook_id = 2)".
                    rowsUpdated = sqlDB.update("pages",
                            values,
                            "_id=" + uri.getLastPathSegment()
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }

                break;
            case PAGES:
                rowsUpdated = sqlDB.update("pages", values,
                        selection,
                        selectionArgs);

                // Moving pages between notebooks changes the file counts, so notebook observers
                // are notified too.
                if (values.containsKey("notebook_id")) {
                    changePages = true;
                }

                break;
            case NOTEBOOKS:
                rowsUpdated = sqlDB.update("notebooks",
                        values,
                        selection,
                        selectionArgs);
                break;
            case NOTEBOOKS_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("notebooks",
                            values,
                            "_id=" + uri.getLastPathSegment(),
                            null);
                } else {
                    rowsUpdated = sqlDB.update("notebooks",
                            values,
                            "_id=" + uri.getLastPathSegment()
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }

                break;
            case DEVICES:
                rowsUpdated = sqlDB.update("devices", values, selection, selectionArgs);
                break;
            case DEVICES_ID:
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("devices", values, "_id=" + uri.getLastPathSegment(), null);
                } else {
                    rowsUpdated = sqlDB.update("devices", values, "_id=" + uri.getLastPathSegment() + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notifications fire only when some row changed. Notebook observers are also told when
        // pages moved or a page file was cleared.
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);

            if (changePages) {
                getContext().getContentResolver().notifyChange(NOTEBOOKS_URI, null);
            }
        }
        return rowsUpdated;
    }

    public boolean valuesContainsKeyAndIsValidString(ContentValues values, String key) {
        // True only when the key is present, non-null, and its string form is non-empty.
        // getAsString converts other types, so an Integer 0 becomes "0" and passes.
        return values.containsKey(key) && values.get(key) != null && !values.getAsString(key).equals("");
    }
}
