/*
 * Hosts the settings screen and acts on what the settings fragment and the cloud chooser dialog
 * report: opening the attributions and integration-settings screens, or starting the Evernote,
 * OneNote (Live) or Dropbox sign-in flow. Each flow's callback writes the outcome to default
 * shared preferences under "cloud_integration", the chosen integration's code on success or NONE
 * on failure, which the settings fragment watches to redraw its cloud entry. Dropbox sign-in
 * returns by resuming this activity, so onResume collects the token and stores it under
 * "dropbox_access_token". On recreation in portrait on a screen at least 600dp wide, a saved
 * fragment tag reopens the matching screen as its own activity.
 */
package com.dorroza.sync_android.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.login.EvernoteLoginFragment;
import com.dorroza.sync_android.R;
import com.dorroza.sync_android.integration.CloudIntegration;
import com.dorroza.sync_android.integration.evernote.EvernoteIntegration;
import com.dorroza.sync_android.integration.onenote.OneNoteIntegration;
import com.dorroza.sync_android.misc.Logger;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

public class SettingsActivity extends BaseActivity implements EvernoteLoginFragment.ResultCallback, CloudIntegrationDialogFragment.CloudIntegrationDialogFragmentListener, SettingsFragment.OnPreferenceSelected, LiveAuthListener {

    /**
     * Saved-state key whose value is one of the three fragment tags below; other values start
     * nothing.
     */
    private static final String SELECTED_FRAGMENT_KEY = "selected-fragment-key";
    private static final String ATTRIBUTIONS_FRAGMENT_TAG = "attributions-fragment-tag";
    private static final String EVERNOTE_SETTINGS_FRAGMENT_TAG = "evernote-settings-fragment-tag";
    private static final String BROWSE_DEVICE_FRAGMENT_TAG = "browse-device-fragment-tag";
    /**
     * Request code that onActivityResult maps to DROPBOX on RESULT_OK and NONE otherwise; other
     * codes go to the superclass.
     */
    private static final int REQUEST_LINK_TO_DBX = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (savedInstanceState != null) {
            Configuration config = getResources().getConfiguration();
            String selectedFragment = savedInstanceState.getString(SELECTED_FRAGMENT_KEY);
            // All three conditions must hold: a saved tag, portrait orientation and
            // smallestScreenWidthDp of 600 or more, e.g. a 600dp tablet recreated in portrait with
            // the attributions tag starts AttributionsActivity, while a 360dp phone starts
            // nothing.
            if (selectedFragment != null && config.orientation == Configuration.ORIENTATION_PORTRAIT && config.smallestScreenWidthDp >= 600) {
                Intent intent;
                if (selectedFragment.equals(ATTRIBUTIONS_FRAGMENT_TAG)) {
                    intent = new Intent(this, AttributionsActivity.class);
                    startActivity(intent);
                } else if (selectedFragment.equals(EVERNOTE_SETTINGS_FRAGMENT_TAG)) {
                    intent = new Intent(this, IntegrationSettingsActivity.class);
                    startActivity(intent);
                } else if (selectedFragment.equals(BROWSE_DEVICE_FRAGMENT_TAG)) {
                    intent = new Intent(this, BrowseDeviceActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running this on every resume lets the token be picked up when the Dropbox auth screen
        // returns here; getOAuth2Token gives null when no flow has finished, and then nothing is
        // written.
        getDropboxAccessToken();
    }

    private void startIntegrationSettingsActivity() {
        Intent sourceSettingIntent = new Intent(this, IntegrationSettingsActivity.class);
        startActivity(sourceSettingIntent);
    }

    private void authenticateEvernote() {
        String apiKey = "YOUR_EVERNOTE_CONSUMER_KEY";
        String apiSecret = "YOUR_EVERNOTE_CONSUMER_SECRET";
        // Set up the Evernote session
        EvernoteSession evernoteSession = new EvernoteSession.Builder(this).setEvernoteService(EvernoteIntegration.SERVICE).setSupportAppLinkedNotebooks(false).build(apiKey, apiSecret).asSingleton();
        // Authenticate. Starts Evernote login flow activity that requests login
        evernoteSession.authenticate(this);
    }

    private void authenticateOneNote() {
        String clientId = "YOUR_LIVE_CLIENT_ID";
        LiveAuthClient authClient = new LiveAuthClient(this, clientId);
        // This activity is passed as the LiveAuthListener, so the result arrives in onAuthComplete
        // or onAuthError.
        authClient.login(this, OneNoteIntegration.LIVE_SCOPES, this);
    }

    private void authenticateDropbox() {
        String appKey = "YOUR_DROPBOX_APP_KEY";
        Auth.startOAuth2Authentication(this, appKey);
    }

    @Override
    public void onIntegrationSelected(DialogFragment dialog, CloudIntegration integration) {
        // Any other value, such as NONE, starts no sign-in.
        switch (integration) {
            case EVERNOTE:
                authenticateEvernote();
                break;
            case ONENOTE:
                authenticateOneNote();
                break;
            case DROPBOX:
                authenticateDropbox();
                break;
        }
    }

    @Override
    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
        // Only LiveStatus.CONNECTED counts as success; every other status records NONE.
        updateCloudIntegrationPreference(status == LiveStatus.CONNECTED ? CloudIntegration.ONENOTE : CloudIntegration.NONE);
    }

    @Override
    public void onAuthError(LiveAuthException e, Object userState) {
        updateCloudIntegrationPreference(CloudIntegration.NONE);
        // The error is also recorded as NONE before the toast, so a failed OneNote login clears
        // any previous integration choice.
        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LINK_TO_DBX) {
            updateCloudIntegrationPreference(resultCode == Activity.RESULT_OK ? CloudIntegration.DROPBOX : CloudIntegration.NONE);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onLoginFinished(boolean successful) {
        // Evernote's login fragment reports a plain success flag, mapped like the other flows:
        // true stores EVERNOTE, false stores NONE.
        updateCloudIntegrationPreference(successful ? CloudIntegration.EVERNOTE : CloudIntegration.NONE);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so registered
     * change listeners such as the settings fragment see the new code immediately.
     */
    private void updateCloudIntegrationPreference(CloudIntegration integration) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("cloud_integration", integration.getCode());
        editor.apply();
    }

    private void updateDropboxAccessToken(String accessToken) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("dropbox_access_token", accessToken);
        editor.apply();
    }

    /**
     * Each call with a non-null token overwrites both the integration choice and the stored token,
     * so repeated resumes rewrite the same values.
     */
    public void getDropboxAccessToken() {
        String dropboxAccessToken = Auth.getOAuth2Token();
        if (dropboxAccessToken != null) {
            Logger.d("DROPBOX ACCESS", "access token received");
            updateCloudIntegrationPreference(CloudIntegration.DROPBOX);
            updateDropboxAccessToken(dropboxAccessToken);
        }
    }

    @Override
    public void onPreferenceSelected(String preferenceKey) {
        // Keys are compared with string resources; keys matching none of the three branches are
        // ignored.
        if (preferenceKey.equals(getResources().getString(R.string.add_cloud_integration_preference_key))) {
            CloudIntegrationDialogFragment cloudIntegrationDialogFragment = CloudIntegrationDialogFragment.newInstance();
            cloudIntegrationDialogFragment.setOnCloudIntegrationDialogFragmentListener(this);
            cloudIntegrationDialogFragment.show(getFragmentManager(), "CloudIntegrationFragment");
        } else if (preferenceKey.equals(getResources().getString(R.string.cloud_integration_preference_key))) {
            startIntegrationSettingsActivity();
        } else if (preferenceKey.equals(getString(R.string.attributions_preference_key))) {
            Intent intent = new Intent(this, AttributionsActivity.class);
            startActivity(intent);
        }
    }
}
