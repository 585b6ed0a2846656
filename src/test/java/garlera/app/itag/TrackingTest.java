/*
 * Robolectric tests that drive the tracking code through its entry points and read the results
 * back from the shared TrackingDatabase. setUp installs a test WorkManager with a synchronous
 * executor and seeds two paired tags; tearDown clears the static singletons and BleUtils state so
 * no test inherits another's tracking. Location tests enqueue the location worker through locate
 * and feed fixes through ShadowLocationManager, polling with await because the stored fix appears
 * asynchronously. Tracking tests start ForegroundService through track, which also reports the
 * GATT connection, and end it through stop, then check widget text, notifications and step
 * records.
 */
package garlera.app.itag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.ble.BleUtils;
import app.ble.LocationResultThread;
import app.ble.RingtonePlayer;
import app.ble.TaskDispatcher;
import app.ble.TrackingDatabase;
import app.itag.tracking.SignificantMotionListener;
import app.itag.tracking.StepCounter;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Location job, widget, car mode alarm, step counter, and TaskDispatcher as open-helper factory. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Both addresses are seeded in setUp and both go to the location worker, while track connects
     * only MAC.
     */
    static final String MAC = "FF:FF:10:20:30:40", MAC2 = "FF:FF:10:20:30:41";
    Application app;
    TrackingDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With SynchronousExecutor the enqueued worker runs during enqueue, so the
        // getResult().get() in locate returns once the worker has finished.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // tearDown nulls TrackingDatabase.instance, so each test gets a database bound to its own
        // application.
        db = TrackingDatabase.getInstance(app);
        db.insertPairedDevice("iTag", MAC);
        db.insertPairedDevice("Keys", MAC2);
    }

    @After
    public void tearDown() {
        // These statics outlive a single test; left set, a connected device or flag would make the
        // next test start already tracking.
        BleUtils.foregroundActive.set(false);
        BleUtils.connected.set(false);
        BleUtils.connectedDevices.clear();
        // Nulling the singletons makes the next track create new listeners, player and counter
        // instead of reusing ones from an earlier service.
        TrackingDatabase.instance = null;
        StepCounter.instance = null;
        SignificantMotionListener.instance = null;
        RingtonePlayer.instance = null;
    }

    /**
     * Polls at most 150 times with 20 ms sleeps, about 3 s in all, idling the main looper each
     * round so posted callbacks run; on timeout it returns quietly and the following assertions
     * report the failure.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Enables location and the given providers, then enqueues startWorkWorker with both MACs under
     * the macaddress key; the worker only asks for a fix, which the caller then supplies through
     * simulateLocation.
     */
    private WorkInfo locate(String... providers) throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        for (String p : providers) shadowOf(lm).setProviderEnabled(p, true);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(startWorkWorker.class).addTag("getLocationWorkerTag")
                .setInputData(new Data(Collections.singletonMap("macaddress", new String[] {MAC, MAC2}))).build();
        WorkManager.getInstance(app).enqueue(request).getResult().get();
        // The returned WorkInfo lets a caller check the final state, as the no-permission case
        // does with SUCCEEDED.
        return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
    }

    /**
     * Longitude and time are fixed, so latitude alone shows which fix was stored and accuracy
     * decides the winner; for example fix("gps", 48.5, 10) is a fix with accuracy 10.
     */
    private static Location fix(String provider, double lat, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(2);
        l.setAccuracy(accuracy);
        l.setTime(1000);
        return l;
    }

    /** The location job stores the fix for every tag it is given. */
    @Test
    public void locationJobStoresFixForEachTag() throws Exception {
        // Granted before locate, because without it the job stores nothing, as the next test
        // shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locate(LocationManager.GPS_PROVIDER);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(LocationManager.GPS_PROVIDER, fix("gps", 48.5, 10));
        // Waits on MAC2, then checks both tags so a fix written for only one would fail.
        await(() -> db.getPairedDevice(MAC2).latitude == 48.5);
        assertEquals(48.5, db.getPairedDevice(MAC).latitude, 0);
        assertEquals(48.5, db.getPairedDevice(MAC2).latitude, 0);
        assertEquals(10f, db.getPairedDevice(MAC).accuracy, 0);
    }

    /** The most accurate fresh fix wins, each kind in its own field (0 fused, 1 network, 2 gps); no location permission stores nothing. */
    @Test
    public void bestFixWinsAndNoPermissionStoresNothing() throws Exception {
        // No location permission is granted yet: the job still ends SUCCEEDED but latitude keeps
        // its default 0.
        assertEquals(WorkInfo.State.SUCCEEDED, locate(LocationManager.GPS_PROVIDER).getState());
        assertEquals(0, db.getPairedDevice(MAC).latitude, 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
        locate("fused", "network", "gps");
        // Accuracies 5, 20 and 50 arrive in the order network, fused, gps; the smallest value, 5,
        // belongs to network, so latitude 3 is expected.
        lm.simulateLocation("network", fix("network", 3, 5));
        lm.simulateLocation("fused", fix("fused", 1, 20));
        lm.simulateLocation("gps", fix("gps", 2, 50));
        await(() -> db.getPairedDevice(MAC).latitude == 3);
        assertEquals(3, db.getPairedDevice(MAC).latitude, 0);
        // the first job ends on its result thread, which would otherwise start the next job late
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof LocationResultThread) t.join();
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS); // older than getCurrentLocation's 10 s cache
        // The second round gives accuracy 5 to fused instead, so latitude 4 is expected, showing
        // that accuracy, not provider or arrival order, picks the winner.
        locate("fused", "network", "gps");
        lm.simulateLocation("fused", fix("fused", 4, 5));
        lm.simulateLocation("network", fix("network", 3, 20));
        lm.simulateLocation("gps", fix("gps", 2, 50));
        await(() -> db.getPairedDevice(MAC).latitude == 4);
        assertEquals(4, db.getPairedDevice(MAC).latitude, 0);
    }

    /**
     * Grants both Bluetooth permissions plus any extras, starts the service with a connect request
     * for MAC, then has the shadow GATT report the connection; connectedDevices must already hold
     * MAC after startCommand.
     */
    private ForegroundService track(String... perms) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app).grantPermissions(perms);
        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(MAC);
        Intent intent = new Intent(app, ForegroundService.class).setAction("connectTag_onStartCommand").putExtra("itagdevice", device);
        ForegroundService service = Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1).get();
        shadowOf(BleUtils.connectedDevices.get(MAC).getGatt()).notifyConnection(MAC);
        // Runs the connection callbacks posted to the main looper, so the tag counts as connected
        // when track returns.
        ShadowLooper.idleMainLooper();
        return service;
    }

    private void stop(ForegroundService service) {
        // Start id 2 follows the 1 used by track.
        service.onStartCommand(new Intent(app, ForegroundService.class).setAction("StopService_onStartCommand"), 0, 2);
        ShadowLooper.idleMainLooper();
    }

    /** Stopping with one tag out of range still stores the connected tag's fix. */
    @Test
    public void stopStoresFixOfConnectedTag() throws Exception {
        ForegroundService service = track(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothDevice away = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(MAC2);
        // MAC2 gets a connect request, but its GATT never reports a connection, so it stays out of
        // range.
        service.onStartCommand(new Intent(app, ForegroundService.class).setAction("connectTag_onStartCommand").putExtra("itagdevice", away), 0, 3);
        ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
        // Location is enabled only now, so the fix request that gets answered is the one made by
        // stop.
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        stop(service);
        lm.simulateLocation(LocationManager.GPS_PROVIDER, fix("gps", 48.5, 10));
        await(() -> db.getPairedDevice(MAC).latitude == 48.5);
        assertEquals(48.5, db.getPairedDevice(MAC).latitude, 0);
        // The out-of-range tag keeps latitude 0.
        assertEquals(0, db.getPairedDevice(MAC2).latitude, 0);
    }

    /** The widget shows count and names while tracking, the "off" text after; a tap opens the main screen. */
    @Test
    public void widgetFollowsTracking() {
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        // The widget is created before tracking starts, so its text must be updated when the
        // service connects.
        int id = shadowOf(awm).createWidget(ConnectedAppWidget.class, R.layout.connected_widget);
        ForegroundService service = track();
        TextView text = shadowOf(awm).getViewFor(id).findViewById(R.id.widgetTextView);
        // The expected text is the string resource with that id, ": 1" for the one connected tag,
        // a line separator, then the name "iTag" seeded in setUp.
        assertEquals(app.getString(2131820611) + ": 1" + System.lineSeparator() + "iTag", text.getText().toString());
        // The click fires the widget's pending intent, recorded as the next started activity.
        text.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        stop(service);
        text = shadowOf(awm).getViewFor(id).findViewById(R.id.widgetTextView);
        // After stop the same widget view shows the off text.
        assertEquals(app.getString(R.string.widget_text_off), text.getText().toString());
    }

    /** Motion while tracking raises the alarm (notification), at most once per 5 minutes. */
    @Test
    public void carModeAlarm() {
        // Turns on the alarm preference, which the listener needs before it raises anything.
        app.getSharedPreferences("sharedpreffileitag", 0).edit().putBoolean("significantmotion_alarm", true).commit();
        SensorManager sm = app.getSystemService(SensorManager.class);
        // The sensor is added before track so the service finds it and creates
        // SignificantMotionListener.instance.
        Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION);
        shadowOf(sm).addSensor(motion);
        track(Manifest.permission.POST_NOTIFICATIONS);
        SignificantMotionListener listener = SignificantMotionListener.instance;
        // TriggerEvent has no public constructor, so one holding a single value is built by
        // reflection.
        TriggerEvent event = ReflectionHelpers.callConstructor(TriggerEvent.class, ReflectionHelpers.ClassParameter.from(int.class, 1));
        event.values[0] = 1;
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Moving the timestamp back 301 s, past the 300 s window, lets the first trigger raise the
        // alarm while the second, right after it, falls inside the window.
        listener.timestamp -= 301000;
        for (int i = 0; i < 2; i++) {
            listener.onTrigger(event);
            ShadowLooper.idleMainLooper();
            // The notification with this id exists only on the first pass; cancelling it each
            // round ensures the second check could only see a new one.
            assertEquals(i == 0, shadowOf(nm).getNotification(56598) != null);
            nm.cancel(56598);
        }
    }

    /** Steps counted while tracking are stored in the step log when tracking stops. */
    @Test
    public void stepsStoredOnStop() {
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor step = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(step);
        ForegroundService service = track(Manifest.permission.ACTIVITY_RECOGNITION);
        // The step record row already exists with 0 steps once tracking starts.
        assertEquals(0, db.getStepRecords().get(0).steps);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(step).setValues(new float[] {1000}).build());
        // Counter values are cumulative; the first event, 1000, is the baseline, so 1042 gives 42
        // steps.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(step).setValues(new float[] {1042}).build());
        stop(service);
        // Stop fills the existing row instead of adding another.
        assertEquals(1, db.getStepRecords().size());
        assertEquals(42, db.getStepRecords().get(0).steps);
    }

    /** After 5 minutes and more than 15 new steps the count is saved 10 s later into the same row. */
    @Test
    public void periodicStepSave() {
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor step = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(step);
        track(Manifest.permission.ACTIVITY_RECOGNITION);
        // Moving lastSaveTime back 301 s makes the five-minute condition already true.
        StepCounter.instance.lastSaveTime -= 301000;
        // Baseline 1000 then 1010 gives 10 new steps, not more than 15, so no save is due after 11
        // s.
        for (int v : new int[] {1000, 1010}) shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(step).setValues(new float[] {v}).build());
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(0, db.getStepRecords().get(0).steps);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(step).setValues(new float[] {1020}).build());
        // 1020 gives 20 steps, more than 15; idling 11 s covers the 10 s delay, and the save
        // updates the single row.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(1, db.getStepRecords().size());
        assertEquals(20, db.getStepRecords().get(0).steps);
    }

    /** TaskDispatcher as SQLite open-helper factory refuses an empty name and opens a named database. */
    @Test
    public void openHelperFactory() {
        // onCreate makes table t on first open, so the insert below has a table.
        SupportSQLiteOpenHelper.Callback cb = new SupportSQLiteOpenHelper.Callback(1) {
            @Override public void onCreate(SupportSQLiteDatabase d) { d.execSQL("create table t(a)"); }
            @Override public void onUpgrade(SupportSQLiteDatabase d, int o, int n) {}
        };
        TaskDispatcher factory = new TaskDispatcher(app);
        assertThrows(IllegalArgumentException.class, () -> factory.create(SupportSQLiteOpenHelper.Configuration.builder(app).name("").callback(cb).build()));
        // A missing name is refused the same way as an empty one.
        assertThrows(IllegalArgumentException.class, () -> factory.create(SupportSQLiteOpenHelper.Configuration.builder(app).callback(cb).build()));
        factory.create(SupportSQLiteOpenHelper.Configuration.builder(app).name("x.db").callback(cb).build()).getWritableDatabase().execSQL("insert into t values(1)");
        // The named database is created as a file in the no-backup files directory.
        assertTrue(new java.io.File(app.getNoBackupFilesDir(), "x.db").exists());
    }
}
