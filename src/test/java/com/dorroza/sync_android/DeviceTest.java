/*
 * Exercises the Bluetooth side of the app: pairing through ConnectSyncActivity, renaming and
 * forgetting a stored device, browsing the device's files over SyncFtpService, the automatic
 * download started by a device button, and the connection notification. Device storage is a
 * temporary folder passed through the sync.device.dir system property. Bluetooth and service
 * events are sent as broadcasts, and the main looper is idled after each so receivers run before
 * the next step. AsyncTask work runs inline on the calling thread, so downloads finish before the
 * asserts that follow them.
 */
package com.dorroza.sync_android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorroza.sync.android.SyncFtpService;
import com.dorroza.sync.android.SyncPath;
import com.dorroza.sync.android.SyncStreamingService;
import com.dorroza.sync.obex.OBEXFtpFolderListingItem;
import com.dorroza.sync_android.pdf.PDDocumentCreator;
import com.dorroza.sync_android.provider.SyncContentProvider;
import com.dorroza.sync_android.provider.page.PageContentValues;
import com.dorroza.sync_android.service.AutoDownloadService;
import com.dorroza.sync_android.ui.BoogieBoardSyncActivity;
import com.dorroza.sync_android.ui.BrowseDeviceActivity;
import com.dorroza.sync_android.ui.ConnectSyncActivity;
import com.dorroza.sync_android.ui.SettingsActivity;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * One address is shared by every fake device and by the inserted device row, so the device
     * found, the bonded device and the stored row all match.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * A fresh folder for each test, removed by JUnit afterwards, holds the files the FTP service
     * lists as the device's contents.
     */
    @Rule
    public TemporaryFolder mDeviceDir = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Points device storage at the temporary folder; tearDown clears the property so it does
        // not outlive the test.
        System.setProperty("sync.device.dir", mDeviceDir.getRoot().getPath());
        // Every AsyncTask runs synchronously on the thread that executes it, so work it starts is
        // done by the time the idle that triggered it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        System.clearProperty("sync.device.dir");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks every row whose item equals the given object or whose folder listing name equals it,
     * so a name string works for FTP listings and a Preference works for settings lists. With no
     * match nothing is clicked; the looper is idled either way.
     */
    private static void click(ListView list, Object item) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(adapter.getItem(i)) || item.equals(name(adapter.getItem(i)))) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        idle();
    }

    private static void click(PreferenceFragment fragment, String key) {
        // Clicks the preference's row in the fragment's list, so the preference's own click
        // handling runs rather than a listener being called directly.
        click((ListView) fragment.getView().findViewById(android.R.id.list), fragment.findPreference(key));
    }

    private static String name(Object item) {
        // Items that are not folder listing entries give null, so they never match a name passed
        // to click.
        return item instanceof OBEXFtpFolderListingItem ? ((OBEXFtpFolderListingItem) item).getName() : null;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(name(list.getAdapter().getItem(i)));
        }
        return names;
    }

    /**
     * Builds a fake device with the given name whose SDP fetch and bond creation both report
     * success.
     */
    private static BluetoothDevice device(String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setFetchUuidsWithSdpResult(true);
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    /**
     * Attaches the device and one extra whose type follows the value: Integer, String or
     * Parcelable array. A null value adds no extra, so extra may also be null then. Idling
     * afterward lets the receivers handle the broadcast at once.
     */
    private void deliver(String action, BluetoothDevice device, String extra, Object value) {
        Intent intent = new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        } else if (value instanceof String) {
            intent.putExtra(extra, (String) value);
        } else if (value != null) {
            intent.putExtra(extra, (Parcelable[]) value);
        }
        mApp.sendBroadcast(intent);
        idle();
    }

    /**
     * Sends the broadcasts in the order a pairing produces them: discovery ends, the device
     * reports its service UUID, bonding starts, then the bond ends in the given state.
     */
    private void pairWith(BluetoothDevice device, int bondState) {
        deliver(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, null, null);
        deliver(BluetoothDevice.ACTION_UUID, device, BluetoothDevice.EXTRA_UUID,
                new Parcelable[]{new ParcelUuid(UUID.fromString("d6a56f80-88f8-11e3-baa8-0800200c9a66"))});
        deliver(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING);
        deliver(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device, BluetoothDevice.EXTRA_BOND_STATE, bondState);
    }

    /**
     * Opens the connect flow with Bluetooth on and taps Next on the pairing mode page, which
     * SyncPairingModeFragment passes to the activity as its Listener. It then answers the location
     * request with both permissions granted and requires discovery to be running.
     */
    private ConnectSyncActivity openPairing(Intent intent) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConnectSyncActivity connect = Robolectric.buildActivity(ConnectSyncActivity.class, intent).setup().get();
        connect.findViewById(R.id.next_button).performClick();
        idle();
        // The user grants location in the system's dialog, whose answer goes to the pairing page.
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(mApp).grantPermissions(location);
        // The result carries the permission names and a 0, PackageManager.PERMISSION_GRANTED, for
        // each one, under the extras the system permission dialog uses for its answer.
        shadowOf(connect).receiveResult(shadowOf(connect).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", location)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0, 0}));
        idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        return connect;
    }

    private static PreferenceFragment settingsFragment(Activity activity, int id) {
        // A missing fragment gives null, and the callers would fail on their first use of it.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(id);
    }

    /**
     * Creates the FTP service and registers its binder, so bindService calls for SyncFtpService
     * connect to this instance. When bonded is true a device named Sync is in the bonded set.
     * Started services are then cleared, so later asserts see only the starts made by the test.
     */
    private void bindFtpService(boolean bonded) {
        if (bonded) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device("Sync")));
        }
        SyncFtpService service = Robolectric.buildService(SyncFtpService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, SyncFtpService.class), service.onBind(null));
        idle();
        shadowOf(mApp).clearStartedServices();
    }

    /**
     * Inserts a device row with the shared address and returns the row's content Uri.
     */
    private Uri insertDevice() {
        ContentValues values = new ContentValues();
        values.put("name", "My Sync");
        values.put("address", ADDRESS);
        return mApp.getContentResolver().insert(SyncContentProvider.DEVICES_URI, values);
    }

    /**
     * Rows come back ordered by _id and the cursor is already on the first one; callers read it
     * without checking that a row matched.
     */
    private Cursor row(Uri uri, String selection, String... args) {
        Cursor cursor = mApp.getContentResolver().query(uri, null, selection, args, "_id");
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Lists the display names of pages that came from a device and still have a file, in insertion
     * order.
     */
    private List<String> devicePageNames() {
        List<String> names = new ArrayList<>();
        Cursor cursor = mApp.getContentResolver().query(SyncContentProvider.PAGES_URI, null, "device_id NOT NULL AND _data NOT NULL", null, "_id");
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex("_display_name")));
        }
        cursor.close();
        return names;
    }

    /**
     * Writes a file under SAVED in the device folder. A name ending in upper-case .PDF gets a PDF
     * built from a single stroke path; any other name, including a lower-case .pdf, gets a short
     * text body.
     */
    private File savedFile(String name) throws IOException {
        File file = new File(mDeviceDir.getRoot(), "SAVED/" + name);
        file.getParentFile().mkdirs();
        if (name.endsWith(".PDF")) {
            SyncPath path = new SyncPath();
            path.setStrokeWidth(2);
            path.moveTo(20, 20);
            path.lineTo(200, 300);
            PDDocumentCreator creator = new PDDocumentCreator();
            creator.setPaths(Collections.singletonList(path));
            creator.createDocument();
            PDDocument document = creator.getDocument();
            document.save(file);
            document.close();
        } else {
            FileOutputStream out = new FileOutputStream(file);
            out.write("notes".getBytes());
            out.close();
        }
        return file;
    }

    private void pushButton(int button) {
        // Broadcasts a press of the given device button and idles so the receiver can react.
        mApp.sendBroadcast(new Intent(SyncStreamingService.ACTION_BUTTON_PUSHED).putExtra(SyncStreamingService.EXTRA_BUTTON_PUSHED, button));
        idle();
    }

    private ServiceController<AutoDownloadService> startAutoDownload() {
        // Button 13 must start AutoDownloadService. The service is built from that intent but not
        // started, so callers choose how its starts are delivered.
        pushButton(13);
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(AutoDownloadService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(AutoDownloadService.class, started).create();
    }

    private void saveOnDevice() {
        // A whole download pass: start id 1, idle until the service stops itself, destroy it, then
        // clear started services for the next pass.
        ServiceController<AutoDownloadService> controller = startAutoDownload().startCommand(0, 1);
        idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        shadowOf(mApp).clearStartedServices();
    }

    private void sendState(int previous, int state) {
        // Broadcasts a change of the FTP service state from previous to state, then idles so the
        // receivers handle it.
        mApp.sendBroadcast(new Intent(SyncFtpService.ACTION_STATE_CHANGED)
                .putExtra(SyncFtpService.EXTRA_PREVIOUS_STATE, previous).putExtra(SyncFtpService.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void connectingPairsTheSyncDeviceAndRestartsTheFtpService() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // Tapping Connect device with Bluetooth off first asks the system to enable it; only after
        // that returns OK does settings start ConnectSyncActivity for a result.
        click(settingsFragment(settings, R.id.settings_fragment), mApp.getString(R.string.connect_device_preference_key));
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null);
        request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ConnectSyncActivity.class.getName(), request.intent.getComponent().getClassName());

        ConnectSyncActivity connect = openPairing(request.intent);
        BluetoothDevice sync = device("Sync");
        deliver(BluetoothDevice.ACTION_FOUND, sync, BluetoothDevice.EXTRA_NAME, "Sync");
        // Finding a device named Sync ends discovery.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(sync));
        pairWith(sync, BluetoothDevice.BOND_BONDED);

        // The UUIDs are fetched once, and after the bond the FTP service is stopped and started
        // again, in that order.
        assertEquals(1, shadowOf(sync).getFetchUuidsWithSdpCount());
        assertEquals(SyncFtpService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        assertEquals(SyncFtpService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertTrue(connect.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());

        // Passing the connect result back finishes settings and shows a toast with the connection
        // notification's title.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(settings.isFinishing());
        assertEquals(mApp.getString(R.string.connection_notification_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairingIgnoresOtherDevicesOffersRetryAndCancelsWithoutBond() {
        ConnectSyncActivity connect = openPairing(null);
        BluetoothDevice other = device("Sync 2");
        deliver(BluetoothDevice.ACTION_FOUND, other, null, null);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        deliver(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, null, null);
        // A device with another name neither stops discovery nor has its UUIDs fetched; when
        // discovery ends with no match, the retry button appears.
        assertEquals(0, shadowOf(other).getFetchUuidsWithSdpCount());
        View retry = connect.findViewById(R.id.retry_button);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // Retry hides the button and starts over. A Sync device that reports a different UUID
        // brings the button back.
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        BluetoothDevice sync = device("Sync");
        deliver(BluetoothDevice.ACTION_FOUND, sync, null, null);
        deliver(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, null, null);
        deliver(BluetoothDevice.ACTION_UUID, sync, BluetoothDevice.EXTRA_UUID, new Parcelable[]{new ParcelUuid(UUID.randomUUID())});
        assertEquals(View.VISIBLE, retry.getVisibility());

        retry.performClick();
        deliver(BluetoothDevice.ACTION_FOUND, sync, null, null);
        // The UUID matches this time, but the bond ends in BOND_NONE, so the activity finishes
        // cancelled and no service is started.
        pairWith(sync, BluetoothDevice.BOND_NONE);
        assertTrue(connect.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(connect).getResultCode());
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void deviceSettingsRenameSwitchAndForgetTheDevice() {
        Uri uri = insertDevice();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        // Each stored device is listed in settings under its row Uri as the preference key;
        // clicking it opens BoogieBoardSyncActivity with that Uri.
        click(settingsFragment(settings.get(), R.id.settings_fragment), uri.toString());
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(uri, intent.getParcelableExtra("EXTRA_DEVICE_URI"));
        BoogieBoardSyncActivity activity = Robolectric.buildActivity(BoogieBoardSyncActivity.class, intent).setup().get();
        idle();
        PreferenceFragment fragment = settingsFragment(activity, R.id.container);

        click(fragment, mApp.getString(R.string.device_name_preference_key));
        // The rename dialog is held by a DialogFragment with this tag; its positive button saves
        // the edited text to the row.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("NameEditTextDialogFragment")).getDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Desk");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Both switches write 1 to their columns, and turning auto-download on starts
        // AutoDownloadService.
        click(fragment, mApp.getString(R.string.auto_download_preference_key));
        click(fragment, mApp.getString(R.string.remove_deleted_pages_preference_key));
        Cursor cursor = row(uri, null);
        assertEquals("Desk", cursor.getString(cursor.getColumnIndex("name")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("auto_download")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("remove_deleted_pages")));
        assertEquals("Desk", fragment.findPreference(mApp.getString(R.string.device_name_preference_key)).getSummary());
        assertEquals(AutoDownloadService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());

        click(fragment, mApp.getString(R.string.auto_download_preference_key));
        // Forgetting the device keeps its row but replaces the name with a marker value and leaves
        // auto_download at 0; the activity finishes and starts no service.
        click(fragment, mApp.getString(R.string.forget_device_preference_key));
        cursor = row(uri, null);
        assertEquals(0, cursor.getInt(cursor.getColumnIndex("auto_download")));
        assertEquals("DELETEDBOOGIEBOARDSYNC", cursor.getString(cursor.getColumnIndex("name")));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(mApp).getNextStartedService());

        // Pausing and resuming reloads the device list, which drops the forgotten device and still
        // offers Connect device.
        settings.pause().resume();
        idle();
        PreferenceFragment settingsFragment = settingsFragment(settings.get(), R.id.settings_fragment);
        assertNull(settingsFragment.findPreference(uri.toString()));
        assertNotNull(settingsFragment.findPreference(mApp.getString(R.string.connect_device_preference_key)));
    }

    @Test
    public void browsingTheDeviceDownloadsAPdfAsAPage() throws IOException {
        savedFile("PAGE1.PDF");
        // The device holds one PDF and one text file under SAVED.
        savedFile("notes.txt");
        Uri uri = insertDevice();
        bindFtpService(true);
        BoogieBoardSyncActivity settings = Robolectric.buildActivity(BoogieBoardSyncActivity.class,
                new Intent(mApp, BoogieBoardSyncActivity.class).putExtra("EXTRA_DEVICE_URI", uri)).setup().get();
        idle();
        click(settingsFragment(settings, R.id.container), mApp.getString(R.string.browse_files_preference_key));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        BrowseDeviceActivity browse = Robolectric.buildActivity(BrowseDeviceActivity.class, intent).setup().get();
        idle();
        ListView list = (ListView) browse.findViewById(R.id.list_view);
        // The root listing shows only the SAVED folder.
        assertEquals(Collections.singletonList("SAVED"), names(list));

        click(list, "SAVED");
        assertEquals(Arrays.asList("PAGE1.PDF", "notes.txt"), names(list));
        click(list, "notes.txt");
        // Clicking a file that is not a PDF adds no page.
        assertEquals(Collections.emptyList(), devicePageNames());
        click(list, "PAGE1.PDF");
        // The PDF becomes a single page row named without its extension and linked to the device
        // row.
        assertEquals(Collections.singletonList("PAGE1"), devicePageNames());
        Cursor page = row(SyncContentProvider.PAGES_URI, "device_id = ?", String.valueOf(ContentUris.parseId(uri)));
        assertEquals(1, page.getCount());
        assertEquals(mApp.getString(R.string.page_downloaded_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browsingWithoutAConnectedDeviceShowsAnError() {
        bindFtpService(false);
        BrowseDeviceActivity browse = Robolectric.buildActivity(BrowseDeviceActivity.class).setup().get();
        idle();
        // With no bonded device the list stays empty and a generic error toast is shown.
        assertEquals(0, ((ListView) browse.findViewById(R.id.list_view)).getAdapter().getCount());
        assertEquals(mApp.getString(R.string.generic_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveButtonDownloadsNewDevicePagesOnceAndDeletesRemovedOnes() throws IOException {
        File first = savedFile("A.PDF");
        File second = savedFile("B.PDF");
        savedFile("notes.txt");
        bindFtpService(true);

        saveOnDevice();
        // No device row exists for the address, yet a pass downloads both PDFs and skips the text
        // file.
        assertEquals(Arrays.asList("A", "B"), devicePageNames());
        // A second pass finds both pages already stored and adds none.
        saveOnDevice();
        assertEquals(Arrays.asList("A", "B"), devicePageNames());

        // With remove_deleted_pages on and page A marked deleted in the app, the next pass deletes
        // A's file on the device and keeps B.
        ContentValues values = new ContentValues();
        values.put("remove_deleted_pages", 1);
        mApp.getContentResolver().update(SyncContentProvider.DEVICES_URI, values, "address = ?", new String[]{ADDRESS});
        Cursor page = row(SyncContentProvider.PAGES_URI, "_display_name = ?", "A");
        PageContentValues delete = new PageContentValues();
        delete.setValuesToDelete();
        mApp.getContentResolver().update(ContentUris.withAppendedId(SyncContentProvider.PAGES_URI, page.getLong(0)), delete.values(), null, null);
        saveOnDevice();
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(Collections.singletonList("B"), devicePageNames());
    }

    @Test
    public void aRefusedConnectOrACancelEndsThePass() throws IOException {
        savedFile("A.PDF");
        savedFile("B.PDF");
        bindFtpService(true);
        // The starts are called directly, so the looper runs only the steps the test asks for.
        ServiceController<AutoDownloadService> controller = startAutoDownload();
        controller.get().onStartCommand(null, 0, 1);
        // The FTP service binds and the connect is sent; the device then refuses it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The connect completes with 1, and the service stops itself at once.
        controller.get().onConnectComplete(1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        idle();
        shadowOf(mApp).clearStartedServices();

        // Auto-download turned off during a download ends the pass, though a start came in meanwhile.
        controller = startAutoDownload();
        controller.get().onStartCommand(null, 0, 1);
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE);
        // Runs posted tasks one at a time, at most 20, until notification 1314 is posted; the
        // assert below fails if it never appears.
        for (int i = 0; i < 20 && shadowOf(manager).getNotification(1314) == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNotNull(shadowOf(manager).getNotification(1314));
        // A start that arrives during the download does not keep the service running once the
        // download broadcast with value 0 has been delivered synchronously.
        controller.get().onStartCommand(null, 0, 2);
        LocalBroadcastManager.getInstance(mApp).sendBroadcastSync(new Intent(AutoDownloadService.ACTION_DOWNLOAD).putExtra(AutoDownloadService.EXTRA_DOWNLOAD, 0));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void otherButtonsAndAutoDownloadOffDownloadNothing() throws IOException {
        savedFile("A.PDF");
        bindFtpService(true);
        // Button 12 starts no service.
        pushButton(12);
        assertNull(shadowOf(mApp).getNextStartedService());

        // Once a row exists for the address, a pass downloads nothing, since the new row's
        // auto-download has not been turned on.
        insertDevice();
        saveOnDevice();
        assertEquals(Collections.emptyList(), devicePageNames());
    }

    @Test
    public void connectionNotificationShowsOnlyWhileJustConnected() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE);
        // The notification appears on the change from state 1 to 0 and is removed on the change
        // from 0 to 2; the change from 2 back to 0 does not show it again.
        sendState(1, 0);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(mApp.getString(R.string.connection_notification_title), shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        sendState(0, 2);
        assertEquals(0, shadowOf(manager).size());
        sendState(2, 0);
        assertEquals(0, shadowOf(manager).size());
    }
}
