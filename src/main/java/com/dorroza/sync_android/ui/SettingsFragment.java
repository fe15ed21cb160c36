/*
 * Builds the preference screen from R.xml.settings and fills two categories at runtime: devices
 * loaded from the content provider through a CursorLoader, and a single cloud-integration entry
 * rebuilt from default shared preferences. Clicks pass through onPreferenceClick, which handles
 * some keys itself (connecting a device after checking Bluetooth, quick add, opening a listed
 * device) and forwards the attributions and cloud keys to the host activity through
 * OnPreferenceSelected. From onCreate to onDestroy the fragment listens to shared preferences, so
 * integration codes and sync times written elsewhere, such as by the host activity's sign-in
 * callbacks, redraw the cloud entry immediately.
 */
package com.dorroza.sync_android.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.integration.CloudIntegration;
import com.dorroza.sync_android.provider.SyncContentProvider;

import java.util.Date;

public class SettingsFragment extends PreferenceFragment implements LoaderManager.LoaderCallbacks<Cursor>, SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Request codes that onActivityResult uses to tell the Bluetooth-enable result from the
     * connect-screen result.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_CONNECT_ACTIVITY = 2;
    private PreferenceCategory mDevicesCategory;
    private PreferenceCategory mCloudIntegrationCategory;
    private SharedPreferences mSharedPreferences;
    /**
     * Set in onAttach; forwarded clicks rely on it being non-null.
     */
    private OnPreferenceSelected mListener;

    public interface OnPreferenceSelected {
        void onPreferenceSelected(String preferenceKey);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnPreferenceSelected; otherwise attaching fails
            // with a ClassCastException naming the activity.
            mListener = (OnPreferenceSelected) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement listeners");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registration here is paired with unregistering in onDestroy so the preferences object
        // stops calling a destroyed fragment.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Only these two static preferences get the click handler here; the cloud and device
        // entries get it when they are created.
        findPreference(getResources().getString(R.string.attributions_preference_key)).setOnPreferenceClickListener(this);
        findPreference(getResources().getString(R.string.quick_add_preference_key)).setOnPreferenceClickListener(this);

        mCloudIntegrationCategory = (PreferenceCategory) findPreference(getResources().getString(R.string.cloud_integration_category_key));
        updateCloudIntegrationCategory();

        // Returning true always lets the new checkbox value be saved; the consent screen opens
        // only when the box is turned on, and turning it off just saves false.
        findPreference("pref_live_consent").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = ((Boolean) newValue);

                // Turning live mode on shows the consent screen first
                if (result) {
                    Intent intent = new Intent(getActivity(), LiveModeConsentActivity.class);
                    startActivity(intent);
                }

                return true;
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The category is looked up before the loader starts because onLoadFinished writes into
        // it.
        mDevicesCategory = (PreferenceCategory) findPreference(getResources().getString(R.string.devices_category_key));
        // Destroying loader 0 before init forces a fresh query on every resume instead of
        // redelivering the old cursor, so devices added on another screen appear when the user
        // returns.
        getLoaderManager().destroyLoader(0);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] selectionArgs = new String[]{"DELETEDBOOGIEBOARDSYNC"};
        // A null projection returns all columns; rows whose name equals the marker string in
        // selectionArgs are left out.
        return new CursorLoader(getActivity(), SyncContentProvider.DEVICES_URI, null, "name != ?", selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Clear cursor preference locations
        mDevicesCategory.removeAll();

        // Parse the list of boards that we know about and update the preferences locations
        if (cursor.getCount() > 0) {
            // Each device row becomes a clickable preference titled with its name and summarised
            // with its address.
            while (cursor.moveToNext()) {
                Preference newSourcePref = new Preference(getActivity());
                newSourcePref.setTitle(cursor.getString(cursor.getColumnIndex("name")));
                newSourcePref.setSummary(cursor.getString(cursor.getColumnIndex("address")));
                newSourcePref.setIcon(R.drawable.ic_settings_sync);
                newSourcePref.setOnPreferenceClickListener(this);
                Uri devicePreferenceUri = ContentUris.withAppendedId(SyncContentProvider.DEVICES_URI, cursor.getLong(cursor.getColumnIndex("_id")));
                // The key is the device's item URI, e.g. DEVICES_URI with "/3" appended for _id 3;
                // onPreferenceClick later parses this key to open that device.
                newSourcePref.setKey(devicePreferenceUri.toString());
                mDevicesCategory.addPreference(newSourcePref);
            }
        } else {
            // No known devices, offer to connect one
            Preference addSourcePref = new Preference(getActivity());
            addSourcePref.setTitle(getString(R.string.connect_device_preference_title));
            addSourcePref.setOnPreferenceClickListener(this);
            // This key routes the click to the Bluetooth check and connect flow.
            addSourcePref.setKey(getString(R.string.connect_device_preference_key));
            mDevicesCategory.addPreference(addSourcePref);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String rawPreferenceLocation = preference.getKey();
        // Preferences without a key, such as plain static ones, are not handled and fall back to
        // default behaviour.
        if (rawPreferenceLocation == null) {
            return false;
        }
        if (rawPreferenceLocation.equals(getResources().getString(R.string.attributions_preference_key))) {
            mListener.onPreferenceSelected(rawPreferenceLocation);
            return true;
        } else if (rawPreferenceLocation.equals(getResources().getString(R.string.connect_device_preference_key))) {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null on hardware without Bluetooth, so connecting is
            // refused with a toast.
            if (bluetoothAdapter == null) {
                Toast.makeText(getActivity(), getString(R.string.no_bluetooth_message), Toast.LENGTH_SHORT).show();
            } else if (!bluetoothAdapter.isEnabled()) {
                // The user's answer comes back in onActivityResult with REQUEST_ENABLE_BT;
                // connecting continues only if they agree.
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            } else {
                startConnectActivity();
            }
            return true;
        } else if (rawPreferenceLocation.equals(getResources().getString(R.string.quick_add_preference_key))) {
            Intent quickaddIntent = new Intent(getActivity(), QuickAddActivity.class);
            startActivity(quickaddIntent);
            return true;
        } else if (preference.getKey().contains("com.dorroza.sync_android.provider")) {
            Uri devicePreferenceUri = Uri.parse(preference.getKey());
            Intent intent = new Intent(getActivity(), BoogieBoardSyncActivity.class);
            intent.putExtra("EXTRA_DEVICE_URI", devicePreferenceUri);
            startActivity(intent);
            return true;
        } else if (rawPreferenceLocation.equals(getResources().getString(R.string.add_cloud_integration_preference_key))) {
            mListener.onPreferenceSelected(rawPreferenceLocation);
            return true;
        } else if (rawPreferenceLocation.equals(getResources().getString(R.string.cloud_integration_preference_key))) {
            mListener.onPreferenceSelected(rawPreferenceLocation);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Declined or cancelled requests match neither branch and do nothing.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            startConnectActivity();
        } else if (requestCode == REQUEST_CONNECT_ACTIVITY && resultCode == Activity.RESULT_OK) {
            // After a successful connection the settings activity closes, and the toast uses the
            // application context since the activity is finishing.
            getActivity().finish();
            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.connection_notification_title), Toast.LENGTH_LONG).show();
        }
    }

    private void startConnectActivity() {
        Intent connectIntent = new Intent(getActivity(), ConnectSyncActivity.class);
        startActivityForResult(connectIntent, REQUEST_CONNECT_ACTIVITY);
    }

    private void updateCloudIntegrationCategory() {
        // An unset value defaults to NONE's code, giving the "add integration" entry.
        int cloudIntegrationCode = mSharedPreferences.getInt("cloud_integration", CloudIntegration.NONE.getCode());
        CloudIntegration cloudIntegration = CloudIntegration.lookupByCode(cloudIntegrationCode);

        Preference preference = new Preference(getActivity());

        if (cloudIntegration != CloudIntegration.NONE) {
            preference.setKey(getResources().getString(R.string.cloud_integration_preference_key));

            String lastSyncedString = null;
            String titleString = null;
            switch (cloudIntegration) {
                case EVERNOTE:
                    titleString = "Evernote";
                    break;
                case ONENOTE:
                    titleString = "OneNote";
                    break;
                case DROPBOX:
                    titleString = "Dropbox";
                    break;
            }

            // A stored 0 or an absent key means never synced, leaving the summary null.
            long lastSynced = mSharedPreferences.getLong("last_cloud_sync", 0);
            if (lastSynced != 0) {
                String lastSynchronized = getString(R.string.last_synchronized_preference_summary);
                // minResolution 0 lets the span be as fine as seconds, e.g. a sync five minutes
                // ago gives "5 minutes ago", inserted into the summary format string.
                lastSyncedString = String.format(lastSynchronized, DateUtils.getRelativeTimeSpanString(lastSynced, new Date().getTime(), 0));
            }
            preference.setTitle(titleString);
            preference.setSummary(lastSyncedString);
        } else {
            preference.setKey(getResources().getString(R.string.add_cloud_integration_preference_key));
            preference.setTitle(getResources().getString(R.string.add_cloud_integration_preference_title));
        }

        preference.setOnPreferenceClickListener(this);

        // Clearing first keeps exactly one cloud entry in the category however often this runs.
        mCloudIntegrationCategory.removeAll();
        mCloudIntegrationCategory.addPreference(preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these two keys affect the cloud entry; other changes, including the Dropbox token,
        // do not rebuild it.
        if (key.equals("cloud_integration") || key.equals("last_cloud_sync")) {
            updateCloudIntegrationCategory();
        }

        if (key.equals("pref_live_consent")) {
            // Copies the stored value back into the checkbox so the screen matches when that
            // preference is written outside this checkbox.
            CheckBoxPreference liveCheckbox = (CheckBoxPreference) findPreference(key);
            liveCheckbox.setChecked(sharedPreferences.getBoolean(key, false));
        }

    }
}
