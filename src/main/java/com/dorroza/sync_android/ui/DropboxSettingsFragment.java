package com.dorroza.sync_android.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.integration.CloudIntegrationManager;
import com.dropbox.core.android.AuthActivity;

/**
 * Settings screen for Dropbox. Turning synchronization on starts the cloud integration service,
 * and logging out forgets the stored access token.
 */
public class DropboxSettingsFragment extends IntegrationSettingsFragment implements Preference.OnPreferenceChangeListener {

    private SwitchPreference mSynchronizePreference;

    @NonNull
    @Override
    public String getActivityTitle() {
        return "Dropbox";
    }

    @Override
    public void logout() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .remove("dropbox_access_token")
                .apply();
        // The SDK keeps the last sign-in result in this field, and SettingsActivity reads a token
        // from it on every resume. Clearing it keeps the account from being linked again.
        AuthActivity.result = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.dropbox_settings);

        mSynchronizePreference = (SwitchPreference) findPreference(getString(R.string.dropbox_synchronization_preference_key));
        mSynchronizePreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.equals(mSynchronizePreference)) {
            // Only turning synchronization on starts the service. Turning it off does nothing
            // here.
            if ((Boolean) newValue) {
                CloudIntegrationManager.startCloudIntegrationService(getActivity());
            }
        }

        // Always true, so the switch stores its new value either way.
        return true;
    }
}
