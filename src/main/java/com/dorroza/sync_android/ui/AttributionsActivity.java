package com.dorroza.sync_android.ui;

import android.os.Bundle;

import com.dorroza.sync_android.R;

/**
 * Shows the third-party libraries the app uses and their licences. The text is in the layout.
 */
public class AttributionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attributions);
        setTitle(R.string.attributions_title);
    }
}
