/*
 * Robolectric tests of the actions on a favourite tag's row in the main screen and of the tracking
 * database behind them. Each UI test seeds TrackingDatabase, launches MainActivity, presses
 * buttons on a row of the device list's first group, then checks the started intents, dialogs,
 * snackbar text, broadcasts and stored rows. settle runs queued main-thread and executor work
 * between each step and its assertions, so database changes and the UI updates they post have
 * finished. The last two tests call the database directly.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.itag.tracking.StepRecord;
import garlera.app.itag.MainActivity;
import garlera.app.itag.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TagActionsTest {
    /**
     * Stored in upper case; pairedDevicesInDatabase inserts its lower-case form to check that
     * addresses are unique regardless of case.
     */
    private static final String MAC = "FF:FF:10:20:30:40";
    /**
     * Location time in milliseconds; tagDetails formats it in the default time zone, so the
     * expected text follows whatever zone the test runs in.
     */
    private static final long TIME = 1700000000000L;
    private Application app;
    private TrackingDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static instance makes getInstance build the database again for this test's
        // application instead of returning one kept from an earlier test.
        TrackingDatabase.instance = null;
        db = TrackingDatabase.getInstance(app);
    }

    private MainActivity start() throws Exception {
        // The package's own launch intent is used; setup drives the activity through create, start
        // and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        settle(activity);
        return activity;
    }

    private static void settle(MainActivity activity) throws Exception {
        // Idles the main looper, waits on an empty task so work queued on the executor ahead of it
        // gets its turn first when tasks run in order, then idles again to run what that work
        // posted back.
        shadowOf(Looper.getMainLooper()).idle();
        activity.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(MainActivity activity, int child, int button) throws Exception {
        DeviceListAdapter adapter = activity.deviceListAdapter;
        // A null convertView makes the adapter build a new row for the given child of group 0; the
        // click works only through the listeners the adapter binds while building it.
        adapter.getChildView(0, child, false, null, adapter.listView).findViewById(button).performClick();
        settle(activity);
    }

    private static String rowName(MainActivity activity) {
        DeviceListAdapter adapter = activity.deviceListAdapter;
        // Built fresh, the row shows the adapter's current data, so a rename is visible here once
        // settle has run.
        return ((TextView) adapter.getChildView(0, 0, false, null, adapter.listView).findViewById(R.id.tag_name_text)).getText().toString();
    }

    private static String snackbar(MainActivity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null when no snackbar view exists.
        return text == null ? null : text.getText().toString();
    }

    private static void rename(MainActivity activity, String name) throws Exception {
        click(activity, 0, R.id.rename_button);
        // The rename click above opens this dialog; its text field is overwritten and confirmed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.tagName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
    }

    private void located(String name, String mac) {
        db.insertPairedDevice(name, mac);
        // Accuracy 12.6 shows as 13 m in tagDetails; latitude 48.8584123 is shortened there to
        // 48.8584.
        db.updateDeviceLocation(mac, 48.8584123, 2.2945, 12.6f, TIME);
    }

    /** Location history opens the browser, or the maps app when installed; a tag at 0,0 gets the warning. */
    @Test
    public void locationHistory() throws Exception {
        located("Keys", MAC);
        // Bag never gets a location, so its row is expected to show the warning instead of opening
        // a map.
        db.insertPairedDevice("Bag", "AA:BB:CC:DD:EE:FF");
        MainActivity activity = start();

        // Nothing resolves the geo intent yet, so the click is expected to open a web map URL with
        // no target package, zoom 15 and the full coordinates.
        click(activity, 0, R.id.location_button);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertNull(browser.getPackage());
        assertEquals("https://www.openstreetmap.org/?mlat=48.8584123&mlon=2.2945#map=15/48.8584123/2.2945", browser.getDataString());

        String geo = "geo:48.8584123,2.2945?q=48.8584123,2.2945(Keys)";
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Maps";
        // Registering a resolve info for the package-bound geo intent makes the package manager
        // report that maps app as installed, so the next click targets it with the geo URI and the
        // tag name in parentheses.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(geo)).setPackage("com.google.android.apps.maps"), maps);
        click(activity, 0, R.id.location_button);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", map.getPackage());
        assertEquals(geo, map.getDataString());

        click(activity, 1, R.id.location_button);
        // No activity is started for the tag without a location; only the snackbar warning
        // appears.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.overridden_location_history), snackbar(activity));
    }

    /** Delete a favourite after the confirmation dialog. */
    @Test
    public void deleteFavourite() throws Exception {
        db.insertPairedDevice("Keys", MAC);
        MainActivity activity = start();
        assertEquals(1, activity.deviceListAdapter.getChildrenCount(0));

        click(activity, 0, R.id.delete_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Keys"));
        // Confirming removes the row from the database and the list, then broadcasts the change
        // with the address.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);

        assertFalse(db.hasPairedDevice(MAC));
        assertEquals(0, activity.deviceListAdapter.getChildrenCount(0));
        // Only the most recent broadcast is checked.
        Intent changed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("INTENTACTION_PAIREDDEVICELIST_CHANGED", changed.getAction());
        assertEquals(MAC, changed.getStringExtra("macaddress"));
    }

    /** Rename a favourite through the dialog prefilled with its name. */
    @Test
    public void renameFavourite() throws Exception {
        // Stored with surrounding spaces; the dialog is expected to be prefilled with the trimmed
        // name.
        db.insertPairedDevice(" Keys ", MAC);
        MainActivity activity = start();

        click(activity, 0, R.id.rename_button);
        assertEquals("Keys", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tagName)).getText().toString());
        // Typed with surrounding spaces, the new name is expected to be stored and shown trimmed.
        rename(activity, "  House keys  ");

        assertEquals("House keys", db.getPairedDevice(MAC).name);
        assertEquals("House keys", rowName(activity));
        Intent changed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("INTENTACTION_PAIREDDEVICELIST_CHANGED", changed.getAction());
    }

    /** Naming rule: letters, marks, digits, underscores, spaces and dots pass; blank or other signs are refused with a message. */
    @Test
    public void renameRule() throws Exception {
        db.insertPairedDevice("Keys", MAC);
        MainActivity activity = start();
        String refused = activity.getString(R.string.naming_conditions);

        // The exclamation mark breaks the rule: the stored name stays and the rule text is shown.
        rename(activity, "Keys!");
        assertEquals("Keys", db.getPairedDevice(MAC).name);
        assertEquals(refused, snackbar(activity));

        // A blank name is refused too; only the unchanged name is checked here.
        rename(activity, "   ");
        assertEquals("Keys", db.getPairedDevice(MAC).name);

        // The e followed by a combining acute accent is a mark, so together with the underscore,
        // digit, space and dot this name is accepted as typed.
        rename(activity, "Cle\u0301_2 .x");
        assertEquals("Cle\u0301_2 .x", db.getPairedDevice(MAC).name);
    }

    /** Tag details dialog shows address, location, accuracy and last time. */
    @Test
    public void tagDetails() throws Exception {
        located("Keys", MAC);
        MainActivity activity = start();

        click(activity, 0, R.id.details_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keys", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        String nl = System.lineSeparator();
        // The message is expected to start with the address line and to say that location
        // permission is not granted, which this test never grants.
        assertTrue(message, message.startsWith(activity.getString(R.string.mac_address) + MAC));
        assertTrue(message, message.contains(activity.getString(R.string.location_not_granted)));
        assertTrue(message, message.contains(activity.getString(R.string.latitude) + "48.8584" + nl
                + activity.getString(R.string.longitude) + "2.2945" + nl
                + activity.getString(R.string.accuracy) + "13 " + activity.getString(R.string.metres)));
        // Last line: the label and the location time formatted as year-month-day hours:minutes.
        assertTrue(message, message.endsWith(activity.getString(R.string.last_detected_time)
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(TIME)));
    }

    /** Database: paired devices are unique by address in any case; has, rename, location order and delete. */
    @Test
    public void pairedDevicesInDatabase() {
        // An empty table gives null, not an empty list.
        assertNull(db.getPairedDevices());
        assertTrue(db.insertPairedDevice("Keys", MAC) > 0);
        // Insert returns the new row id; the same address in lower case returns 0 and adds
        // nothing.
        assertEquals(0, db.insertPairedDevice("Copy", MAC.toLowerCase()));
        assertTrue(db.insertPairedDevice("Bag", "AA:BB:CC:DD:EE:FF") > 0);
        assertTrue(db.hasPairedDevice(MAC));
        assertFalse(db.hasPairedDevice("11:22:33:44:55:66"));

        db.updateDeviceLocation("AA:BB:CC:DD:EE:FF", 1.5, -2.25, 3f, TIME);
        // Keys is updated with a null accuracy; its latitude is expected to stay 0.0 below, so
        // that call does not store its coordinates.
        db.updateDeviceLocation(MAC, 9.0, 9.0, null, TIME + 1);
        ArrayList<PairedDevice> list = db.getPairedDevices();
        // Bag, with the earlier location time, is expected first.
        assertEquals("Bag", list.get(0).name);
        assertEquals(-2.25, list.get(0).longitude, 0);
        assertEquals(3f, list.get(0).accuracy, 0);
        assertEquals(TIME, (long) list.get(0).locTime);
        assertEquals(0.0, list.get(1).latitude, 0);

        assertTrue(db.renameDevice(MAC, "House keys"));
        assertEquals("House keys", db.getPairedDevice(MAC).name);
        assertTrue(db.deletePairedDevice(MAC));
        assertFalse(db.hasPairedDevice(MAC));
        assertEquals(1, db.getPairedDevices().size());
    }

    /** Database: step records are updated by row id, listed newest end first, deleted by ids and trimmed to the 99 newest. */
    @Test
    public void stepLogInDatabase() {
        long first = db.insertStepRecord(100, 200, 5);
        // Both records are taken as start time, end time and steps.
        long second = db.insertStepRecord(300, 400, 7);
        // Raising the first record's end time to 500 puts it ahead of the second, whose end is
        // 400.
        db.updateStepRecord(first, 500, 9);
        ArrayList<StepRecord> records = db.getStepRecords();
        assertEquals(first, records.get(0).rowId);
        assertEquals(9, records.get(0).steps);
        assertEquals(second, records.get(1).rowId);

        // Row ids go in as one comma-separated string.
        db.deleteStepRecords(first + "," + second);
        // With no records left the list is null.
        assertNull(db.getStepRecords());

        for (int i = 0; i < 101; i++) {
            // Record i has start i and end 1000 - i, so earlier inserts have later ends.
            db.insertStepRecord(i, 1000 - i, i);
        }
        db.trimStepLog();
        records = db.getStepRecords();
        assertEquals(99, records.size());
        // The trim drops the two earliest inserts (i = 0 and 1) despite their later ends; of the
        // 99 left, i = 2 has the latest end, 998, so it is listed first with start time 2.
        assertEquals(2, records.get(0).startTime);
    }
}
