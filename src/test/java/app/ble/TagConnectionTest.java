/*
 * Robolectric tests of connecting a favourite tag through ForegroundService and of the controls
 * and GATT callbacks of a connected tag. setUp grants the Bluetooth permissions, makes WorkManager
 * run work on the calling thread, enables the adapter, stores one favourite and launches
 * MainActivity. start presses connect and builds the service from the intent that press started,
 * then takes the tag's GATT; connect also adds discoverable services and signals the connection.
 * snack advances the paused main-looper clock and reads the snackbar, and tearDown resets the
 * shared static state in BleUtils and the singletons.
 */
package app.ble;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.button.MaterialButton;

import garlera.app.itag.ConnectedAppWidget;
import garlera.app.itag.ForegroundService;
import garlera.app.itag.MainActivity;
import garlera.app.itag.R;

import java.time.Duration;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TagConnectionTest {
    /**
     * The one favourite stored in setUp; it keys BleUtils.connectedDevices and names the tag's
     * unique location work.
     */
    private static final String MAC = "FF:FF:10:20:30:40";
    private Application app;
    private MainActivity activity;
    private ServiceController<ForegroundService> service;
    private BluetoothGatt gatt;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // SynchronousExecutor runs enqueued work at once on the caller, so work state can be
        // checked right after an action.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        TrackingDatabase.getInstance(app).insertPairedDevice("iTag", MAC);
        activity = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The connect button appears only after asynchronous loading; up to 150 rounds of 20 ms
        // real sleep plus 20 ms of looper time wait for it, about 3 s at most.
        for (int i = 0; i < 150 && activity.findViewById(R.id.connect_button) == null; i++) {
            Thread.sleep(20);
            idle(20);
        }
    }

    @After
    public void tearDown() {
        // Static state outlives a test, so it is cleared here for the next one.
        BleUtils.connectedDevices.clear();
        BleUtils.foregroundActive.set(false);
        BleUtils.connected.set(false);
        BleUtils.progressTimer = null;
        TrackingDatabase.instance = null;
        RingtonePlayer.instance = null;
    }

    /** Connecting a favourite starts the foreground notification, updates the widget and tells the main screen. */
    @Test
    public void connectFavourite() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The widget exists before connecting, so the connection has an instance to update.
        int widget = shadowOf(widgets).createWidget(ConnectedAppWidget.class, R.layout.connected_widget);
        // connect returns the snackbar text, expected to be the connected label and the tag name.
        assertEquals(app.getString(R.string.connected_label) + ": iTag", connect());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("iTag", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        TextView text = shadowOf(widgets).getViewFor(widget).findViewById(R.id.widgetTextView);
        assertTrue(text.getText().toString().endsWith("iTag"));
    }

    /** A tag that has not connected after 10 s is given up (TaskRunner 0). */
    @Test
    public void tagNotConnectingIsGivenUp() {
        start();
        // Still open at 9.9 s of looper time and closed at exactly 10 s, when the tag is dropped
        // and the failure is shown.
        idle(9900);
        assertFalse(shadowOf(gatt).isClosed());
        idle(100);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(BleUtils.connectedDevices.containsKey(MAC));
        assertEquals(app.getString(R.string.unable_to_connect_label) + ": iTag", snack());
    }

    /** Tapping a connected tag closes it, queues its location job, says so and ends tracking. */
    @Test
    public void closeConnectedTag() throws Exception {
        connect();
        // Tapping connect on a connected tag starts the service again; that intent is delivered to
        // the same service as start id 2.
        click(R.id.connect_button);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(app.getString(R.string.devicelost_label) + ": iTag", snack());
        assertFalse(activity.findViewById(R.id.connected_controls).isShown());
        // The unique work named by the address plus "_loc" is expected to carry the location
        // worker tag.
        WorkInfo job = WorkManager.getInstance(app).getWorkInfosForUniqueWork(MAC + "_loc").get().get(0);
        assertTrue(job.getTags().contains("getLocationWorkerTag"));
        assertFalse(BleUtils.foregroundActive.get());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** ForegroundService: a connect request for a tag that is not a favourite closes its GATT and tracks nothing. */
    @Test
    public void unknownTagIsNotTracked() {
        // This address was never stored as a favourite.
        BluetoothDevice other = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:55");
        Robolectric.buildService(ForegroundService.class, new Intent(app, ForegroundService.class).setAction("connectTag_onStartCommand")
                .putExtra("itagdevice", other)).create().startCommand(0, 1);
        // The only GATT the service opened for this device is expected to be closed.
        assertTrue(shadowOf(shadowOf(other).getBluetoothGatts().get(0)).isClosed());
        assertTrue(BleUtils.connectedDevices.isEmpty());
    }

    /** The alert button writes alert level 1, then 0, and its icon follows. */
    @Test
    public void alertButton() {
        // The alert level characteristic is writable and starts at 0.
        connect(service(BleUtils.alertServiceUuid, BleUtils.alertLevelUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        MaterialButton alert = activity.findViewById(R.id.alert_button);
        assertTrue(alert.isShown());
        alert.performClick();
        // Each press toggles: first 1 with the turn-off icon, then 0 with the turn-on icon.
        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(R.drawable.ic_turn_off, shadowOf(alert.getIcon()).getCreatedFromResId());
        alert.performClick();
        assertArrayEquals(new byte[]{0}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(R.drawable.ic_turn_on, shadowOf(alert.getIcon()).getCreatedFromResId());
    }

    /** BleUtils.writeAlertLevel: a tag without the alert service, or without its level characteristic, says the alert failed. */
    @Test
    public void alertFailsWithoutServiceOrCharacteristic() {
        connect();
        // With no services at all the press fails.
        click(R.id.alert_button);
        assertEquals(app.getString(R.string.failed_to_alert_tag), snack());
        // Adding the alert service without its characteristic and discovering again still fails.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(BleUtils.alertServiceUuid, 0));
        gatt.discoverServices();
        click(R.id.alert_button);
        assertEquals(app.getString(R.string.failed_to_alert_tag), snack());
    }

    /** The signal button reads the RSSI and shows it. */
    @Test
    public void signalStrength() {
        connect();
        // The shadow reports this RSSI when the button asks for it.
        shadowOf(gatt).setRssi(-61);
        click(R.id.signal_button);
        assertEquals("iTag " + app.getString(R.string.signal_strength) + ": -61 " + app.getString(R.string.dbm_label), snack());
    }

    /** The battery button says "not supported" without the battery service, else shows the level. */
    @Test
    public void batteryLevel() {
        connect();
        // Before the battery service is discovered the button reports no support.
        click(R.id.battery_button);
        assertEquals(app.getString(R.string.battery_not_supported), snack());
        shadowOf(gatt).addDiscoverableService(service(BleUtils.batteryServiceUuid, BleUtils.batteryLevelUuid, BluetoothGattCharacteristic.PROPERTY_READ, 87));
        gatt.discoverServices();
        click(R.id.battery_button);
        // The stored byte 87 is shown as a percentage.
        assertEquals("iTag " + app.getString(R.string.battery_label) + ": 87%", snack());
    }

    /** BleGattCallback: a failed connection attempt and failed reads show "not available" (no unit). */
    @Test
    public void gattFailuresSayNotAvailable() {
        start();
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // Reported directly through the callback, before any connection exists.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        // The text of the string resource with this id; every failure below is expected to show
        // it.
        String na = app.getString(2131820629);
        assertEquals(na, snack());
        shadowOf(gatt).notifyConnection(MAC);
        // Reads the connected snackbar so the next read sees only the failed RSSI message.
        snack();
        callback.onReadRemoteRssi(gatt, -61, BluetoothGatt.GATT_FAILURE);
        assertEquals("iTag " + app.getString(R.string.signal_strength) + ": " + na, snack());
        BluetoothGattService battery = service(BleUtils.batteryServiceUuid, BleUtils.batteryLevelUuid, BluetoothGattCharacteristic.PROPERTY_READ, 87);
        // A failed read on the battery level shows the same text in place of a value.
        callback.onCharacteristicRead(gatt, battery.getCharacteristics().get(0), BluetoothGatt.GATT_FAILURE);
        assertEquals("iTag " + app.getString(R.string.battery_label) + ": " + na, snack());
    }

    /** BleGattCallback: the vendor button characteristic (READ|NOTIFY) gets notifications; a double press counts within 2 s, from 10 s after connecting. */
    @Test
    public void buttonDoublePress() throws Exception {
        // Properties 18 are PROPERTY_READ (2) plus PROPERTY_NOTIFY (16).
        BluetoothGattService vendor = service(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), 18, 0);
        BluetoothGattCharacteristic button = vendor.getCharacteristics().get(0);
        // 00002902 is the standard client characteristic configuration descriptor; notifications
        // are enabled by writing to it.
        button.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        connect(vendor);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // workers are not run: the ring worker busy-waits on the paused clock
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(r -> { }).setTaskExecutor(new SynchronousExecutor()).build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        // This executor drops every task, so unique work can be looked up after enqueueing but
        // never runs.
        BleGattCallback callback = (BleGattCallback) shadowOf(gatt).getGattCallback();
        // Both presses fall within 10 s of connecting, so no work is queued.
        callback.onCharacteristicChanged(gatt, button);
        callback.onCharacteristicChanged(gatt, button);
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("buttonServiceWorker").get().isEmpty());
        // Moving both times back leaves 10001 ms since connecting and 2001 ms since the last
        // press, so this third press is past the window and queues nothing.
        callback.connectTime -= 10001;
        callback.lastPressTime -= 2001;
        callback.onCharacteristicChanged(gatt, button);
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("buttonServiceWorker").get().isEmpty());
        // Coming right after the third press, the fourth falls within 2 s and queues the button
        // work with its tag.
        callback.onCharacteristicChanged(gatt, button);
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("buttonServiceWorker").get().get(0).getTags().contains("buttonServiceWorkerTag"));
    }

    private void start() {
        click(R.id.connect_button);
        // The service is built from the intent the connect press started, then given start id 1.
        service = Robolectric.buildService(ForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        gatt = BleUtils.connectedDevices.get(MAC).getGatt();
    }

    private String connect(BluetoothGattService... services) {
        start();
        for (BluetoothGattService s : services) {
            shadowOf(gatt).addDiscoverableService(s);
        }
        // Signalling the connection makes the app react, and connect returns the resulting
        // snackbar text.
        shadowOf(gatt).notifyConnection(MAC);
        return snack();
    }

    private static BluetoothGattService service(UUID uuid, UUID characteristic, int properties, int value) {
        BluetoothGattService service = new BluetoothGattService(uuid, 0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic, properties, 0);
        // The value is stored as one unsigned byte at offset 0.
        c.setValue(value, FORMAT_UINT8, 0);
        service.addCharacteristic(c);
        return service;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String snack() {
        // After 500 ms the snackbar is on screen; the further 3500 ms passes its display time
        // before the text is read from the view found earlier, or null is returned when none was
        // shown.
        idle(500);
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        idle(3500);
        return text == null ? null : text.getText().toString();
    }

    private static void idle(long ms) {
        // Only the main looper's paused clock moves; tasks due within that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
