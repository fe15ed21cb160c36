package com.dorroza.sync_android.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.dorroza.sync_android.R;

/**
 * An activity that displays the pages of a notebook.
 */
public class PagesGridActivity extends BaseActivity {

    private static final String TAG = "PagesGridActivity";

    public static final String EXTRA_NOTEBOOK_URI = "EXTRA_NOTEBOOK_URI";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pages_grid);

        // setContentView has already run, so the layout is inflated even when the screen is then
        // closed at 720dp and wider.
        if (getResources().getConfiguration().screenWidthDp >= 720) {
            // Wide screens do not use this activity
            finish();
            return;
        }

        Intent intent = getIntent();
        Uri notebookUri = intent.getParcelableExtra(EXTRA_NOTEBOOK_URI);

        // Without a notebook URI, the fragment and the title keep their defaults.
        if (notebookUri != null) {
            // Update PagesGridFragment
            PagesGridFragment fragment = (PagesGridFragment) getFragmentManager().findFragmentById(R.id.documentsFragment);
            if (fragment != null) {
                fragment.setNotebookUri(notebookUri);
            }

            // Update Toolbar title
            String[] projection = new String[] {"_id", "name"};
            // The title comes from the "name" column of the first row. A notebook that no longer
            // exists keeps the default title.
            Cursor cursor = getContentResolver().query(notebookUri, projection, null, null, null);
            if (cursor.moveToFirst()) {
                setTitle(cursor.getString(cursor.getColumnIndex("name")));
            }
            cursor.close();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home :
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // CLEAR_TOP with SINGLE_TOP brings back the parent already in the back stack,
                // removing activities above it, instead of starting a new one.
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NavUtils.navigateUpTo(this, upIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
