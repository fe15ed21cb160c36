package com.dorroza.sync_android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorroza.sync_android.R;

/**
 * First page of the connect flow. It asks the user to put the device into pairing mode, and its
 * Next button hands over to the host activity.
 */
public class SyncPairingModeFragment extends Fragment implements View.OnClickListener {

    private Listener mListener;

    public interface Listener {
        void nextButtonTapped();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Listener");
        }
    }

    @Override
    public void onClick(View v) {
        mListener.nextButtonTapped();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sync_pairing_mode, container, false);
        v.findViewById(R.id.next_button).setOnClickListener(this);
        return v;
    }
}
