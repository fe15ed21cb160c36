/*
 * Settings screen for a OneNote integration. It loads preferences from XML, creates a Live auth
 * client, and starts the cloud integration service when the synchronization switch is turned on.
 * The fragment is the auth listener for both initialize and logout, so their outcomes arrive in
 * onAuthComplete, which only logs, or onAuthError, which shows a toast.
 */
package com.dorroza.sync_android.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.integration.CloudIntegrationManager;
import com.dorroza.sync_android.integration.onenote.OneNoteIntegration;
import com.dorroza.sync_android.misc.Logger;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

public class OneNoteSettingsFragment extends IntegrationSettingsFragment implements
        Preference.OnPreferenceChangeListener, LiveAuthListener {

    private static final String TAG = "OneNoteSettingsFragment";

    private SwitchPreference mSynchronizePreference;

    private LiveAuthClient mClient;

    @NonNull
    @Override
    public String getActivityTitle() {
        return "OneNote";
    }

    @Override
    public void logout() {
        // mClient is created in onCreate, so logout must come after it. The result comes back to
        // this fragment's auth callbacks.
        mClient.logout(this);
    }

    @Override
    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
        Logger.d(TAG, "status: " + status);
        Logger.d(TAG, "session: " + session);
    }

    @Override
    public void onAuthError(LiveAuthException exception, Object userState) {
        Toast.makeText(getActivity(),
                exception.getLocalizedMessage(),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.onenote_settings);

        // The key from the string resource must match the XML, and the cast assumes that
        // preference is a SwitchPreference.
        mSynchronizePreference = (SwitchPreference) findPreference(getString(R.string.onenote_synchronization_preference_key));
        mSynchronizePreference.setOnPreferenceChangeListener(this);

        mClient = new LiveAuthClient(getActivity(), "YOUR_LIVE_CLIENT_ID");
        // The outcome of initialize is reported asynchronously to this fragment as listener.
        mClient.initialize(OneNoteIntegration.LIVE_SCOPES, this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.equals(mSynchronizePreference)) {
            boolean synchronize = (Boolean) newValue;
            // Only switching on starts the service; switching off starts nothing here.
            if (synchronize) {
                CloudIntegrationManager.startCloudIntegrationService(getActivity());
            }
        }

        // Returning true every time lets the new switch value be stored.
        return true;
    }
}
