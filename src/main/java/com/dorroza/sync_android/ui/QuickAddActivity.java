/*
 * Shows the activity_quick_add layout on creation and adds no behaviour beyond BaseActivity.
 */
package com.dorroza.sync_android.ui;

import android.os.Bundle;

import com.dorroza.sync_android.R;

public class QuickAddActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_add);
    }

}
