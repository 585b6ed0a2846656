/*
 * Drives ForegroundService under Robolectric through a tag's connect, drop and button events, then
 * checks what follows: the alarm notification, ringtone, vibration, broadcasts and queued
 * WorkManager jobs. setUp clears the static singletons and connection flags the code under test
 * shares, and stores one paired tag, so each test builds that state fresh. connect() must run
 * before drop() or press(), because both use the gatt and button it creates. WorkManager jobs run
 * on their own thread, so the helpers poll with until(), which moves the shadow clock and drains
 * the main looper between checks.
 */
package garlera.app.itag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.VibratorManager;
import android.view.KeyEvent;

import androidx.car.app.notification.CarAppExtender;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.ble.BleUtils;
import app.ble.RingtonePlayer;
import app.ble.TrackingDatabase;
import app.itag.tracking.StepCounter;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import com.google.common.util.concurrent.Futures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * Alarm jobs. app.ble is instrumented so that its System.currentTimeMillis follows Robolectric's clock; Robolectric has
 * no system ringtone player to take over a stopped tone (each connection stops it), so fresh() lets the next alarm
 * build the tone anew.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.ble")
public class AlarmTest {
    /**
     * Address of the one tag stored as paired in setUp and connected by connect(); every
     * connection event in these tests is keyed by it.
     */
    static final String MAC = "FF:FF:10:20:30:40";
    Application app;
    NotificationManager nm;
    /**
     * Controller for the service that connect() builds; later start commands go through it so they
     * reach that same service instance.
     */
    ServiceController<ForegroundService> sc;
    /**
     * GATT the service opened for MAC, read back from BleUtils.connectedDevices after the connect
     * command.
     */
    BluetoothGatt gatt;
    /**
     * Characteristic that press() reports as changed; it sits in the service that connect() makes
     * discoverable.
     */
    BluetoothGattCharacteristic button;

    /**
     * The static fields cleared here hold singletons and connection flags; clearing them lets each
     * test rebuild them from the application it gets.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);
        // PRESERVE_EXECUTORS keeps this single daemon-thread executor, so jobs run on a thread of
        // their own rather than inline; the daemon flag keeps that thread from holding the JVM
        // open.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        })).build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        // Every data source reports 600000 ms of media, so the shadow player can prepare any tone
        // and keeps playing for the whole test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        RingtonePlayer.instance = null;
        TrackingDatabase.instance = null;
        StepCounter.instance = null;
        BleUtils.connectedDevices.clear();
        BleUtils.foregroundActive.set(false);
        BleUtils.connected.set(false);
        // The stored name iTag is what the alarm title and the disconnect broadcast's devicename
        // extra are compared against.
        TrackingDatabase.getInstance(app).insertPairedDevice("iTag", MAC);
    }

    /**
     * Each call starts a new service with a connectTag command and replaces sc, gatt and button,
     * which is why silenceAlarm reconnects through gatt instead of calling it again.
     */
    private void connect() {
        sc = Robolectric.buildService(ForegroundService.class, new Intent(app, ForegroundService.class).setAction("connectTag_onStartCommand")
                .putExtra("itagdevice", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC))).create().startCommand(0, 1);
        // Throws NullPointerException if the start command did not register MAC in
        // connectedDevices.
        gatt = BleUtils.connectedDevices.get(MAC).getGatt();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), 0);
        button = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), 18, 1);
        service.addCharacteristic(button);
        // The service is added before the connection is reported, so it is already present when
        // the connection callbacks run on the idled looper.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(MAC);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fresh() {
        RingtonePlayer.instance = null;
    }

    /**
     * Broadcasts are cleared first so broadcast() only sees what this drop causes; the method
     * waits for every disconnectWorkerTag job to finish, then returns the notification under id
     * 56598, or null if none is posted.
     */
    private Notification drop() throws Exception {
        fresh();
        shadowOf(app).clearBroadcastIntents();
        shadowOf(gatt).notifyDisconnection(MAC);
        shadowOf(Looper.getMainLooper()).idle();
        finish("disconnectWorkerTag");
        return shadowOf(nm).getNotification(56598);
    }

    /**
     * Blocks on the WorkManager query and returns every job with the tag, in any state.
     */
    private List<WorkInfo> work(String tag) {
        return Futures.getUnchecked(WorkManager.getInstance(app).getWorkInfosByTag(tag));
    }

    /**
     * Runs at most 500 rounds, each sleeping 10 ms of real time for the worker thread, moving the
     * shadow clock by advanceMs and idling the main looper. It returns quietly when rounds run
     * out, so callers assert afterwards. With advanceMs 500 the worst case is about 5 s real time
     * and 250 s of shadow time.
     */
    private void until(BooleanSupplier done, long advanceMs) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowSystemClock.advanceBy(Duration.ofMillis(advanceMs));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void finish(String tag) throws Exception {
        // An empty list counts as not done, so a job not yet enqueued is waited for; each round
        // moves the clock 500 ms, which lets delayed jobs come due.
        until(() -> !work(tag).isEmpty() && work(tag).stream().allMatch(w -> w.getState().isFinished()), 500);
    }

    private Intent started() throws Exception {
        // Polls without moving the clock, then consumes the intent; yields null if no service
        // start appears within the round limit.
        until(() -> shadowOf(app).peekNextStartedService() != null, 0);
        return shadowOf(app).getNextStartedService();
    }

    private Intent broadcast(String action) {
        // Searches everything recorded since the last clearBroadcastIntents and returns the first
        // match, or null.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).findFirst().orElse(null);
    }

    private boolean ringing() {
        return RingtonePlayer.getInstance(app).isRingtonePlaying();
    }

    private long vibrated() {
        // Length in ms of the last vibration the shadow recorded.
        return shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator()).getMilliseconds();
    }

    private void press() {
        // Calls the service's GATT callback directly with the one-byte value 1, so the press is
        // handled without idling the looper.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, button, new byte[] {1});
    }

    /** A dropped tag raises alarm, ring, vibration, location job, message, widget update and the stop job. */
    @Test
    public void disconnectRaisesAlarm() throws Exception {
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(ConnectedAppWidget.class, R.layout.connected_widget);
        connect();
        Notification alarm = drop();
        assertEquals(app.getString(R.string.notif_alarm_title) + ": iTag", alarm.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(CarAppExtender.isExtended(alarm));
        assertTrue(ringing());
        // 1000 ms is the vibration length the alarm is expected to request.
        assertEquals(1000, vibrated());
        assertEquals(1, work("getLocationWorkerTag").size());
        assertEquals("iTag", broadcast("INTENTACTION_DISCONNECTED_IN_FOREGROUND").getStringExtra("devicename"));
        assertNotNull(broadcast("INTENTACTION_UPDATE_CONNECTED_WIDGET"));
        // Marks the stop job's initial delay as met so it runs now; the service start it makes is
        // then fetched by started().
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work("StopServiceWorkerTag").get(0).getId());
        Intent stop = started();
        assertEquals("StopServiceFromWorker_onStartCommand", stop.getAction());
        // The worker's intent goes to the existing controller so stopSelf is observed on the
        // service under test.
        sc.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    /** doWorkWorker: with the disconnect alarm off the alarm is shown but neither rings nor vibrates. */
    @Test
    public void alarmSettingOff() throws Exception {
        // commit() writes synchronously, so the setting is stored before connect() starts the
        // service.
        app.getSharedPreferences("sharedpreffileitag", Context.MODE_PRIVATE).edit().putBoolean("disconnect_alarm", false).commit();
        connect();
        assertNotNull(drop());
        assertFalse(ringing());
        assertEquals(0, vibrated());
    }

    /** ServiceReceiver: a repeated disconnect broadcast queues a single disconnect job. */
    @Test
    public void repeatedDropQueuesOneJob() throws Exception {
        connect();
        // A first disconnection event, then a second one inside drop(); both target MAC and must
        // still share one disconnect job.
        shadowOf(gatt).notifyDisconnection(MAC);
        drop();
        assertEquals(1, work("disconnectWorkerTag").size());
    }

    /** The tag button pressed twice rings the phone for 3 s. */
    @Test
    public void doublePressRings() throws Exception {
        connect();
        // Moves past the first 10 s of the connection, during which presses do not count as
        // double.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        fresh();
        press();
        press();
        // Each round moves the clock 500 ms until the tone starts.
        until(this::ringing, 500);
        // 2 s later the tone should still play, within its 3 s; the short real sleep gives the
        // worker thread time to react to the clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Thread.sleep(50);
        assertTrue(ringing());
        // Waiting for the job moves the clock in further 500 ms steps, past the 3 s, so the tone
        // must be off afterwards.
        finish("buttonServiceWorkerTag");
        assertEquals(WorkInfo.State.SUCCEEDED, work("buttonServiceWorkerTag").get(0).getState());
        assertFalse(ringing());
    }

    /** BleGattCallback: presses count as double only within 2 s and after the first 10 s of a connection. */
    @Test
    public void doublePressWindow() throws Exception {
        connect();
        // These two presses fall in the first 10 s; after 11 s a press, then 3 s later another, a
        // gap over the 2 s window, so no job is queued.
        press();
        press();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        press();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        press();
        assertTrue(work("buttonServiceWorkerTag").isEmpty());
    }

    /** A volume key, the alarm's close action and unlocking a secure lock screen (not an insecure one) silence it. */
    @Test
    public void silenceAlarm() throws Exception {
        connect();
        // The activity is set up before the drop so its dispatchKeyEvent can receive the volume
        // key.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        drop();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertNull(shadowOf(nm).getNotification(56598));
        assertFalse(ringing());

        // Reconnects the same gatt so the next drop raises a new alarm.
        shadowOf(gatt).notifyConnection(MAC);
        // Fires the alarm's first action; the service start it causes is handed to the same
        // controller.
        drop().actions[0].actionIntent.send();
        sc.withIntent(started()).startCommand(0, 3);
        assertNull(shadowOf(nm).getNotification(56598));
        assertFalse(ringing());

        shadowOf(gatt).notifyConnection(MAC);
        drop();
        // The keyguard is not secure yet, so this unlock must leave the alarm posted.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(nm).getNotification(56598));
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(56598));
        assertFalse(ringing());
    }

    /** The notification's stop action closes the GATT, saves the steps, queues the last location, tells widget and main screen. */
    @Test
    public void stopTracking() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor steps = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(steps);
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(ConnectedAppWidget.class, R.layout.connected_widget);
        connect();
        // Readings 100 then 142; the saved step record must hold their difference, 142 − 100 = 42.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(steps, new float[] {100}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(steps, new float[] {142}).build());
        // Cleared so the checks below only see broadcasts sent by the stop action.
        shadowOf(app).clearBroadcastIntents();
        // The first action of the service's foreground notification is the stop action.
        shadowOf(sc.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        sc.withIntent(started()).startCommand(0, 2);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(42, TrackingDatabase.getInstance(app).getStepRecords().get(0).steps);
        assertEquals(1, work("getLocationWorkerTag").size());
        assertNotNull(broadcast("INTENTACTION_UPDATE_CONNECTED_WIDGET"));
        assertNotNull(broadcast("INTENTACTION_STOPSERVICE_IN_FOREGROUND"));
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        sc.withIntent(new Intent(app, ForegroundService.class).setAction("StopService_onStartCommand")).startCommand(0, 3);
    }

    /** RingtonePlayer: a saved tone that no longer resolves falls back to the default alarm, looping on the alarm stream. */
    @Test
    public void unresolvedToneFallsBackToLoopingAlarm() {
        Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Only the default alarm URI has media info; the provider returns null for any other
        // source, so the saved tone has no media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(app, alarm)) ? new ShadowMediaPlayer.MediaInfo(600000, 0) : null);
        app.getSharedPreferences("sharedpreffileitag", Context.MODE_PRIVATE).edit().putString("alarm_uri", "content://media/internal/audio/media/999").commit();
        RingtonePlayer.getInstance(app);
        // The fallback tone must use the alarm usage and loop.
        assertEquals(AudioAttributes.USAGE_ALARM, RingtonePlayer.ringtone.getAudioAttributes().getUsage());
        assertTrue(RingtonePlayer.ringtone.isLooping());
    }

    /** ServiceReceiver: the foreground service types follow the granted permissions. */
    @Test
    public void foregroundTypes() throws Exception {
        String[] extra = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION};
        // With location and activity recognition granted, location and health join the
        // connected-device type; after denying both, the next connect has connected-device alone.
        shadowOf(app).grantPermissions(extra);
        connect();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH, sc.get().getForegroundServiceType());
        // Stops the first service before connect() builds the second one.
        sc.withIntent(new Intent(app, ForegroundService.class).setAction("StopService_onStartCommand")).startCommand(0, 2);
        shadowOf(app).denyPermissions(extra);
        connect();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, sc.get().getForegroundServiceType());
    }

    /** With car notifications on, the alarm carries the car extensions. */
    @Test
    public void carAlarm() throws Exception {
        app.getSharedPreferences("sharedpreffileitag", Context.MODE_PRIVATE).edit().putBoolean("car_notifications", true).commit();
        connect();
        Notification alarm = drop();
        assertTrue(CarAppExtender.isExtended(alarm));
        // The car extensions must carry this exact channel id.
        assertEquals("27856529", new CarAppExtender(alarm).getChannelId());
    }
}
