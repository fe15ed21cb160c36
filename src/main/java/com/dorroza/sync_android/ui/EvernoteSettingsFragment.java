/*
 * Settings screen for the Evernote integration, loaded from an XML preference resource, where the
 * user sets a notebook name, a tag and whether to synchronize. Clicking the notebook or tag row
 * opens an EditTextDialogFragment under a fixed tag. When its positive button is pressed, that tag
 * decides which shared-preference key receives the text, and updatePreferences then refreshes both
 * summaries from the stored values. Turning the synchronize switch on starts the cloud integration
 * service, and logout signs out of the session built in onCreate.
 */
package com.dorroza.sync_android.ui;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;

import com.evernote.client.android.EvernoteSession;
import com.dorroza.sync_android.R;
import com.dorroza.sync_android.integration.CloudIntegrationManager;
import com.dorroza.sync_android.integration.evernote.EvernoteIntegration;

public class EvernoteSettingsFragment extends IntegrationSettingsFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, EditTextDialogFragment.EditTextDialogFragmentListener
{
    /**
     * Rows looked up by their key strings in onCreate; their summaries mirror the stored notebook
     * and tag values.
     */
    private Preference mNotebookPreference;
    private Preference mTagPreference;
    private SwitchPreference mSynchronizePreference;

    private EvernoteSession mEvernoteSession;

    @NonNull
    @Override
    public String getActivityTitle()
    {
        return "Evernote";
    }

    @Override
    public void logout()
    {
        mEvernoteSession.logOut();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.evernote_settings);

        // Built on each creation and registered as the library's singleton. logout uses this
        // field, so it must not be called before onCreate.
        mEvernoteSession = new EvernoteSession.Builder(getActivity()).setEvernoteService(EvernoteIntegration.SERVICE)
                .setSupportAppLinkedNotebooks(false).build("YOUR_EVERNOTE_CONSUMER_KEY", "YOUR_EVERNOTE_CONSUMER_SECRET").asSingleton();

        mEvernoteSession.isLoggedIn();

        mNotebookPreference = findPreference(getResources().getString(R.string.evernote_notebook_preference_key));
        mNotebookPreference.setOnPreferenceClickListener(this);

        mTagPreference = findPreference(getResources().getString(R.string.evernote_tag_preference_key));
        mTagPreference.setOnPreferenceClickListener(this);

        // Sync preference
        mSynchronizePreference = (SwitchPreference) findPreference(getResources().getString(R.string.evernote_synchronization_preference_key));
        mSynchronizePreference.setOnPreferenceChangeListener(this);

        updatePreferences();
    }

    /**
     * Reads the stored notebook and tag with defaults, so the summaries show a default until the
     * user enters a value.
     */
    private void updatePreferences()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String notebookSummary = sharedPreferences.getString(getResources().getString(R.string.evernote_notebook_preference_key), 
                getString(R.string.evernote_default_notebook));
        String tagSummary = sharedPreferences.getString(getResources().getString(R.string.evernote_tag_preference_key), "Boogie Board Sync");
        mNotebookPreference.setSummary(notebookSummary);
        mTagPreference.setSummary(tagSummary);
    }

    @Override
    public void onEditTextDialogPositiveClick(DialogFragment dialog, String text)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The tag passed to show() in onPreferenceClick is the only thing that tells the two
        // dialogs apart. Any other tag writes no key, but the editor is still applied and the
        // summaries refreshed.
        if (dialog.getTag().equals("NotebookEditTextDialogFragment"))
        {
            editor.putString(getResources().getString(R.string.evernote_notebook_preference_key), text);
        }
        else if (dialog.getTag().equals("TagEditTextDialogFragment"))
        {
            editor.putString(getResources().getString(R.string.evernote_tag_preference_key), text);
        }

        // apply() updates the in-memory preferences at once, so the updatePreferences call right
        // after already reads the new text.
        editor.apply();
        updatePreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Only switching synchronization on starts anything here; switching it off just lets the
        // new value be stored.
        if (preference.equals(mSynchronizePreference))
        {
            if ((Boolean) newValue)
            {
                CloudIntegrationManager.startCloudIntegrationService(getActivity());
            }
        }

        // Returning true lets the preference save the new value.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        final String preferenceKey = preference.getKey();

        // Rows without a key are not handled.
        if (preferenceKey == null)
        {
            return false;
        }

        if (preferenceKey.equals(getResources().getString(R.string.evernote_notebook_preference_key)))
        {
            // Show dialog to enter new evernote notebook name
            Bundle arguments = new Bundle();
            arguments.putInt(EditTextDialogFragment.ARG_TITLE_ID, R.string.evernote_notebook_dialog_title);
            // The current summary, meaning the stored name or its default, becomes the hint, while
            // the field itself starts empty.
            arguments.putString(EditTextDialogFragment.ARG_HINT_STRING, preference.getSummary().toString());
            arguments.putInt(EditTextDialogFragment.ARG_POSITIVE_BUTTON_ID, R.string.evernote_notebook_dialog_positive);

            EditTextDialogFragment editTextDialogFragment = EditTextDialogFragment.newInstance();
            editTextDialogFragment.setArguments(arguments);
            editTextDialogFragment.setOnEditTextDialogFragmentListener(this);
            // This tag must match the one checked in onEditTextDialogPositiveClick.
            editTextDialogFragment.show(getFragmentManager(), "NotebookEditTextDialogFragment");
        }
        else if (preferenceKey.equals(getResources().getString(R.string.evernote_tag_preference_key)))
        {
            Bundle arguments = new Bundle();
            arguments.putInt(EditTextDialogFragment.ARG_TITLE_ID, R.string.evernote_tag_dialog_title);
            arguments.putString(EditTextDialogFragment.ARG_HINT_STRING, preference.getSummary().toString());
            arguments.putInt(EditTextDialogFragment.ARG_POSITIVE_BUTTON_ID, R.string.evernote_tag_dialog_positive);

            EditTextDialogFragment editTextDialogFragment = EditTextDialogFragment.newInstance();
            editTextDialogFragment.setArguments(arguments);
            editTextDialogFragment.setOnEditTextDialogFragmentListener(this);
            editTextDialogFragment.show(getFragmentManager(), "TagEditTextDialogFragment");
        }
        // Handled and unhandled clicks both return false.
        return false;
    }
}
