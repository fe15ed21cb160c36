/*
 * Hosts the settings fragment for whichever cloud integration is currently selected, and finishes
 * at once when none is. It watches shared preferences for the last stored cloud error message. A
 * non-empty message makes the errors menu item visible, and choosing that item shows the message
 * in a dialog. The disconnect item logs the fragment's integration out, stores NONE as the
 * integration and closes the screen.
 */
package com.dorroza.sync_android.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.integration.CloudIntegration;
import com.dorroza.sync_android.integration.CloudIntegrationManager;

public class IntegrationSettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Used both to add the fragment and to find it again after recreation, so the same instance is
     * reused rather than added twice.
     */
    private static final String INTEGRATION_FRAGMENT_TAG = "INTEGRATION_FRAGMENT";

    private CloudIntegration mIntegration;
    private IntegrationSettingsFragment mFragment;
    private String mExceptionMessage;

    private SharedPreferences mSharedPreferences;

    @NonNull
    private IntegrationSettingsFragment createFragment()
    {
        // Any value without its own case, including NONE, gets the Evernote fragment. onCreate
        // finishes before calling this for NONE.
        switch (mIntegration)
        {
            default:
            case EVERNOTE:
                return new EvernoteSettingsFragment();
            case ONENOTE:
                return new OneNoteSettingsFragment();
            case DROPBOX:
                return new DropboxSettingsFragment();
        }
    }


    private String getExceptionMessage()
    {
        // An empty string stands for no recorded error.
        return mSharedPreferences.getString("last_cloud_exception_message", "");
    }

    private void showExceptionMessageDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.errors));
        builder.setMessage(mExceptionMessage);
        builder.create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integration_settings);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered before the NONE check, so the unregister in onDestroy always has a matching
        // registration, even when the activity finishes right away.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        mExceptionMessage = getExceptionMessage();
        mIntegration = CloudIntegrationManager.currentIntegration(this);

        if (mIntegration == CloudIntegration.NONE)
        {
            finish();
            return;
        }

        if (savedInstanceState == null)
        {
            mFragment = createFragment();

            setTitle(mFragment.getActivityTitle());


            getFragmentManager().beginTransaction().add(R.id.container, mFragment, INTEGRATION_FRAGMENT_TAG).commit();
        }
        else
        {
            // On recreation the fragment manager has already restored the fragment; this only
            // picks up the reference the menu handlers use.
            mFragment = (IntegrationSettingsFragment)getFragmentManager().findFragmentByTag(INTEGRATION_FRAGMENT_TAG);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_integration_settings, menu);
        // For example, an empty stored message hides the errors item and any other text shows it.
        boolean hasException = !mExceptionMessage.equals("");
        menu.findItem(R.id.menu_item_errors).setVisible(hasException);
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.menu_item_disconnect:
                mFragment.logout();
                CloudIntegrationManager.setIntegration(this, CloudIntegration.NONE);
                finish();
                break;

            case R.id.menu_item_errors:
                showExceptionMessageDialog();
                break;
            default:
                break;
        }


        // Handled items still pass through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (key.equals("last_cloud_exception_message"))
        {
            mExceptionMessage = getExceptionMessage();

            // Rebuilds the menu so onCreateOptionsMenu checks the errors item's visibility again.
            invalidateOptionsMenu();
        }
    }
}
