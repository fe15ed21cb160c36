/*
 * Main screen that lists notebooks in a NotebooksFragment. When a notebook is selected, its pages
 * appear either in a detail pane on the same screen or in a separate PagesGridActivity. The layout
 * decides which: a visible detail_container means two panes. The selected notebook URI survives
 * recreation through the saved state. On first creation it also starts the FTP and streaming sync
 * services and the cloud integration service, and onDestroy stops the auto-download service unless
 * the activity is only being recreated for a configuration change.
 */
package com.dorroza.sync_android.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dorroza.sync.android.SyncFtpService;
import com.dorroza.sync.android.SyncStreamingService;
import com.dorroza.sync_android.R;
import com.dorroza.sync_android.integration.CloudIntegrationManager;
import com.dorroza.sync_android.service.AutoDownloadService;
import com.melnykov.fab.FloatingActionButton;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, NotebooksFragment.OnNotebookSelectedListener
{
    private static final String SELECTED_LABEL_URI_KEY = "SELECTED_LABEL_URI_KEY";

    /**
     * True only when the inflated layout has a detail_container and that container is visible.
     */
    private boolean mDualPaneLayout;

    /**
     * Null until a notebook is selected or a saved selection is restored.
     */
    private Uri mSelectedNotebookUri;

    /**
     * In two-pane mode, the grid fragment replaces whatever is in the detail pane, with a fade.
     * Otherwise the URI is passed to a new activity under the extra key "EXTRA_NOTEBOOK_URI".
     */
    private void showPagesGrid()
    {
        if (mDualPaneLayout)
        {
            PagesGridFragment pagesGridFragment = new PagesGridFragment();
            pagesGridFragment.setNotebookUri(mSelectedNotebookUri);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.detail_container, pagesGridFragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
        }
        else
        {
            Intent pagesIntent = new Intent(MainActivity.this, PagesGridActivity.class);
            pagesIntent.putExtra("EXTRA_NOTEBOOK_URI", mSelectedNotebookUri);
            startActivity(pagesIntent);
        }
    }

    private void startServices()
    {
        startService(new Intent(this, SyncFtpService.class));

        startService(new Intent(this, SyncStreamingService.class));

        CloudIntegrationManager.startCloudIntegrationService(this);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.action_button:
            {
                startActivity(new Intent(MainActivity.this, CreateActivity.class));
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        startService(new Intent(getApplicationContext(), SyncFtpService.class));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.notebooks_activity_title));
        setSupportActionBar(toolbar);

        FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.action_button);
        floatingActionButton.setOnClickListener(this);

        View detailContainer = findViewById(R.id.detail_container);
        mDualPaneLayout = detailContainer != null && detailContainer.getVisibility() == View.VISIBLE;

        // Only a fresh start adds the notebooks fragment and starts the services; on recreation
        // the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null)
        {
            // During initial setup, plug in the notebooks fragment.
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            NotebooksFragment notebooksFragment = new NotebooksFragment();
            fragmentTransaction.replace(R.id.container, notebooksFragment);
            fragmentTransaction.commit();

            startServices();
        }
        else
        {
            // Stays null when nothing was saved under this key.
            mSelectedNotebookUri = savedInstanceState.getParcelable(SELECTED_LABEL_URI_KEY);
        }

        // In two panes the grid is shown on every creation, so after a rotation the restored
        // selection reappears. On a fresh start the URI is still null at this point.
        if (mDualPaneLayout)
        {
            showPagesGrid();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // A rotation also destroys the activity; checking isChangingConfigurations keeps the
        // service running across it.
        if (!isChangingConfigurations())
        {
            stopService(new Intent(this, AutoDownloadService.class));
        }
    }

    @Override
    public void onNotebookSelected(Uri notebookUri)
    {
        mSelectedNotebookUri = notebookUri;

        showPagesGrid();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_item_settings:
            {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.menu_item_search:
            {
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
            }
        }
        // Handled items still reach the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saved only when set, so onCreate reads back null when nothing was selected.
        if (mSelectedNotebookUri != null)
        {
            outState.putParcelable(SELECTED_LABEL_URI_KEY, mSelectedNotebookUri);
        }

        super.onSaveInstanceState(outState);
    }
}
