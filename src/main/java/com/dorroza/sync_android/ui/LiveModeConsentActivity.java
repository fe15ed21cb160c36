/*
 * Asks the user, in a dialog that cannot be cancelled, whether to enable live mode, and stores the
 * answer in the default shared preferences. Yes stores consent as true and No stores false. Both
 * mark consent as gathered and finish the activity, but only Yes sets the DID_CONSENT_TO_LIVE_MODE
 * result. The neutral button opens the privacy policy in a browser; the click closes the dialog,
 * and onResume shows a fresh one on return.
 */
package com.dorroza.sync_android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.dorroza.sync_android.R;

public class LiveModeConsentActivity extends AppCompatActivity
{
    public static final int DID_CONSENT_TO_LIVE_MODE = 505;


    /**
     * LIVE_CONSENT holds the answer, and CONSENT_GATHERED records that the question was answered
     * at all.
     */
    public static final String LIVE_CONSENT =
            "pref_live_consent";

    public static final String CONSENT_GATHERED =
            "pref_gathered_consent";

    private AlertDialog mDialog;

    @Override
    protected void onResume()
    {
        super.onResume();
        // A dialog still open from before the pause is kept, not stacked with a second one.
        if (mDialog == null || !mDialog.isShowing())
        {
            requestLiveModeConsent(this);
        }
    }

    public void requestLiveModeConsent(final Context context)
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Because it is not cancellable, back presses and outside touches cannot dismiss it, so
        // the activity finishes only through Yes or No.
        mDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.live_title)
                .setMessage(R.string.live_message)
                .setCancelable(false)
                .setNeutralButton(R.string.privacy_policy, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.privacy_policy_url)));
                        context.startActivity(browserIntent);
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        preferences.edit().putBoolean(LIVE_CONSENT, true).putBoolean(CONSENT_GATHERED, true).apply();

                        // A caller that started this activity for a result can test for this code.
                        // After No, the result stays at the default, RESULT_CANCELED.
                        setResult(DID_CONSENT_TO_LIVE_MODE);

                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        preferences.edit().putBoolean(LIVE_CONSENT, false).putBoolean(CONSENT_GATHERED, true).apply();
                        finish();
                    }
                })
                .show();
    }
}
