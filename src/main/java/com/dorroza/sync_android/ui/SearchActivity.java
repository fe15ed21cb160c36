/*
 * Hosts SearchFragment in R.id.container and drives it from a SearchView in the options menu. An
 * initial query may arrive in the "query" intent extra and is placed into the field once the menu
 * exists. Each text change goes to the fragment's requestQueryUpdate, while submitting only drops
 * focus, and closing the field finishes the activity. The fragment is looked up before being
 * added, so a recreated activity reuses the restored one.
 */
package com.dorroza.sync_android.ui;

import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.dorroza.sync_android.R;

/**
 * Search Activity provides the user with a search field as well
 * as an area to display search results below the field.
 */
public class SearchActivity extends BaseActivity {

    private SearchView mSearchView = null;
    private SearchFragment mFragment = null;
    private String mQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        FragmentManager fm = getFragmentManager();
        mFragment = (SearchFragment) fm.findFragmentById(R.id.container);
        final Intent intent = getIntent();
        String query = intent.getStringExtra("query");
        // A missing extra becomes an empty string, which onCreateOptionsMenu treats as no initial
        // query.
        if (query == null) {
            query = "";
        }
        mQuery = query;
        if (mFragment == null) {
            mFragment = new SearchFragment();
            fm.beginTransaction()
                    .add(R.id.container, mFragment)
                    .commit();
        }
        // mSearchView is only set in onCreateOptionsMenu. While it is still null here, mQuery
        // carries the text to be applied there instead.
        if (mSearchView != null) {
            mSearchView.setQuery(query, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.menu_item_search);
        if (item != null) {
            final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            final SearchView searchView = mSearchView = (SearchView) item.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Not iconified means the field is expanded at once, so the user can type without
            // tapping an icon first.
            searchView.setIconified(false);
            searchView.setQueryHint(getString(R.string.search));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    if (mFragment != null) {
                        // Every keystroke is forwarded, and the fragment's delay collapses quick
                        // bursts into a single load.
                        mFragment.requestQueryUpdate(s);
                    }
                    return true;
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    SearchActivity.this.finish();
                    // Returning false keeps the SearchView's default close handling as well.
                    return false;
                }
            });
            if (!TextUtils.isEmpty(mQuery)) {
                searchView.setQuery(mQuery, false);
            }
            // Clears the activity title shown beside the search field.
            setTitle("");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_item_search) {
            // The search item's click is consumed here and never reaches BaseActivity.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
