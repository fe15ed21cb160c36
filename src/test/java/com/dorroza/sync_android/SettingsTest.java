/*
 * Robolectric tests that drive SettingsActivity's preference screen: the live-mode consent switch,
 * the attributions entry, and linking, using and disconnecting each of the three cloud
 * integrations. Each test gets a freshly set-up SettingsActivity from openSettings, and
 * resetSdkState then clears the static state the Dropbox, Evernote and TaskExecutor libraries
 * keep, so that no test sees another's sign-in. The tests act only through the UI or the callbacks
 * the app receives: click finds a preference's row in the fragment's ListView and clicks it, and
 * chooseCloud picks a row of the integration chooser (0 Dropbox, 1 Evernote, 2 OneNote, as the
 * tests show). After each action, idle runs the main looper. The tests then check the default
 * SharedPreferences, the activities and services that were started, and
 * CloudIntegrationManager.currentIntegration.
 */
package com.dorroza.sync_android;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorroza.sync_android.integration.CloudIntegration;
import com.dorroza.sync_android.integration.CloudIntegrationManager;
import com.dorroza.sync_android.integration.dropbox.DropboxSynchronizationService;
import com.dorroza.sync_android.integration.evernote.EvernoteSynchronizationService;
import com.dorroza.sync_android.integration.onenote.OneNoteSynchronizationService;
import com.dorroza.sync_android.ui.AttributionsActivity;
import com.dorroza.sync_android.ui.DropboxSettingsFragment;
import com.dorroza.sync_android.ui.EvernoteSettingsFragment;
import com.dorroza.sync_android.ui.IntegrationSettingsActivity;
import com.dorroza.sync_android.ui.LiveModeConsentActivity;
import com.dorroza.sync_android.ui.OneNoteSettingsFragment;
import com.dorroza.sync_android.ui.SettingsActivity;
import com.dorroza.sync_android.ui.SettingsFragment;
import com.dropbox.core.android.AuthActivity;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.login.EvernoteLoginFragment;
import com.microsoft.live.LiveAuthException;

import net.vrallev.android.task.TaskExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Kept so that tests can pause and resume SettingsActivity, as when another activity covers it
     * and then returns, which is when it picks up sign-in results.
     */
    private ActivityController<SettingsActivity> settingsController;
    private SettingsActivity settings;

    @Before
    public void openSettings() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        settingsController = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = settingsController.get();
        // Runs the work posted during setup, so that the preference list has its rows before any
        // test clicks one.
        idle();
    }

    @After
    public void resetSdkState() {
        // The Dropbox SDK keeps the last auth result in this static field; clearing it stops one
        // test's token from reaching the next.
        AuthActivity.result = null;
        // EvernoteSession holds its singleton in this static field; setting it to null by
        // reflection makes the next test build a new session instead of finding a logged-in one.
        ReflectionHelpers.setStaticField(EvernoteSession.class, "sInstance", null);
        // Ends the executor, including the paused one that chooseEvernote installs as the
        // singleton.
        TaskExecutor.getInstance().shutdown();
    }

    @Test
    public void liveModeSwitchAsksForConsentAndStoresTheAnswer() {
        // Fetched once, so the isChecked assertions below show that this same entry follows each
        // consent answer.
        CheckBoxPreference live = (CheckBoxPreference) settingsFragment().findPreference("pref_live_consent");

        // Declining stores LIVE_CONSENT false and CONSENT_GATHERED true, so the question counts as
        // asked even though the answer was no.
        ActivityController<LiveModeConsentActivity> consent = answerConsent(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean(LiveModeConsentActivity.LIVE_CONSENT, true));
        assertTrue(prefs.getBoolean(LiveModeConsentActivity.CONSENT_GATHERED, false));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(consent.get()).getResultCode());
        assertFalse(live.isChecked());

        // A second click on the still unchecked entry asks again. Accepting returns
        // DID_CONSENT_TO_LIVE_MODE instead of RESULT_OK and finishes the consent activity.
        consent = answerConsent(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean(LiveModeConsentActivity.LIVE_CONSENT, false));
        assertEquals(LiveModeConsentActivity.DID_CONSENT_TO_LIVE_MODE, shadowOf(consent.get()).getResultCode());
        assertTrue(consent.get().isFinishing());
        assertTrue(live.isChecked());

        // Once consent is given, a click turns live mode off directly: no consent activity is
        // started and LIVE_CONSENT goes back to false.
        click(settingsFragment(), "pref_live_consent");
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(prefs.getBoolean(LiveModeConsentActivity.LIVE_CONSENT, true));
    }

    @Test
    public void attributionsEntryOpensTheLibraryCredits() {
        click(settingsFragment(), settings.getString(R.string.attributions_preference_key));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AttributionsActivity.class.getName(), intent.getComponent().getClassName());

        // Started from the captured intent, as the system would start it, so that any extras
        // SettingsActivity put in are used.
        AttributionsActivity attributions = Robolectric.buildActivity(AttributionsActivity.class, intent).setup().get();
        assertEquals(settings.getString(R.string.attributions_title), attributions.getTitle().toString());
        // Searches the whole content tree, because the credit text is found by its content rather
        // than by a view id.
        assertTrue(shows(attributions.findViewById(android.R.id.content), "pdfbox-android"));
    }

    @Test
    public void dropboxLinkSetsTheIntegrationAndItsScreenSyncsAndDisconnects() {
        ActivityController<AuthActivity> auth = startDropboxLink();
        // AuthActivity opens the browser with a state parameter that the redirect must carry back,
        // so it is read from that started intent.
        Uri web = shadowOf(auth.get()).getNextStartedActivity().getData();
        // Delivers the OAuth redirect as a new intent, as the browser returning to the app would.
        // The state is encoded because it goes into a query string, and "dbx-token" is the value
        // then expected as dropbox_access_token.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-YOUR_DROPBOX_APP_KEY://1/connect?oauth_token=oauth2:"
                + "&oauth_token_secret=dbx-token&uid=42&state=" + Uri.encode(web.getQueryParameter("state")))));
        assertTrue(auth.get().isFinishing());
        // SettingsActivity was paused in startDropboxLink; resuming it is what lets it read the
        // finished auth and store the integration.
        settingsController.resume();
        idle();
        assertEquals(CloudIntegration.DROPBOX, CloudIntegrationManager.currentIntegration(app));
        assertEquals("dbx-token", prefs.getString("dropbox_access_token", null));

        IntegrationSettingsActivity screen = openIntegrationSettings("Dropbox", DropboxSettingsFragment.class);
        // The first click starts no service and the second starts DropboxSynchronizationService,
        // so only one of the two toggle states launches a sync.
        assertNull(toggleSync(screen, R.string.dropbox_synchronization_preference_key));
        assertStarts(DropboxSynchronizationService.class, toggleSync(screen, R.string.dropbox_synchronization_preference_key));

        disconnect(screen);
        assertNull(prefs.getString("dropbox_access_token", null));
        // A pause and resume make the activity read the integration again after the disconnect.
        settingsController.pause().resume();
        assertEquals(CloudIntegration.NONE, CloudIntegrationManager.currentIntegration(app));
    }

    @Test
    public void evernoteLoginSetsTheIntegrationAndItsScreenShowsErrorsSyncsAndDisconnects() {
        EvernoteLoginFragment login = chooseEvernote();
        // The token and note-store URL are written to the Evernote SDK's own preference file
        // before onResult reports success, so that the session the app reads after login finds
        // them. The isLoggedIn assertion below depends on this.
        app.getSharedPreferences("evernote.preferences", 0).edit().putString("evernote.mAuthToken", "S=s1:U=1")
                .putString("evernote.notestoreUrl", "http://127.0.0.1/shard/s1/notestore").apply();
        // Called directly in place of the login task, which stays pending on the paused executor
        // that chooseEvernote installed.
        login.onResult(true, null);
        idle();
        assertEquals(CloudIntegration.EVERNOTE, CloudIntegrationManager.currentIntegration(app));

        IntegrationSettingsActivity screen = openIntegrationSettings("Evernote", EvernoteSettingsFragment.class);
        assertTrue(EvernoteSession.getInstance().isLoggedIn());
        // With no stored exception message, the errors item is hidden.
        assertFalse(screen.getToolbar().getMenu().findItem(R.id.menu_item_errors).isVisible());
        // Storing a message makes the errors item visible once the looper runs. Opening the item
        // then shows that exact text in a dialog.
        CloudIntegrationManager.setExceptionMessage(app, "Page 3: quota reached");
        idle();
        assertTrue(screen.getToolbar().getMenu().findItem(R.id.menu_item_errors).isVisible());
        screen.getToolbar().getMenu().performIdentifierAction(R.id.menu_item_errors, 0);
        idle();
        assertEquals("Page 3: quota reached", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        assertStarts(EvernoteSynchronizationService.class, toggleSync(screen, R.string.evernote_synchronization_preference_key));
        disconnect(screen);
        assertFalse(EvernoteSession.getInstance().isLoggedIn());
        // Disconnecting leaves the stored message as an empty string rather than removing it, so
        // the null default is not returned.
        assertEquals("", prefs.getString("last_cloud_exception_message", null));
    }

    @Test
    public void oneNoteLoginSetsTheIntegrationAndItsScreenSyncsAndDisconnects() {
        // Unlike Dropbox and Evernote, no sign-in step is driven here: the integration and the
        // access token are expected right after the row is picked.
        chooseCloud(2);
        assertEquals(CloudIntegration.ONENOTE, CloudIntegrationManager.currentIntegration(app));
        assertNotNull(prefs.getString("live_access_token", null));

        IntegrationSettingsActivity screen = openIntegrationSettings("OneNote", OneNoteSettingsFragment.class);
        assertStarts(OneNoteSynchronizationService.class, toggleSync(screen, R.string.onenote_synchronization_preference_key));
        disconnect(screen);
        assertNull(prefs.getString("live_access_token", null));
    }

    @Test
    public void failedOrCancelledSignInsLeaveNoIntegration() {
        ActivityController<AuthActivity> auth = startDropboxLink();
        // Pausing and resuming without a redirect stands for the user returning from the browser
        // without signing in. The activity finishes and no token is stored.
        auth.pause().resume();
        assertTrue(auth.get().isFinishing());
        settingsController.resume();
        assertNull(prefs.getString("dropbox_access_token", null));
        assertEquals(CloudIntegration.NONE, CloudIntegrationManager.currentIntegration(app));

        ((ProgressDialog) chooseEvernote().getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The Cancel click on the Evernote progress dialog must leave no integration set.
        assertEquals(CloudIntegration.NONE, CloudIntegrationManager.currentIntegration(app));

        // Called directly, as the OneNote sign-in would on failure: the exception's message is
        // shown as a toast and the add-integration entry stays on the screen.
        settings.onAuthError(new LiveAuthException("sign-in refused"), null);
        assertEquals(CloudIntegration.NONE, CloudIntegrationManager.currentIntegration(app));
        assertEquals("sign-in refused", ShadowToast.getTextOfLatestToast());
        assertNotNull(settingsFragment().findPreference(settings.getString(R.string.add_cloud_integration_preference_key)));

        // Started with no intent extras while no integration is set, the integration screen
        // finishes at once.
        assertTrue(Robolectric.buildActivity(IntegrationSettingsActivity.class).setup().get().isFinishing());
    }

    private ActivityController<LiveModeConsentActivity> answerConsent(int button) {
        click(settingsFragment(), "pref_live_consent");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(LiveModeConsentActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the consent activity through create and resume, which shows its AlertDialog;
        // the dialog is then taken as the latest one shown.
        ActivityController<LiveModeConsentActivity> consent = Robolectric.buildActivity(LiveModeConsentActivity.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.live_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle();
        return consent;
    }

    /**
     * Picks Dropbox and starts AuthActivity from the intent SettingsActivity sent. Settings is
     * paused first, in the same order as when the new activity covers it.
     */
    private ActivityController<AuthActivity> startDropboxLink() {
        chooseCloud(0);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        settingsController.pause();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, intent).setup();
        idle();
        return auth;
    }

    private void chooseCloud(int row) {
        click(settingsFragment(), settings.getString(R.string.add_cloud_integration_preference_key));
        // The chooser is a framework DialogFragment found by tag, and its list rows are clicked by
        // position.
        DialogFragment chooser = (DialogFragment) settings.getFragmentManager().findFragmentByTag("CloudIntegrationFragment");
        ((AlertDialog) chooser.getDialog()).getListView().performItemClick(null, row, row);
        idle();
    }

    private EvernoteLoginFragment chooseEvernote() {
        // Makes the TaskExecutor singleton run nothing until told to, so that the login task
        // started by EvernoteLoginFragment does not run. Tests then report the login result
        // themselves.
        new TaskExecutor.Builder().setExecutorService(new PausedExecutorService()).build().asSingleton();
        chooseCloud(1);
        // The login fragment is in the support fragment manager, while the settings fragment is in
        // the framework one.
        EvernoteLoginFragment login = (EvernoteLoginFragment) settings.getSupportFragmentManager().findFragmentByTag(EvernoteLoginFragment.TAG);
        assertNotNull(login);
        return login;
    }

    private IntegrationSettingsActivity openIntegrationSettings(String title, Class<? extends Fragment> fragmentClass) {
        String key = settings.getString(R.string.cloud_integration_preference_key);
        // The cloud-integration entry takes the connected service's name as its title, so the
        // title tells which integration the screen will open.
        assertEquals(title, settingsFragment().findPreference(key).getTitle().toString());
        click(settingsFragment(), key);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        IntegrationSettingsActivity screen = Robolectric.buildActivity(IntegrationSettingsActivity.class, intent).setup().get();
        idle();
        assertEquals(title, screen.getTitle().toString());
        // The screen's container must hold the settings fragment for that service.
        assertTrue(fragmentClass.isInstance(screen.getFragmentManager().findFragmentById(R.id.container)));
        return screen;
    }

    private Intent toggleSync(IntegrationSettingsActivity screen, int keyId) {
        // Returns the next service started on the application, or null when the click started
        // none.
        click((PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.container), screen.getString(keyId));
        return shadowOf(app).getNextStartedService();
    }

    private void disconnect(IntegrationSettingsActivity screen) {
        // Disconnecting must finish the screen, clear the integration, and bring back the
        // add-integration entry on the settings screen.
        screen.getToolbar().getMenu().performIdentifierAction(R.id.menu_item_disconnect, 0);
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(CloudIntegration.NONE, CloudIntegrationManager.currentIntegration(app));
        assertNotNull(settingsFragment().findPreference(settings.getString(R.string.add_cloud_integration_preference_key)));
    }

    private static void assertStarts(Class<?> service, Intent started) {
        assertEquals(service.getName(), started.getComponent().getClassName());
    }

    private SettingsFragment settingsFragment() {
        // The settings fragment is declared in the layout, so it is looked up by its view id
        // rather than by a tag.
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    /**
     * Preferences are clicked through the fragment's ListView, because a Preference is a list item
     * rather than a view. The row whose adapter item is the same object as the preference is
     * clicked; for example, a preference at row 2 gives performItemClick(null, 2, 2). Fails the
     * test if no row holds it.
     */
    private static void click(PreferenceFragment fragment, String key) {
        // Idles first so that the list reflects the latest preference changes before rows are
        // searched.
        idle();
        Preference preference = fragment.findPreference(key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, i);
                // Idles again so that whatever the click posted has run before the caller checks
                // anything.
                idle();
                return;
            }
        }
        fail("no entry " + key);
    }

    /**
     * Depth-first: true as soon as any TextView in the tree contains the text. Views that are
     * neither a TextView nor a group give false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void idle() {
        // Runs every task currently due on the paused main looper, so that posted work such as
        // fragment transactions and dialogs finishes before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
