/*
 * Drives the main screen under Robolectric with a shadowed Bluetooth adapter and checks its tag
 * list, scanning, permission handling, pairing, progress bar and menu. setUp and tearDown clear
 * the static TrackingDatabase instance and the BleUtils scanning flag so state from one test
 * cannot leak into the next, and setUp also switches the adapter on. Each test seeds what the
 * screen reads at launch (permissions, database rows, preferences) before calling start. Helpers
 * feed scan results straight into the activity's own callback, poll the expandable list for a row
 * by its visible name, map that row to its group, and search the view tree for snackbar text.
 */
package garlera.app.itag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import app.ble.BleUtils;
import app.ble.TrackingDatabase;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared so that a database object left by an earlier test is not reused with that test's
        // rows.
        TrackingDatabase.instance = null;
        BleUtils.scanning.set(false);
        // Most tests expect a scan to begin without an enable-Bluetooth request, so the adapter
        // starts on; the enable-request test turns it off itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        BleUtils.scanning.set(false);
        TrackingDatabase.instance = null;
    }

    /**
     * setup() runs the activity through create, start, resume and visible, so the list is filled
     * and the theme applied before this returns.
     */
    private void start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private void grant() {
        // With both permissions already granted, a Scan click goes straight to scanning instead of
        // raising a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    private static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Each device is reported with an RSSI of -50 through the activity's callback, then the main
     * looper's clock moves 11 seconds, past the 10-second scan end the tests expect, so the
     * end-of-scan snackbar and list changes have run.
     */
    private void scan(BluetoothDevice... found) {
        activity.findViewById(R.id.scan_button).performClick();
        for (BluetoothDevice d : found) {
            activity.scanCallback.onScanResult(1, new ScanResult(d, null, -50, 0));
        }
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
    }

    /**
     * Polls up to 100 times, 20 ms apart (about 2 seconds), idling the main looper each pass so
     * posted list updates run; returns the first shown child whose name text equals name exactly,
     * or null if none appears.
     */
    private View row(String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (int c = 0; c < activity.deviceList.getChildCount(); c++) {
                TextView t = activity.deviceList.getChildAt(c).findViewById(R.id.tag_name_text);
                if (t != null && t.isShown() && name.contentEquals(t.getText())) return activity.deviceList.getChildAt(c);
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Turns the row's flat position into a packed expandable position and extracts the group; the
     * tests treat group 0 as favourites and group 1 as newly scanned tags.
     */
    private int group(View row) {
        ExpandableListView list = activity.deviceList;
        return ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(list.getPositionForView(row)));
    }

    private String snack() {
        TextView text = find(activity.rootLayout);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Depth-first search for the snackbar text view; a later match overwrites an earlier one, so
     * the last match in child order is returned.
     */
    private static TextView find(View v) {
        TextView found = v.getId() == com.google.android.material.R.id.snackbar_text ? (TextView) v : null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i));
                if (t != null) found = t;
            }
        }
        return found;
    }

    /** Favourites from the database listed in group 0; night mode from the stored theme. */
    @Test
    public void mainScreenListsFavouritesAndAppliesTheme() throws Exception {
        grant();
        TrackingDatabase.getInstance(app).insertPairedDevice("Keys", "FF:FF:10:20:30:40");
        // Stored before start because the theme is read at launch; this test expects the value 0
        // to give MODE_NIGHT_NO.
        app.getSharedPreferences("sharedpreffileitag", 0).edit().putInt("themes", 0).commit();
        start();
        assertEquals(0, group(row("Keys")));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    /** Scan asks for permissions, then to enable Bluetooth, fills the bar and lists the new named tag in group 1. */
    @Test
    public void scanAsksPermissionsAndBluetoothThenListsNewTag() throws Exception {
        // With the adapter off, the screen must ask to enable Bluetooth once permissions are
        // granted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        activity.findViewById(R.id.scan_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        grant();
        // Permissions are granted in the shadow before the result arrives, so a recheck by the
        // activity agrees with the two results of 0 (PERMISSION_GRANTED).
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Switched on before the OK result is returned, matching what the activity would find
        // after a real enable.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.scanProgress.getVisibility());
        activity.scanCallback.onScanResult(1, new ScanResult(device("AA:BB:CC:DD:EE:01", "Tag A"), null, -50, 0));
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        // The delta of 5 accepts any progress from 25 to 35 after 3.5 seconds.
        assertEquals(30, activity.scanProgress.getProgress(), 5);
        // A further 7.5 seconds makes 11 in total, past the end of the scan, so the bar must be
        // hidden.
        ShadowLooper.idleMainLooper(7500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, activity.scanProgress.getVisibility());
        assertEquals(1, group(row("Tag A")));
    }

    /** Refused permissions show a snackbar whose action opens the app settings. */
    @Test
    public void refusedPermissionsOfferAppSettings() {
        start();
        activity.findViewById(R.id.scan_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED for both requested permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1, -1});
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(2131820773), snack());
        ((View) find(activity.rootLayout).getParent()).findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:garlera.app.itag", settings.getDataString());
    }

    /** An interrupted permission request (empty result) counts as refused. */
    @Test
    public void interruptedPermissionRequestCountsAsRefused() {
        start();
        activity.findViewById(R.id.scan_button).performClick();
        // Empty name and result arrays, as delivered when a request is cancelled, must be handled
        // like a refusal.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(2131820773), snack());
    }

    /** Rules of the scan end: unnamed results are not kept (none seen, the last scan's tags are gone), paired tags are not new (none new). */
    @Test
    public void scanSaysNoneSeenOrNoneNew() {
        grant();
        TrackingDatabase.getInstance(app).insertPairedDevice("Keys", "FF:FF:10:20:30:40");
        start();
        // The first scan lists Tag C, so the next scan's snackbar and empty group 1 show that the
        // previous scan's tags were dropped.
        scan(device("AA:BB:CC:DD:EE:04", "Tag C"));
        scan(device("AA:BB:CC:DD:EE:02", null));
        assertEquals(app.getString(2131820755), snack());
        assertEquals(0, activity.deviceListAdapter.getChildrenCount(1));
        // The reported address is already paired, so the scan finds tags but none new.
        scan(device("FF:FF:10:20:30:40", "Keys"));
        assertEquals(app.getString(2131820619), snack());
        assertEquals(0, activity.deviceListAdapter.getChildrenCount(1));
    }

    /** The scanned row's button stores the tag, moves it to the favourites and tells the app. */
    @Test
    public void pairScannedTagMovesItToFavourites() throws Exception {
        grant();
        start();
        scan(device("AA:BB:CC:DD:EE:03", "Tag B"));
        row("Tag B").findViewById(R.id.connect_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, group(row("Tag B")));
        assertEquals(0, activity.deviceListAdapter.getChildrenCount(1));
        assertTrue(TrackingDatabase.getInstance(app).hasPairedDevice("AA:BB:CC:DD:EE:03"));
        // Searches every broadcast sent from the app for the paired-list change; get() fails the
        // test if none was sent.
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "INTENTACTION_PAIREDDEVICELIST_CHANGED".equals(i.getAction())).findFirst().get();
        assertEquals("AA:BB:CC:DD:EE:03", sent.getStringExtra("macaddress"));
    }

    /** Connecting a favourite fills the bar (ProgressBarUpdater 1, ProgressCountDownTimer) and hides it after 10 s. */
    @Test
    public void connectProgressFillsAndHides() throws Exception {
        grant();
        TrackingDatabase.getInstance(app).insertPairedDevice("Keys", "FF:FF:10:20:30:40");
        start();
        // The same button on a favourite starts a connect, which runs the same 10-second progress
        // bar as a scan.
        row("Keys").findViewById(R.id.connect_button).performClick();
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals(30, activity.scanProgress.getProgress(), 5);
        ShadowLooper.idleMainLooper(7500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, activity.scanProgress.getVisibility());
    }

    /** The menu opens the store page, settings, step log and info. */
    @Test
    public void menuOpensScreens() {
        start();
        shadowOf(activity).clickMenuItem(R.id.menu_itag_update);
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=garlera.app.itag", update.getDataString());
        // The store page intent must name this app's package and be limited to the store app's
        // package.
        assertEquals("com.android.vending", update.getPackage());
        // Parallel arrays: the menu item at index i must open the screen at index i.
        int[] items = {R.id.menu_itag_settings, R.id.sensors_menu, R.id.menu_itag_info};
        Class<?>[] screens = {SettingsActivity.class, garlera.app.itag.MotionSensors.StepCountListActivity.class, InfoActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
