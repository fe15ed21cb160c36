/*
 * Lets the user assign a notebook to each of four edge preferences and shows the chosen notebook's
 * name as each preference's summary. Clicking one of them records it in preferenceToUpdate and
 * opens SelectNotebookDialogFragment with this fragment as listener. The dialog's callback stores
 * the selected notebook's id under a fixed SharedPreferences key for that preference, then
 * refreshes all summaries. Summaries are rebuilt by reading each stored id, where -1 means none,
 * and querying the notebook provider for its name column.
 */
package com.dorroza.sync_android.ui;

import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.dorroza.sync_android.R;
import com.dorroza.sync_android.provider.notebook.NotebookColumns;

public class QuickAddFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, SelectNotebookDialogFragment.SelectNotebookDialogFragmentListener {

    private Preference mTopPreference;
    private Preference mLeftPreference;
    private Preference mBottomPreference;
    private Preference mRightPreference;

    private Preference preferenceToUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.quick_add_settings);

        // These key strings come from resources, and onPreferenceClick compares them again to find
        // which preference was clicked.
        mTopPreference = findPreference(getResources().getString(R.string.top_edge_preference_key));
        mTopPreference.setOnPreferenceClickListener(this);

        mLeftPreference = findPreference(getResources().getString(R.string.left_edge_preference_key));
        mLeftPreference.setOnPreferenceClickListener(this);

        mBottomPreference = findPreference(getResources().getString(R.string.bottom_edge_preference_key));
        mBottomPreference.setOnPreferenceClickListener(this);

        mRightPreference = findPreference(getResources().getString(R.string.right_edge_preference_key));
        mRightPreference.setOnPreferenceClickListener(this);

        // Summaries are filled here from previously stored ids, before any dialog has been shown.
        updatePreferenceSummaries();
    }

    @Override
    public void onNotebookSelectDialogSelected(DialogFragment dialogFragment, Uri notebookUri) {
        // A null uri leaves the stored ids and summaries unchanged, and preferenceToUpdate is
        // cleared in either case.
        if (notebookUri != null) {

            updatePreferenceWithUri(preferenceToUpdate, notebookUri);

            // All four summaries are rebuilt, not only the one that changed.
            updatePreferenceSummaries();
        }
        preferenceToUpdate = null;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Each clicked key maps back to its field, which keyForPreference later turns into a
        // storage key by identity.
        if (preference.getKey().equals(getResources().getString(R.string.top_edge_preference_key))) {
            preferenceToUpdate = mTopPreference;
        } else if (preference.getKey().equals(getResources().getString(R.string.left_edge_preference_key))) {
            preferenceToUpdate = mLeftPreference;
        } else if (preference.getKey().equals(getResources().getString(R.string.bottom_edge_preference_key))) {
            preferenceToUpdate = mBottomPreference;
        } else if (preference.getKey().equals(getResources().getString(R.string.right_edge_preference_key))) {
            preferenceToUpdate = mRightPreference;
        }

        Bundle bundle = new Bundle();
        // The title goes to the dialog as a "TITLE" string in its argument bundle.
        bundle.putString("TITLE", getString(R.string.select_notebook_dialog_title));

        SelectNotebookDialogFragment dialogFragment = SelectNotebookDialogFragment.newInstance();
        dialogFragment.setArguments(bundle);
        dialogFragment.setOnNotebookSelectDialogListener(this);
        dialogFragment.show(getFragmentManager(), "SelectNotebookDialogFragment");
        return true;
    }

    private void updatePreferenceWithUri(Preference preference, Uri notebookUri) {
        // parseId reads the trailing number of the uri, so a notebook uri ending in /42 stores 42.
        long notebookId = ContentUris.parseId(notebookUri);
        String key = keyForPreference(preference);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, notebookId);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the summary refresh that follows already reads the new id.
        editor.apply();
    }

    private long getNotebookIdForPreferenceFromPreferences(Preference preference) {
        String key = keyForPreference(preference);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // -1 marks a preference with no notebook stored, and updatePreferenceSummaries tests for
        // exactly this value.
        return sharedPreferences.getLong(key, -1);
    }

    private String keyForPreference(Preference preference) {
        // The storage keys are fixed strings separate from the resource keys. The preference is
        // matched by identity against the four fields, and any other preference yields null.
        if (preference == mTopPreference) {
            return "top_edge_notebook_id";
        } else if (preference == mLeftPreference) {
            return "left_edge_notebook_id";
        } else if (preference == mBottomPreference) {
            return "bottom_edge_notebook_id";
        } else if (preference == mRightPreference) {
            return "right_edge_notebook_id";
        } else {
            return null;
        }
    }

    private void updatePreferenceSummaries() {
        Preference[] preferences = new Preference[]{
                mTopPreference,
                mLeftPreference,
                mBottomPreference,
                mRightPreference
        };

        for (Preference preference : preferences) {
            String summary = getResources().getString(R.string.no_notebook_selected);
            long notebookId = getNotebookIdForPreferenceFromPreferences(preference);
            // For a stored id the notebook row is queried by id. Its "name" is used only when
            // exactly one row returns, so a deleted notebook shows the no-notebook text.
            if (notebookId != -1) {
                Uri prefUri = ContentUris.withAppendedId(NotebookColumns.CONTENT_URI, notebookId);
                Cursor cursor = getActivity().getContentResolver().query(prefUri, null, null, null, null);
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    summary = cursor.getString(cursor.getColumnIndex("name"));
                }
                cursor.close();
            }
            preference.setSummary(summary);
        }
    }
}
