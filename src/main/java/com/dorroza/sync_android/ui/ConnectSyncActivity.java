/*
 * Hosts the sync connection flow in one container: it starts on SyncPairingModeFragment and, when
 * that fragment reports its next button, swaps in PairToDeviceFragment.
 */
package com.dorroza.sync_android.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorroza.sync_android.R;

public class ConnectSyncActivity extends AppCompatActivity implements SyncPairingModeFragment.Listener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_sync);

        // After recreation the fragment manager restores the fragment on its own, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new SyncPairingModeFragment(), "connect_sync_fragment")
                    .commit();
        }
    }

    @Override
    public void nextButtonTapped() {
        PairToDeviceFragment fragment = new PairToDeviceFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The transaction is not added to the back stack, so Back leaves the activity instead of
        // returning to the pairing mode fragment.
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }
}
