/*
 * Exercises the car device list and several smaller parts of the app under Robolectric: the
 * AutoDevicesScreen list and its toggles, AppInitializer, a delayed transition, the constraint
 * trackers, the car connection query, dialog and action helpers, and RingtonePlayer's helpers. Car
 * tests open a session through thisCarAppService on a TestCarContext and read the top screen's
 * template, polling while it reports loading. reset() clears the shared database, device map and
 * initializer instance, plus the ORDER list and cycle flag that the two nested Initializer classes
 * write and read. limit(n) swaps in a constraint manager whose host reports n as the content
 * limit.
 */
package garlera.app.itag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.RectF;
import android.graphics.fonts.FontStyle;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.car.app.HostDispatcher;
import androidx.car.app.ICarHost;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.constraints.IConstraintHost;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.ForegroundCarColorSpan;
import androidx.car.app.model.Item;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;
import androidx.startup.Initializer;
import androidx.startup.StartupException;
import androidx.work.WorkManager;
import androidx.work.WorkManagerInitializer;

import action.ActionRunner;
import app.ble.BleUtils;
import app.ble.MultiActionReceiver;
import app.ble.PairedDevice;
import app.ble.RingtonePlayer;
import app.ble.TrackingDatabase;
import app.startup.AppInitializer;
import app.startup.InitializationProvider;
import car.CarConnectionQuery;
import constraints.BatteryLevelTracker;
import constraints.ChargingTracker;
import constraints.StorageTracker;
import dialog.ButtonHandlerHolder;
import garlera.app.itag.Auto.AutoDevicesScreen;
import garlera.app.itag.Auto.thisCarAppService;
import transition.TransitionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CarAndPartsTest {
    /**
     * Filled by the nested initializers' create methods in call order and compared after
     * discovery.
     */
    static final List<String> ORDER = new ArrayList<>();
    /**
     * When true the dependency initializer lists Top as its own dependency, so each needs the
     * other.
     */
    static boolean cycle;
    static final String[] BT = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * AppInitializer.sInstance is cleared so each test that uses the start-up code builds a new
     * instance.
     */
    @Before
    public void reset() {
        TrackingDatabase.instance = null;
        BleUtils.connectedDevices.clear();
        AppInitializer.sInstance = null;
        ORDER.clear();
        cycle = false;
    }

    /** Favourites with toggles (connected, tracked-but-lost in red); toggles connect/close; list reloads. */
    @Test
    public void carListTogglesAndReloads() throws Exception {
        shadowOf(app).grantPermissions(BT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TrackingDatabase db = TrackingDatabase.getInstance(app);
        // Three stored tags: Keys registered and marked connected, Bag registered with its
        // connected flag left as constructed, Car only stored.
        db.insertPairedDevice("Keys", "00:11:22:33:44:01");
        db.insertPairedDevice("Bag", "00:11:22:33:44:02");
        db.insertPairedDevice("Car", "00:11:22:33:44:03");
        PairedDevice keys = new PairedDevice("Keys", "00:11:22:33:44:01", 0.0, 0.0, 0f, 0L);
        keys.connected.set(true);
        BleUtils.connectedDevices.put(keys.macAddress, keys);
        BleUtils.connectedDevices.put("00:11:22:33:44:02", new PairedDevice("Bag", "00:11:22:33:44:02", 0.0, 0.0, 0f, 0L));
        AutoDevicesScreen screen = open(TestCarContext.createCarContext(app));
        Map<String, Row> rows = rows(screen);

        // The toggle follows registration in connectedDevices: Bag is checked too, but carries the
        // not-connected text, shown in red.
        assertTrue(rows.get("Keys").getToggle().isChecked());
        assertTrue(rows.get("Keys").getTexts().isEmpty());
        assertTrue(rows.get("Bag").getToggle().isChecked());
        assertEquals(app.getString(R.string.notconnected_device_button), rows.get("Bag").getTexts().get(0).toString());
        assertEquals(CarColor.RED, ((ForegroundCarColorSpan) rows.get("Bag").getTexts().get(0).getSpans().get(0).getCarSpan()).getColor());
        assertFalse(rows.get("Car").getToggle().isChecked());
        assertTrue(rows.get("Car").getToggle().isEnabled());

        // Switching Keys off must start the service with a close command carrying Keys' device.
        rows.get("Keys").getToggle().getOnCheckedChangeDelegate().sendCheckedChange(false, new OnDoneCallback() {});
        ShadowLooper.idleMainLooper();
        Intent close = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), close.getComponent().getClassName());
        assertEquals("closeTag_onStartCommand", close.getAction());
        assertEquals("00:11:22:33:44:01", close.getParcelableExtra("itagdevice", BluetoothDevice.class).getAddress());
        // Switching Car on must start a connect command for Car's address.
        rows.get("Car").getToggle().getOnCheckedChangeDelegate().sendCheckedChange(true, new OnDoneCallback() {});
        ShadowLooper.idleMainLooper();
        Intent connect = shadowOf(app).getNextStartedService();
        assertEquals("connectTag_onStartCommand", connect.getAction());
        assertEquals("00:11:22:33:44:03", connect.getParcelableExtra("itagdevice", BluetoothDevice.class).getAddress());

        // With Bluetooth off, the same toggle starts nothing and only toasts the request to enable
        // it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        rows.get("Car").getToggle().getOnCheckedChangeDelegate().sendCheckedChange(true, new OnDoneCallback() {});
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(List.of(app.getString(R.string.please_enable_bluetooth)), toasts((TestCarContext) screen.getCarContext()));

        // A new stored tag plus the list-changed broadcast must make the screen reload to 4 rows.
        db.insertPairedDevice("Wallet", "00:11:22:33:44:04");
        app.sendBroadcast(new Intent("INTENTACTION_PAIREDDEVICELIST_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertEquals(4, rows(screen).size());
    }

    /** At most the host's list limit, capped at 6. */
    @Test
    public void carListShowsHostLimitCappedAtSix() throws Exception {
        shadowOf(app).grantPermissions(BT);
        // Seven tags, with addresses ending 1 to 7.
        for (int i = 1; i <= 7; i++) {
            TrackingDatabase.getInstance(app).insertPairedDevice("Tag" + i, "00:11:22:33:44:0" + i);
        }
        // The row count is min(limit, 6): limit 10 gives 6 rows and limit 4 gives 4; each call
        // opens a new session on a new context.
        assertEquals(6, rows(open(limit(10))).size());
        assertEquals(4, rows(open(limit(4))).size());
    }

    /** Without Bluetooth permission, the refresh action asks for it (or says "locked") and redraws. */
    @Test
    public void carWithoutPermissionRefreshes() {
        TestCarContext cc = TestCarContext.createCarContext(app);
        AutoDevicesScreen screen = open(cc);
        // Without the Bluetooth grant the screen returns a message template instead of a list.
        MessageTemplate message = (MessageTemplate) screen.onGetTemplate();
        assertEquals(app.getString(R.string.autoscreen_list_permission_error), message.getMessage().toString());
        Action refresh = message.getActions().get(0);
        assertEquals(app.getString(R.string.autoscreen_list_refresh_devices), refresh.getTitle().toString());

        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        // While the device is locked, refresh only toasts the locked text and requests no
        // permission.
        shadowOf(keyguard).setKeyguardLocked(true);
        shadowOf(keyguard).setIsDeviceLocked(true);
        refresh.getOnClickDelegate().sendClick(new OnDoneCallback() {});
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(app.getString(R.string.autoscreen_list_message_locked)), toasts(cc));
        assertNull(cc.getLastPermissionRequestInfo());

        // Once unlocked, the second toast says refreshing and both Bluetooth permissions are
        // requested.
        shadowOf(keyguard).setIsDeviceLocked(false);
        refresh.getOnClickDelegate().sendClick(new OnDoneCallback() {});
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.autoscreen_list_refreshing), toasts(cc).get(1));
        assertEquals(List.of(BT), cc.getLastPermissionRequestInfo().getPermissionsRequested());

        shadowOf(app).grantPermissions(BT);
        // Reporting the grant must make the screen redraw, and the last template sent to the host
        // must be a list.
        cc.getLastPermissionRequestInfo().getListener().onRequestPermissionsResult(List.of(BT), List.of());
        List<Pair<Screen, Template>> drawn = cc.getCarService(TestAppManager.class).getTemplatesReturned();
        assertTrue(drawn.get(drawn.size() - 1).second instanceof ListTemplate);
    }

    /** The start-up provider runs WorkManager's initializer. */
    @Test
    public void startupProviderStartsWorkManager() {
        Robolectric.setupContentProvider(InitializationProvider.class, "garlera.app.itag.androidx-startup");
        // mInitialized maps each initializer class to what it created; the WorkManager entry must
        // be the same instance that getInstance returns.
        assertSame(WorkManager.getInstance(app), AppInitializer.sInstance.mInitialized.get(WorkManagerInitializer.class));
    }

    /** AppInitializer: dependencies first and once, other keys ignored, long names traced, a cycle fails. */
    @Test
    public void initializerOrderAndCycle() {
        Bundle bundle = new Bundle();
        // Only values of androidx.startup mark initializers; not.a.Class carries another value and
        // must be skipped without being loaded as a class.
        bundle.putString(Top.class.getName(), "androidx.startup");
        bundle.putString(Dependency_whose_simple_name_is_longer_than_the_127_characters_a_trace_section_name_may_have_so_AppInitializer_must_shorten_it_first.class.getName(), "androidx.startup");
        bundle.putString("not.a.Class", "other");
        new AppInitializer(app).discoverInitializers(bundle);
        // The dependency is created first and only once, even though the bundle lists it alongside
        // Top.
        assertEquals(List.of("dependency", "top"), ORDER);

        // With cycle set, Top and the dependency need each other, so discovery must throw instead
        // of recursing.
        cycle = true;
        Bundle top = new Bundle();
        top.putString(Top.class.getName(), "androidx.startup");
        StartupException e = assertThrows(StartupException.class, () -> new AppInitializer(app).discoverInitializers(top));
        assertTrue(e.getMessage(), e.getMessage().contains("Cannot initialize " + Top.class.getName() + ". Cycle detected."));
    }

    /** A delayed transition fades out the removed view, then moves the moved one, then fades in the added one. */
    @Test
    public void delayedTransitionAnimatesFrame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View gone = new View(activity), moved = new View(activity), added = new View(activity);
        root.addView(gone, new FrameLayout.LayoutParams(50, 50));
        root.addView(moved, new FrameLayout.LayoutParams(50, 50));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();

        // With the choreographer paused, frames run only as the looper clock is moved, so frames()
        // steps the animation deliberately.
        ShadowChoreographer.setPaused(true);
        TransitionManager.beginDelayedTransition(root, null);
        root.removeView(gone);
        ((FrameLayout.LayoutParams) moved.getLayoutParams()).leftMargin = 100;
        moved.requestLayout();
        root.addView(added, new FrameLayout.LayoutParams(50, 50));
        // After 20 ms nothing has visibly changed: gone still has a parent, moved is still at 0
        // and added is at alpha 0.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertNotNull(gone.getParent());
        assertEquals(0, moved.getLeft());
        assertEquals(0f, added.getTransitionAlpha(), 0f);

        // Timeline: about 220 ms in, gone is mid fade and moved has not started; about 520 ms,
        // gone is detached and moved is part way; about 1120 ms, moved sits at its 100 px margin
        // and added is fully opaque.
        frames(200);
        assertTrue(gone.getTransitionAlpha() > 0f && gone.getTransitionAlpha() < 1f);
        assertEquals(0, moved.getLeft());
        frames(300);
        assertNull(gone.getParent());
        assertTrue(moved.getLeft() > 0 && moved.getLeft() < 100);
        assertEquals(0f, added.getTransitionAlpha(), 0f);
        frames(600);
        assertEquals(100, moved.getLeft());
        assertEquals(1f, added.getTransitionAlpha(), 0f);
    }

    /** The constraint trackers take their first state from sticky broadcasts and follow later ones. */
    @Test
    public void constraintTrackersFollowBroadcasts() {
        // Sticky battery state: charging, level 10 of a scale of 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ChargingTracker charging = new ChargingTracker(app);
        BatteryLevelTracker battery = new BatteryLevelTracker(app);
        StorageTracker storage = new StorageTracker(app);
        // First states: charging true from the sticky status, battery false at 10 %, storage true
        // with no low-storage broadcast.
        assertEquals(true, charging.state);
        assertEquals(false, battery.state);
        assertEquals(true, storage.state);
        // Discharging, battery okay and storage low each flip one tracker to the opposite value
        // once the looper is idled.
        for (String action : new String[] {BatteryManager.ACTION_DISCHARGING, Intent.ACTION_BATTERY_OKAY, Intent.ACTION_DEVICE_STORAGE_LOW}) {
            app.sendBroadcast(new Intent(action));
        }
        ShadowLooper.idleMainLooper();
        assertEquals(false, charging.state);
        assertEquals(true, battery.state);
        assertEquals(false, storage.state);
    }

    /** The car connection query reads the host provider's connection state. */
    @Test
    public void carConnectionQueryReadsProvider() throws Exception {
        // Every query returns one row holding 2, with the requested projection used as the column
        // names.
        ShadowContentResolver.registerProviderInternal("androidx.car.app.connection", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor cursor = new MatrixCursor(p);
                cursor.addRow(new Object[] {2});
                return cursor;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        CarConnectionQuery query = new CarConnectionQuery(app);
        // The receiver is handed any intent; the query reads the provider asynchronously, so the
        // loop polls up to 100 × 20 ms for type to become 2.
        new MultiActionReceiver(2, query).onReceive(app, new Intent("x"));
        for (int i = 0; i < 100 && query.type != 2; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, query.type);
    }

    /** A dialog button dismisses its dialog; an action runner runs its action on click. */
    @Test
    public void dialogButtonAndActionRunnerClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog(activity);
        dialog.show();
        Button button = new Button(activity);
        // Only constructing the holder is needed; the click it wires up must dismiss the dialog.
        new ButtonHandlerHolder(dialog, button);
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        // One-element array so the lambda can set the flag.
        boolean[] ran = {false};
        new ActionRunner(button, () -> ran[0] = true);
        button.performClick();
        assertTrue(ran[0]);
    }

    /** RingtonePlayer measures font style distance, makes a line path and logs profile-install results. */
    @Test
    public void ringtonePlayerHelpers() {
        // The expected distances: 5 from weight 400 upright to 700 italic, and 2 between weights
        // 700 and 500 with the same slant.
        assertEquals(5, RingtonePlayer.fontStyleDistance(new FontStyle(400, 0), new FontStyle(700, 1)));
        assertEquals(2, RingtonePlayer.fontStyleDistance(new FontStyle(700, 1), new FontStyle(500, 1)));

        RectF bounds = new RectF();
        // The path's bounds must be the rectangle with (1, 2) and (5, 9) as corners.
        RingtonePlayer.createLinePath(1, 2, 5, 9).computeBounds(bounds, true);
        assertEquals(new RectF(1, 2, 5, 9), bounds);

        Exception error = new Exception();
        // Result 6 logs an error carrying the exception and result 2 a debug line with none, in
        // call order.
        new RingtonePlayer().onResultReceived(6, error);
        new RingtonePlayer().onResultReceived(2, null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProfileInstaller");
        assertEquals(new ShadowLog.LogItem(Log.ERROR, "ProfileInstaller", "RESULT_BASELINE_PROFILE_NOT_FOUND", error), logs.get(0));
        assertEquals(new ShadowLog.LogItem(Log.DEBUG, "ProfileInstaller", "RESULT_ALREADY_INSTALLED", null), logs.get(1));
    }

    /**
     * Advances the main looper in 10 ms steps, so 200 ms gives 20 steps and the animation sees
     * every frame between.
     */
    private static void frames(int ms) {
        for (int t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Toasts accumulate on the context, oldest first, so a later check reads index 1 for the
     * second one.
     */
    private static List<String> toasts(TestCarContext cc) {
        List<String> toasts = new ArrayList<>();
        cc.getCarService(TestAppManager.class).getToastsShown().forEach(t -> toasts.add(t.toString()));
        return toasts;
    }

    /**
     * Resumes a new session and its top screen on cc; the cast fails if the session's first screen
     * is another type.
     */
    private AutoDevicesScreen open(TestCarContext cc) {
        new SessionController(new thisCarAppService().onCreateSession(), cc, new Intent()).moveToState(Lifecycle.State.RESUMED);
        Screen screen = cc.getCarService(TestScreenManager.class).getTop();
        new ScreenController(screen).moveToState(Lifecycle.State.RESUMED);
        return (AutoDevicesScreen) screen;
    }

    /**
     * Polls while loading up to 100 × 20 ms, then keys rows by title, so rows sharing a title keep
     * only the last; a message template fails the cast.
     */
    private static Map<String, Row> rows(Screen screen) throws InterruptedException {
        Template template = screen.onGetTemplate();
        for (int i = 0; i < 100 && ((ListTemplate) template).isLoading(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            template = screen.onGetTemplate();
        }
        Map<String, Row> rows = new HashMap<>();
        for (Item item : ((ListTemplate) template).getSingleList().getItems()) {
            rows.put(((Row) item).getTitle().toString(), (Row) item);
        }
        return rows;
    }

    /** A car context whose host answers the list limit with n. */
    private TestCarContext limit(int n) {
        TestCarContext cc = TestCarContext.createCarContext(app);
        HostDispatcher host = new HostDispatcher();
        // getHost ignores the requested type and always returns a constraint host whose limit is n
        // for any kind.
        host.setCarHost(new ICarHost.Stub() {
            public void startCarApp(Intent intent) {}
            public void finish() {}
            public IBinder getHost(String type) {
                return new IConstraintHost.Stub() {
                    public int getContentLimit(int kind) { return n; }
                    public boolean isAppDrivenRefreshEnabled() { return false; }
                };
            }
        });
        cc.overrideCarService(ConstraintManager.class, ConstraintManager.create(cc, host));
        return cc;
    }

    /**
     * Records its run in ORDER; AppInitializer must create its dependency first.
     */
    public static class Top implements Initializer<String> {
        public String create(Context context) { ORDER.add("top"); return "top"; }
        public List<Class<? extends Initializer<?>>> dependencies() {
            return List.of(Dependency_whose_simple_name_is_longer_than_the_127_characters_a_trace_section_name_may_have_so_AppInitializer_must_shorten_it_first.class);
        }
    }

    /**
     * Its class name is longer than a trace section name may be, and with cycle set it returns Top
     * as its dependency.
     */
    public static class Dependency_whose_simple_name_is_longer_than_the_127_characters_a_trace_section_name_may_have_so_AppInitializer_must_shorten_it_first implements Initializer<String> {
        public String create(Context context) { ORDER.add("dependency"); return "dependency"; }
        public List<Class<? extends Initializer<?>>> dependencies() { return cycle ? List.of(Top.class) : List.of(); }
    }
}
