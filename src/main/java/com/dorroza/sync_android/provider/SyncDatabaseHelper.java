package com.dorroza.sync_android.provider;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.misc.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Creates and upgrades the SQLite schema from the SQL scripts in the raw resources.
 */
public class SyncDatabaseHelper extends SQLiteOpenHelper {

    // Increment this whenever the database schema changes.
    // To do this you must write an upgrade script and run it
    // from onUpgrade().
    private static final int DATABASE_VERSION = 11;
    /**
     * db_create builds the schema at this version. onCreate then applies the upgrade steps from
     * here up to mVersion.
     */
    private static final int INITIAL_DATABASE_VERSION = 10;

    /**
     * Used only as the target version in onCreate. onUpgrade uses the version it is given.
     */
    private int mVersion = DATABASE_VERSION;

    private static final String TAG = "SyncDatabaseHelper";
    private static final String DATABASE_NAME = "database.db";
    private Context mContext;

    public SyncDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /* Constructs using a specific database version and filename
     * to run upgrade scripts from the given database version.
     */
    public SyncDatabaseHelper(Context context, int version, String databaseName) {
        super(context, databaseName, null, version);
        mVersion = version;
        mContext = context;
    }

    /**
     * A statement ends at a line whose last character is ";". A semicolon in the middle of a line
     * does not split statements, and trailing text without a final ";" is never executed.
     */
    private void executeSQLScript(SQLiteDatabase db, BufferedReader reader)
            throws IOException {
        String line;
        StringBuilder statement = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            statement.append(line).append("\n");
            if (line.endsWith(";")) {
                String stmt = statement.toString();
                Logger.d(TAG, "Executing script: " + stmt);

                try {
                    db.execSQL(stmt);
                } catch (SQLiteConstraintException e) {
                    // Shows the error on the main thread, as this may run on a thread without a
                    // looper, then rethrows so the migration fails instead of continuing with a
                    // partial schema.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "Error migrating database: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    throw e;
                }

                statement = new StringBuilder();
            }
        }
    }

    private void readAndExecuteSQLScript(SQLiteDatabase db, Context ctx, Integer id) {
        Resources resources = ctx.getResources();

        InputStream inputStream;
        try {
            inputStream = resources.openRawResource(id);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                executeSQLScript(db, reader);
            } finally {
                reader.close();
                inputStream.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to read SQL script", e);
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Foreign-key enforcement is set per connection, so it is enabled here, every time the
        // database is opened.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Create the initial schema, then upgrade it to the current version
        readAndExecuteSQLScript(database, mContext, R.raw.db_create);
        onUpgrade(database, INITIAL_DATABASE_VERSION, mVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        int fileId = 0;
        // Logic to upgrade from older database versions to newer ones
        for (int i = oldV; i < newV; i++) {
            fileId = 0;

            if(i == 9) {
                // Coming from 9, the old tables are dropped and recreated, and their data is lost.
                // Because db_create builds version 10, the next pass applies the 10 to 11 script.
                readAndExecuteSQLScript(db, mContext, R.raw.db_clear);
                readAndExecuteSQLScript(db, mContext, R.raw.db_create);
            }
            else if(i == 10) {
                fileId = R.raw.db_from_10_to_11;
            }

            if (fileId != 0) {
                Logger.d(TAG, "Found, executing");
                readAndExecuteSQLScript(db, mContext, fileId);
            } else {
                Logger.e(TAG, "Not found!");
            }

        }
    }

}
