/*
 * Finds a nearby Bluetooth device named "Sync" and bonds with it. onCreate registers
 * PairingReceiver on the activity. onCreateView binds the views and then checks location
 * permissions, either requesting them or, once they are granted and the adapter is on, starting
 * discovery. The first matching ACTION_FOUND stores the device and cancels discovery, which leads
 * to discoveryFinished asking the device for its service UUIDs. When the returned UUIDs include
 * the expected one, a bond is requested once, and bond-state broadcasts then update the status or,
 * when bonded, restart SyncFtpService and finish with RESULT_OK. The foundDevice and bondingDevice
 * flags stop repeated broadcasts from being handled twice, every failure path shows the retry and
 * settings buttons, and onDestroy cancels discovery and unregisters the receiver.
 */
package com.dorroza.sync_android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorroza.sync.android.SyncFtpService;
import com.dorroza.sync_android.R;
import com.dorroza.sync_android.misc.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * <PairToDeviceFragment> class.
 * <p/>
 * Fragment that searches for a nearby Sync device over Bluetooth and pairs with it.
 */
public class PairToDeviceFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = PairToDeviceFragment.class.getSimpleName();

    // <BluetoothAdapter> bluetooth adapter.
    private BluetoothAdapter mBluetoothAdapter;

    // <PairingReceiver> pairing receiver.
    private PairingReceiver mBroadcastReceiver;

    // <BluetoothDevice> found device.
    private BluetoothDevice mFoundDevice;

    // <Boolean> found device.
    private boolean foundDevice;

    // <Boolean> bonding device.
    private boolean bondingDevice;

    // <RequestCode> location permission request code.
    private static final int REQUEST_CODE_LOC = 1;

    // <TextView> status text view.
    private TextView mStatusTextView;

    // <ProgressBar> progress bar.
    private ProgressBar mProgressBar;

    // <Button> retry button.
    private Button mRetryButton;

    // <Button> open bluetooth button.
    private Button mOpenBluetoothButton;

    /**
     * Function method used to get the bluetooth adapter based on platform version sdk.
     *
     * @return <BluetoothAdapter> bluetooth adapter.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        // From API 18 the adapter comes from the BluetoothManager system service, and older
        // releases only offer the static default adapter. Either can be null on hardware without
        // Bluetooth, which both callers check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? BluetoothAdapter.getDefaultAdapter() : ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Function method used to request the coarse and fine location permissions if they are missing. When both are
     * already granted, discovery starts if bluetooth is on, otherwise the activity is finished.
     */
    private void accessLocationPermission() {
        // Each location permission is checked separately so that only the missing ones are
        // requested. For example, with coarse granted and fine denied, the list holds just
        // ACCESS_FINE_LOCATION.
        final int accessCoarsePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        final int accessFinePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        final List<String> listPermissionsNeeded = new ArrayList<>();
        if (accessCoarsePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (accessFinePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            final String[] permissions = listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]);
            // The request is asynchronous. The answer comes back in onRequestPermissionsResult
            // under REQUEST_CODE_LOC, which repeats the adapter check below before starting
            // discovery.
            requestPermissions(permissions, REQUEST_CODE_LOC);
        } else {
            mBluetoothAdapter = getBluetoothAdapter();
            // Discovery needs an adapter that is present, enabled and fully in STATE_ON. A
            // missing, disabled or still-turning-on adapter closes the host activity instead of
            // searching.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                getActivity().finish();
                return;
            }
            startDiscovery();
        }
    }

    /**
     * Function method used when discovery has finished: fetches the services of the found device, or shows the failure
     * state if no device was found or the fetch could not be started.
     */
    private void discoveryFinished() {
        Logger.d(TAG, "discovery finished");
        // A null mFoundDevice means no device named Sync was seen. When fetchUuidsWithSdp returns
        // true, the result arrives later as an ACTION_UUID broadcast. This method runs both when
        // discovery ends by itself and after the receiver cancels it on a match.
        if (mFoundDevice == null || !mFoundDevice.fetchUuidsWithSdp()) {
            showFailedToFind();
        }
    }

    /**
     * Function method used to showing the failed to find Sync device indicating a failed process.
     */
    private void showFailedToFind() {
        // This failure state is the reverse of what startDiscovery sets: the progress bar is
        // hidden and both buttons are shown.
        mStatusTextView.setText(getString(R.string.failed_to_find_sync));
        mProgressBar.setVisibility(View.GONE);
        mRetryButton.setVisibility(View.VISIBLE);
        mOpenBluetoothButton.setVisibility(View.VISIBLE);
    }

    /**
     * Function method used to starting the discovery of bluetooth devices and showing the searching state.
     */
    private void startDiscovery() {
        // Both flags are cleared so that a retry can accept a match and request a bond again.
        foundDevice = false;
        bondingDevice = false;
        // Guarded because mBluetoothAdapter is only assigned once the location permissions are
        // granted and the adapter is on.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startDiscovery();
        }
        mStatusTextView.setText(getString(R.string.searching_for_sync));
        mProgressBar.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);
        mOpenBluetoothButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Retry starts a new search in place. The settings button hands off to the system
        // Bluetooth settings and closes this screen.
        switch (view.getId()) {
            case R.id.retry_button:
                startDiscovery();
                break;

            case R.id.open_bluetooth_settings_button:
                final Intent settingsIntent = new Intent();
                // The settings screen is started in its own task, and the host activity is
                // finished right after it.
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                settingsIntent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(settingsIntent);
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver lives from onCreate until onDestroy, so it outlasts view recreation. These
        // four actions drive the whole flow: FOUND, then DISCOVERY_FINISHED, then UUID, then
        // BOND_STATE_CHANGED.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mBroadcastReceiver = new PairingReceiver();
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_pair_to_device, container, false);
        mStatusTextView = (TextView) view.findViewById(R.id.status_text_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mRetryButton = (Button) view.findViewById(R.id.retry_button);
        mRetryButton.setOnClickListener(this);
        mOpenBluetoothButton = (Button) view.findViewById(R.id.open_bluetooth_settings_button);
        mOpenBluetoothButton.setOnClickListener(this);
        // This call comes after all views are bound because it can call startDiscovery, which
        // writes to the status text, progress bar and both buttons.
        accessLocationPermission();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Discovery is cancelled only if it is still running. The receiver registered in onCreate
        // is removed here.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_LOC:
                // An empty grantResults means the request was cancelled. Like a denial, it leaves
                // the screen as it is, without discovery and without finishing the activity.
                if (grantResults.length > 0) {
                    // Every requested permission must be granted, and a single denial returns
                    // early.
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    // This is the same adapter check as in accessLocationPermission, applied now
                    // that the permissions are granted.
                    mBluetoothAdapter = getBluetoothAdapter();
                    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                        getActivity().finish();
                        return;
                    }
                    startDiscovery();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // <PairingReceiver> used to perform the receiving process.
    private class PairingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // All four registered actions arrive here, and each branch below handles one stage of
            // the search and pairing flow.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                discoveryFinished();
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                final BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // EXTRA_NAME may be absent, so the name falls back to the device's own name. A
                // device with neither is skipped.
                String deviceName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                if (deviceName == null) {
                    deviceName = foundDevice.getName();
                }
                if (deviceName == null || foundDevice == null) {
                    return;
                }
                // Matching is by exact, case-sensitive name: "Sync" matches, while "sync" or "Sync
                // 2" do not.
                if (!deviceName.equals("Sync")) {
                    return;
                }
                // Only the first match per search is kept. Later ACTION_FOUND broadcasts for this
                // or another Sync device are dropped until startDiscovery clears the flag.
                if (PairToDeviceFragment.this.foundDevice) {
                    return;
                }
                PairToDeviceFragment.this.foundDevice = true;
                mFoundDevice = foundDevice;
                // Cancelling ends discovery and produces ACTION_DISCOVERY_FINISHED, which moves
                // the flow to discoveryFinished and the UUID fetch.
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.cancelDiscovery();
                }
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_UUID)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                // UUID results for any other device are ignored.
                if (!device.equals(mFoundDevice)) {
                    return;
                }
                // With no UUID list in the broadcast there is nothing to match, so the search is
                // reported as failed.
                if (uuids == null) {
                    showFailedToFind();
                    return;
                }
                boolean hasFTPUuid = false;
                // The loop stops at the first UUID equal to the fixed one. For example, if a
                // device offers three UUIDs and the second matches, the third is never examined.
                for (Parcelable uuid : uuids) {
                    final ParcelUuid parcelUuid = (ParcelUuid) uuid;
                    final UUID fileToPushUuid = UUID.fromString("d6a56f80-88f8-11e3-baa8-0800200c9a66");
                    if (parcelUuid.getUuid().equals(fileToPushUuid)) {
                        hasFTPUuid = true;
                        break;
                    }
                }
                // A device named Sync without the file transfer service is not bonded.
                if (!hasFTPUuid) {
                    showFailedToFind();
                    return;
                }
                // A repeated ACTION_UUID for the device after a bond has been requested is
                // ignored, so createBond runs at most once per search.
                if (PairToDeviceFragment.this.bondingDevice) {
                    return;
                }
                PairToDeviceFragment.this.bondingDevice = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // From API 19 createBond is public and returns false when the bond cannot be
                    // started. That case is logged and falls through to the failure state.
                    if (device.createBond()) {
                        return;
                    }
                    Logger.e(TAG, "failed to initiate bond to device");
                } else {
                    // createBond is hidden before KitKat, so it is called through reflection.
                    try {
                        final Method createBondMethod = device.getClass().getMethod("createBond", (Class[]) null);
                        // On this path only an exception counts as failure. Whether the bond
                        // actually forms is learned from ACTION_BOND_STATE_CHANGED, and any
                        // exception falls through to showFailedToFind.
                        createBondMethod.invoke(device, (Object[]) null);
                        return;
                    } catch (Exception e) {
                    }
                }
                // This line is reached only when no bond request could be started.
                showFailedToFind();
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // -1 is the default when the extra is missing. It matches none of the three states
                // below, so such a broadcast changes nothing.
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                if (!device.equals(mFoundDevice)) {
                    return;
                }
                if (bondState == BluetoothDevice.BOND_BONDING) {
                    Logger.d(TAG, "bonding");
                    // Only the text changes here, and the progress bar stays visible from
                    // startDiscovery.
                    mStatusTextView.setText(getString(R.string.pairing_message));
                } else if (bondState == BluetoothDevice.BOND_BONDED) {
                    Logger.d(TAG, "bonded");
                    final Intent serviceIntent = new Intent(getActivity(), SyncFtpService.class);
                    // Stopping before starting makes the service restart even if it is already
                    // running. RESULT_OK is set before finish so that the caller sees the pairing
                    // succeeded.
                    getActivity().stopService(serviceIntent);
                    getActivity().startService(serviceIntent);
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    Logger.d(TAG, "no bond");
                    // The activity closes without setting RESULT_OK.
                    getActivity().finish();
                }
            }
        }
    }

}
