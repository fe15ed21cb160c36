/*
 * Base for integration settings fragments: each one supplies a screen title and a way to log out.
 */
package com.dorroza.sync_android.ui;

import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;

public abstract class IntegrationSettingsFragment extends PreferenceFragment
{
    @NonNull
    public abstract String getActivityTitle();

    public abstract void logout();
}
