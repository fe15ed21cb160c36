package com.dorroza.sync_android.ui;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dorroza.sync_android.R;

/**
 * Base for the app's secondary screens. Each layout it is given holds a Toolbar with the id
 * toolbar, which becomes the support action bar with an up arrow.
 */
public class BaseActivity extends AppCompatActivity {
    private Toolbar mToolbar;

    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, going back to the one that opened it. Subclasses that
        // navigate up another way handle android.R.id.home before calling this.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
