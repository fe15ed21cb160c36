/*
 * Shows the settings of one device row from the content provider and writes each change back to
 * it. The fragment keeps no copy of the values: every edit becomes a ContentResolver update on the
 * device URI, and after a rename the row is queried again to refresh the screen. Turning auto
 * download on or off also broadcasts AutoDownloadService.ACTION_DOWNLOAD. Browsing passes the same
 * URI on to BrowseDeviceActivity. Forgetting the device renames the row and closes the screen.
 */
package com.dorroza.sync_android.ui;

import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v4.content.LocalBroadcastManager;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.provider.device.AutoDownload;
import com.dorroza.sync_android.provider.device.DeviceColumns;
import com.dorroza.sync_android.provider.device.DeviceContentValues;
import com.dorroza.sync_android.provider.device.RemoveDeletedPages;
import com.dorroza.sync_android.service.AutoDownloadService;

/**
 * Settings of one known device, the row at EXTRA_DEVICE_URI: its name, auto download, removal of
 * deleted pages, browsing its files, and forgetting it.
 */
public class BoogieBoardSyncActivity extends BaseActivity {

    /**
     * BrowseDeviceActivity uses the same key, so the URI can be handed on unchanged.
     */
    private static final String EXTRA_DEVICE_URI = "EXTRA_DEVICE_URI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);
        setTitle(R.string.device_settings_title);

        // After recreation the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new DeviceSettingsFragment())
                    .commit();
        }
    }

    /**
     * Reads the device row when created and writes each change straight to the provider.
     */
    public static class DeviceSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, EditTextDialogFragment.EditTextDialogFragmentListener {

        private Uri mDeviceUri;
        private Preference mNamePreference;
        private SwitchPreference mAutoDownloadPreference;
        private SwitchPreference mRemoveDeletedPagesPreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.device_settings);

            // The URI comes from the host activity's intent, not from fragment arguments. It must
            // be set before updatePreferences runs at the end of onCreate, because every query and
            // update uses it.
            mDeviceUri = getActivity().getIntent().getParcelableExtra(EXTRA_DEVICE_URI);

            mNamePreference = findPreference(getString(R.string.device_name_preference_key));
            mNamePreference.setOnPreferenceClickListener(this);

            mAutoDownloadPreference = (SwitchPreference) findPreference(getString(R.string.auto_download_preference_key));
            mAutoDownloadPreference.setOnPreferenceChangeListener(this);

            mRemoveDeletedPagesPreference = (SwitchPreference) findPreference(getString(R.string.remove_deleted_pages_preference_key));
            mRemoveDeletedPagesPreference.setOnPreferenceChangeListener(this);

            findPreference(getString(R.string.browse_files_preference_key)).setOnPreferenceClickListener(this);
            findPreference(getString(R.string.forget_device_preference_key)).setOnPreferenceClickListener(this);

            // This runs after the listeners are attached, which is harmless: setChecked called
            // from code does not fire onPreferenceChange, so loading the row writes nothing back.
            updatePreferences();
        }

        /**
         * The switches are not persisted, so their state is always the device row's.
         */
        private void updatePreferences() {
            Cursor cursor = getActivity().getContentResolver().query(mDeviceUri, null, null, null, null);
            // Only the first row of the result is read.
            cursor.moveToFirst();
            mNamePreference.setSummary(cursor.getString(cursor.getColumnIndex(DeviceColumns.NAME)));
            // The flags are stored as integers. Any value other than YES shows the switch off.
            mAutoDownloadPreference.setChecked(cursor.getInt(cursor.getColumnIndex(DeviceColumns.AUTO_DOWNLOAD)) == AutoDownload.YES);
            mRemoveDeletedPagesPreference.setChecked(cursor.getInt(cursor.getColumnIndex(DeviceColumns.REMOVE_DELETED_PAGES)) == RemoveDeletedPages.YES);
            cursor.close();
        }

        private void updateDevice(DeviceContentValues values) {
            // Only the columns put into values are sent in the update.
            getActivity().getContentResolver().update(mDeviceUri, values.values(), null, null);
        }

        @Override
        public void onEditTextDialogPositiveClick(DialogFragment dialog, String text) {
            updateDevice(new DeviceContentValues().putName(text));
            // The row is read again so that the summary shows the name as it was stored, not just
            // the typed text.
            updatePreferences();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The cast holds because only the two switches register this listener, and a switch's
            // new value is a Boolean.
            boolean isOn = (Boolean) newValue;

            if (preference.equals(mAutoDownloadPreference)) {
                updateDevice(new DeviceContentValues().putAutoDownload(isOn ? AutoDownload.YES : AutoDownload.NO));

                Intent intent = new Intent(AutoDownloadService.ACTION_DOWNLOAD);
                if (isOn) {
                    // AutoDownloadReceiver starts a download pass. The package makes the
                    // broadcast reach the receiver declared in the manifest.
                    intent.putExtra(AutoDownloadService.EXTRA_DOWNLOAD, 1);
                    intent.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(intent);
                } else {
                    // A running AutoDownloadService cancels its pass.
                    intent.putExtra(AutoDownloadService.EXTRA_DOWNLOAD, 0);
                    // A local broadcast reaches only receivers registered in this process, not
                    // receivers declared in the manifest. So turning the switch off never starts a
                    // new pass.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            } else if (preference.equals(mRemoveDeletedPagesPreference)) {
                updateDevice(new DeviceContentValues().putRemoveDeletedPages(isOn ? RemoveDeletedPages.YES : RemoveDeletedPages.NO));
            }

            // Returning true lets the switch show the new value.
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Keys are compared with the string resources. The name, browse and forget preferences
            // are the only ones registered for clicks.
            String preferenceKey = preference.getKey();

            if (preferenceKey.equals(getString(R.string.device_name_preference_key))) {
                Bundle arguments = new Bundle();
                arguments.putInt(EditTextDialogFragment.ARG_TITLE_ID, R.string.device_name_dialog_title);
                // The summary holds the stored name set by updatePreferences, so the dialog hints
                // the current name.
                arguments.putString(EditTextDialogFragment.ARG_HINT_STRING, preference.getSummary().toString());
                arguments.putInt(EditTextDialogFragment.ARG_POSITIVE_BUTTON_ID, R.string.device_name_dialog_positive);

                EditTextDialogFragment editTextDialogFragment = EditTextDialogFragment.newInstance();
                editTextDialogFragment.setArguments(arguments);
                // The listener is set on the dialog object itself, so the positive click comes
                // back to onEditTextDialogPositiveClick in this fragment.
                editTextDialogFragment.setOnEditTextDialogFragmentListener(this);
                editTextDialogFragment.show(getFragmentManager(), "NameEditTextDialogFragment");
                return true;
            } else if (preferenceKey.equals(getString(R.string.browse_files_preference_key))) {
                Intent intent = new Intent(getActivity(), BrowseDeviceActivity.class);
                // With this URI, BrowseDeviceActivity tags pages saved from the device's files
                // with this device's id.
                intent.putExtra(EXTRA_DEVICE_URI, mDeviceUri);
                startActivity(intent);
                return true;
            } else if (preferenceKey.equals(getString(R.string.forget_device_preference_key))) {
                // The row is kept under the deleted name, which the settings list leaves out.
                // AutoDownloadService gives it the default name again when the device reconnects.
                updateDevice(new DeviceContentValues().putName(DeviceColumns.DELETED_NAME));
                // The screen closes because the device now carries the deleted name and no longer
                // belongs in the settings list.
                getActivity().finish();
                return true;
            }
            // Returning false leaves any other clicked preference to its default handling.
            return false;
        }
    }
}
