/*
 * Drives the Dropbox, Evernote and OneNote synchronization services against a local CloudServer
 * that records uploaded files, notebooks, notes and pages in public collections. Each test signs
 * in to one integration by writing tokens and preferences, saves pages with SavePageTask, and
 * starts the service through CloudIntegrationManager. It then polls, idling the main looper, until
 * the service stops itself. Results are read from the server's collections and from each page's
 * cloud column. The server is shared by every test in the class, so setUp empties its collections
 * and its note refusal before each test.
 */
package com.dorroza.sync_android;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.dorroza.sync_android.host.CloudServer;
import com.dorroza.sync_android.integration.CloudIntegration;
import com.dorroza.sync_android.integration.CloudIntegrationManager;
import com.dorroza.sync_android.integration.dropbox.DropboxSynchronizationService;
import com.dorroza.sync_android.integration.evernote.EvernoteSynchronizationService;
import com.dorroza.sync_android.integration.onenote.OneNoteSynchronizationService;
import com.dorroza.sync_android.task.SavePageTask;
import com.dorroza.sync_android.ui.IntegrationSettingsActivity;
import com.dorroza.sync_android.ui.SettingsActivity;
import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudTest {

    /**
     * Started once before the first test and stopped after the last; state left by one test is
     * cleared in setUp rather than by restarting it.
     */
    private static CloudServer server;

    private Application app;
    private SharedPreferences preferences;
    private byte[] first;
    private byte[] second;

    @BeforeClass
    public static void startServer() throws Exception {
        server = CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Two different PDF assets give distinct byte arrays, so the asserts can tell which saved
        // page reached the server.
        first = app.getAssets().open("My First List.PDF").readAllBytes();
        second = app.getAssets().open("Create Something.PDF").readAllBytes();
        server.dropboxFiles.clear();
        server.notebooks.clear();
        server.notes.clear();
        server.oneNotePages.clear();
        // Null lets the server accept notes; a test sets an EDAM error code here to make it refuse
        // every note.
        server.noteRefusal = null;
    }

    @Test
    public void dropboxUploadsFlaggedPagesOnce() throws Exception {
        signInDropbox();
        Uri firstPage = save(first);
        Uri secondPage = save(second);

        // Both pages get the same default title, so the second upload is given a numbered file
        // name, as the two paths checked below show.
        run(DropboxSynchronizationService.class);
        assertEquals(2, server.dropboxFiles.size());
        assertArrayEquals(first, server.dropboxFiles.get("/Untitled page.pdf"));
        assertArrayEquals(second, server.dropboxFiles.get("/Untitled page (1).pdf"));
        assertEquals(2, cloud(firstPage));
        assertEquals(2, cloud(secondPage));
        assertTrue(preferences.getLong("last_cloud_sync", 0) > 0);

        // A second run finds no page still flagged, so nothing new is sent and the server keeps
        // two files.
        run(DropboxSynchronizationService.class);
        assertEquals(2, server.dropboxFiles.size());

        // With the Dropbox switch off, a run sends nothing and the page saved afterwards keeps
        // cloud 1.
        preferences.edit().putBoolean(app.getString(R.string.dropbox_synchronization_preference_key), false).apply();
        Uri thirdPage = save(first);
        run(DropboxSynchronizationService.class);
        assertEquals(2, server.dropboxFiles.size());
        assertEquals(1, cloud(thirdPage));
    }

    @Test
    public void dropboxPageThatFailsStaysFlaggedAndItsErrorIsShown() throws Exception {
        signInDropbox();
        Uri missing = save(first);
        Uri uploaded = save(second);
        String path = column(missing, "_data");
        // Deleting the first page's file makes its upload fail. Because nothing was stored under
        // the plain name, the second page takes it instead of the numbered one.
        assertTrue(new File(path).delete());

        run(DropboxSynchronizationService.class);
        assertEquals(1, cloud(missing));
        assertEquals(2, cloud(uploaded));
        assertArrayEquals(second, server.dropboxFiles.get("/Untitled page.pdf"));
        // The error list opened from the integration settings includes the full path of the file
        // that could not be read.
        assertTrue(errorsShown().contains(path));
    }

    @Test
    public void dropboxStartWhileTheLastUploadEndsGivesOneMorePass() throws Exception {
        signInDropbox();
        save(first);
        ServiceController<? extends Service> controller = start(DropboxSynchronizationService.class);
        // Polls the server, for at most 30 seconds, without idling the main looper; if the file
        // never arrives, the asserts below fail instead of this loop.
        for (long end = System.currentTimeMillis() + 30000; server.dropboxFiles.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // The upload is done; its page is finished on the main looper, which has not run yet.
        Uri secondPage = save(second);
        // A second start before the first pass finishes must keep the service running for another
        // pass, so it has not stopped itself yet.
        controller.startCommand(0, 2);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        finish(controller);
        assertEquals(2, server.dropboxFiles.size());
        // The extra pass uploads the page saved during the first one, giving two files.
        assertEquals(2, cloud(secondPage));
    }

    @Test
    public void evernoteUploadsFlaggedPagesAsNotesInTheConfiguredNotebook() throws Exception {
        signInEvernote();
        try {
            Uri firstPage = save(first);
            Uri secondPage = save(second);

            run(EvernoteSynchronizationService.class);
            // The notebook named in preferences is not on the server yet, so the run creates
            // exactly one with that name.
            assertEquals(1, server.notebooks.size());
            Notebook notebook = server.notebooks.get(0);
            assertEquals("Scans", notebook.getName());
            assertEquals(2, server.notes.size());
            byte[][] pdfs = new byte[2][];
            // Each note carries two resources in this order: a PNG rendering of the page, then the
            // original PDF bytes.
            for (int i = 0; i < 2; i++) {
                Note note = server.notes.get(i);
                assertEquals(notebook.getGuid(), note.getNotebookGuid());
                Resource image = note.getResources().get(0);
                Resource pdf = note.getResources().get(1);
                assertEquals("image/png", image.getMime());
                assertPageImage(image.getData().getBody());
                assertEquals("application/pdf", pdf.getMime());
                pdfs[i] = pdf.getData().getBody();
            }
            // Notes are stored in save order, so the PDFs must match the first asset and then the
            // second.
            assertArrayEquals(new byte[][]{first, second}, pdfs);
            assertEquals(2, cloud(firstPage));
            assertEquals(2, cloud(secondPage));
            assertTrue(preferences.getLong("last_cloud_sync", 0) > 0);

            run(EvernoteSynchronizationService.class);
            assertEquals(2, server.notes.size());
        } finally {
            // The Evernote session is a singleton, so logging out in finally keeps a signed-in
            // session from reaching other tests.
            EvernoteSession.getInstance().logOut();
        }
    }

    @Test
    public void evernoteNoteTheServerRefusesStaysFlaggedAndItsErrorIsShown() throws Exception {
        signInEvernote();
        try {
            // The notebook the app finds by name has no guid, so its notes have none and are refused.
            Notebook withoutGuid = new Notebook();
            withoutGuid.setName("Scans");
            server.notebooks.add(withoutGuid);
            Uri firstPage = save(first);
            Uri secondPage = save(second);

            run(EvernoteSynchronizationService.class);
            // Both notes are refused, so the server stores none and both pages keep cloud 1.
            assertEquals(0, server.notes.size());
            assertEquals(1, cloud(firstPage));
            assertEquals(1, cloud(secondPage));
            assertFalse(errorsShown().isEmpty());

            // A refusal for the whole account ends the run.
            server.noteRefusal = EDAMErrorCode.QUOTA_REACHED;
            run(EvernoteSynchronizationService.class);
            // After the account-wide refusal the first page is still flagged and the error list is
            // still not empty.
            assertEquals(1, cloud(firstPage));
            assertFalse(errorsShown().isEmpty());
        } finally {
            EvernoteSession.getInstance().logOut();
        }
    }

    @Test
    public void oneNoteUploadsFlaggedPagesAsImagePages() throws Exception {
        signInOneNote();
        Uri firstPage = save(first);
        Uri secondPage = save(second);

        run(OneNoteSynchronizationService.class);
        assertEquals(2, server.oneNotePages.size());
        // Each stored OneNote page is a map of its multipart parts by name: the rendered image and
        // the HTML presentation, whose title is the page name.
        for (Map<String, byte[]> page : server.oneNotePages) {
            assertPageImage(page.get("image1"));
            assertTrue(new String(page.get("Presentation")).contains("<title>Untitled page</title>"));
        }
        assertEquals(2, cloud(firstPage));
        assertEquals(2, cloud(secondPage));
        assertTrue(preferences.getLong("last_cloud_sync", 0) > 0);

        // The second run finds nothing flagged, so the server keeps two pages.
        run(OneNoteSynchronizationService.class);
        assertEquals(2, server.oneNotePages.size());
    }

    @Test
    public void oneNotePagesThatFailStayFlagged() throws Exception {
        signInOneNote();
        // The Live stand-in's session now carries an empty token, which the server answers with 401.
        preferences.edit().putString("live_access_token", "").apply();
        Uri page = save(first);

        run(OneNoteSynchronizationService.class);
        assertEquals(0, server.oneNotePages.size());
        // The rejected upload leaves the page flagged with cloud 1.
        assertEquals(1, cloud(page));

        // A page whose file is gone cannot be rendered; the next one is still uploaded.
        preferences.edit().putString("live_access_token", "local-token").apply();
        assertTrue(new File(column(page, "_data")).delete());
        Uri uploaded = save(second);
        run(OneNoteSynchronizationService.class);
        // Only the newly saved page reaches the server; the page without a file stays flagged.
        assertEquals(1, server.oneNotePages.size());
        assertEquals(1, cloud(page));
        assertEquals(2, cloud(uploaded));
    }

    @Test
    public void startsDuringARunGiveOneMorePass() throws Exception {
        signInOneNote();
        Uri firstPage = save(first);
        ServiceController<? extends Service> controller = start(OneNoteSynchronizationService.class);
        // The run is in progress: the Live answer waits on the main looper until finish idles it.
        Uri secondPage = save(second);
        // Two further starts during the run still lead to the second page being sent once, so the
        // server ends with two pages, not three.
        controller.startCommand(0, 2);
        controller.startCommand(0, 3);

        finish(controller);
        assertEquals(2, server.oneNotePages.size());
        assertEquals(2, cloud(firstPage));
        assertEquals(2, cloud(secondPage));

        // Signed out of Live, the run and its extra pass end with nothing sent. The starts are
        // called directly, so the Live answer is still pending when the second one comes.
        preferences.edit().remove("live_access_token").apply();
        Uri thirdPage = save(first);
        // Built without a start, so onStartCommand can be called directly without the controller
        // idling the looper between the two starts.
        controller = Robolectric.buildService(OneNoteSynchronizationService.class).create();
        controller.get().onStartCommand(null, 0, 1);
        controller.get().onStartCommand(null, 0, 2);
        finish(controller);
        // With no Live token nothing is sent, so the page keeps cloud 1 even though two passes
        // were requested.
        assertEquals(1, cloud(thirdPage));
    }

    /**
     * Selects Dropbox and stores a token under the same key that DropboxSettingsFragment removes
     * on logout.
     */
    private void signInDropbox() {
        CloudIntegrationManager.setIntegration(app, CloudIntegration.DROPBOX);
        preferences.edit().putString("dropbox_access_token", "local-token").apply();
    }

    private void signInEvernote() {
        CloudIntegrationManager.setIntegration(app, CloudIntegration.EVERNOTE);
        // The Evernote SDK reads its token and note store URL from this preference file, so the
        // session sends its calls to the local server.
        app.getSharedPreferences("evernote.preferences", Context.MODE_PRIVATE).edit()
                .putString("evernote.mAuthToken", "local-token")
                .putString("evernote.notestoreUrl", server.noteStoreUrl())
                .apply();
        // Turns Evernote sync on and names the notebook the run must find or create.
        preferences.edit()
                .putBoolean(app.getString(R.string.evernote_synchronization_preference_key), true)
                .putString(app.getString(R.string.evernote_notebook_preference_key), "Scans")
                .apply();
    }

    private void signInOneNote() {
        // Selects OneNote through SettingsActivity instead of setting it directly, then idles so
        // the selection is stored before it is checked.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().onIntegrationSelected(null, CloudIntegration.ONENOTE);
        idle();
        assertEquals(CloudIntegration.ONENOTE, CloudIntegrationManager.currentIntegration(app));
        preferences.edit().putBoolean(app.getString(R.string.onenote_synchronization_preference_key), true).apply();
    }

    private static void assertPageImage(byte[] png) {
        // Decodes the bytes as a bitmap and compares its width with the width the page rendering
        // produces; bytes that fail to decode give a null bitmap and an exception.
        assertEquals(1647, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    private Uri save(byte[] bytes) throws Exception {
        // Blocks for up to 30 seconds on the task's result, the Uri of the new page row; a timeout
        // throws and fails the test.
        return (Uri) new SavePageTask(app, null, System.currentTimeMillis(), bytes).execute().get(30, TimeUnit.SECONDS);
    }

    private void run(Class<? extends Service> serviceClass) {
        // A whole pass: start the service, wait until it stops itself, then destroy it.
        finish(start(serviceClass));
    }

    /**
     * Asks CloudIntegrationManager for the service of the current integration, requires the intent
     * it sent to name the expected class, then builds that service from the same intent and
     * delivers start id 1.
     */
    private ServiceController<? extends Service> start(Class<? extends Service> serviceClass) {
        CloudIntegrationManager.startCloudIntegrationService(app);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    private void finish(ServiceController<? extends Service> controller) {
        // Destroying only after stopSelf lets onDestroy run once the pass is finished, before the
        // next run builds a new instance.
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    /**
     * Parses the page's cloud column; the tests expect 1 while a page waits for upload and 2 once
     * it has been sent.
     */
    private int cloud(Uri page) {
        return Integer.parseInt(column(page, "cloud"));
    }

    private String column(Uri page, String column) {
        // Queries a single column of the page row; the row must exist or the assert fails, and
        // try-with-resources closes the cursor.
        try (Cursor cursor = app.getContentResolver().query(page, new String[]{column}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /**
     * Opens IntegrationSettingsActivity, requires its errors menu item to be visible, selects it
     * and returns the message text of the dialog it shows.
     */
    private String errorsShown() {
        IntegrationSettingsActivity activity = Robolectric.buildActivity(IntegrationSettingsActivity.class).setup().get();
        idle();
        MenuItem errors = activity.getToolbar().getMenu().findItem(R.id.menu_item_errors);
        assertTrue(errors.isVisible());
        activity.onOptionsItemSelected(errors);
        idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 30 seconds, idling the main looper between checks so results the services
     * post there can run; the final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being ignored.
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
