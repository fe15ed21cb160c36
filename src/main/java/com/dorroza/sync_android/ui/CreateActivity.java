/*
 * Screen for creating an item whose toolbar check icon, shown as the navigation button, saves
 * through the CreateFragment declared in the layout.
 */
package com.dorroza.sync_android.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dorroza.sync_android.R;

public class CreateActivity extends BaseActivity implements View.OnClickListener {
    private CreateFragment mCreateFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create);

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_check_white_24dp);
        toolbar.setNavigationOnClickListener(this);

        setTitle("");

        // Looked up after setContentView, since the fragment is inflated from that layout.
        mCreateFragment = (CreateFragment) getFragmentManager().findFragmentById(R.id.create_fragment);
    }

    @Override
    public void onClick(View v) {
        // Every tap of the navigation icon, the only view this listener is attached to, triggers a
        // save.
        mCreateFragment.save();
    }
}
