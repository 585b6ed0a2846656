/*
 * Main screen that lists known tags in an expandable list with two groups, starts BLE scans, and
 * passes service broadcasts to the list through MultiActionReceiver. startScan goes through three
 * gates: no scan already showing, Bluetooth permissions granted, and the adapter enabled;
 * otherwise it launches the permission or enable request. Scan results go to BleScanCallback, and
 * a ScanThread runs the scan timer. The broadcast receiver is registered only between onStart and
 * onStop, and a single-thread executor refreshes the list on each start and is shut down in
 * onDestroy. The volume keys silence a ringing alarm.
 */
package garlera.app.itag;

import app.ble.BleScanCallback;
import app.ble.BluetoothEnableResultHandler;
import app.ble.DeviceListAdapter;
import app.ble.ListRefreshRunnable;
import app.ble.MultiActionReceiver;
import app.ble.ProgressBarUpdater;
import app.ble.RingtonePlayer;
import app.ble.ScanThread;
import app.ble.BleUtils;
import app.ble.ButtonClickListener;
import app.ble.TaskDispatcher;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import garlera.app.itag.MotionSensors.StepCountListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    /**
     * Zero is passed as a mode to the state receiver and to the progress bar updater.
     */
    public static final int themeDefault = 0;
    public final MainActivity self = this;
    public CoordinatorLayout rootLayout;
    public final ArrayList<String> groupNames = new ArrayList<>();
    /**
     * Raw map shared with the list adapter.
     */
    public final HashMap deviceMap = new HashMap<>();
    /**
     * Emptied at the start of each scan.
     */
    public final ArrayList foundDevices = new ArrayList<>();
    public ExpandableListView deviceList;
    public DeviceListAdapter deviceListAdapter;
    public ProgressBar scanProgress;
    /**
     * One thread, so submitted list refreshes run one at a time in order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public BluetoothAdapter bluetoothAdapter;
    /**
     * A single callback instance is handed to startScan.
     */
    public final BleScanCallback scanCallback = new BleScanCallback(self);
    // launcher for requesting Bluetooth enable
    public final ActivityResultLauncher<Intent> enableBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new BluetoothEnableResultHandler(self));
    /**
     * Registered in onCreate, which also comes before the started state.
     */
    public ActivityResultLauncher<String[]> permissionLauncher;
    public final MultiActionReceiver stateReceiver = new MultiActionReceiver(themeDefault, self);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //ensure device supports BLE
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(self, R.string.no_ble_message, Toast.LENGTH_SHORT).show();
            // finish only schedules closing; the rest of the setup below still runs.
            finish();
        }

        SharedPreferences sharedPreferences = getSharedPreferences("sharedpreffileitag", Context.MODE_PRIVATE);

        // Defaults to 2 (follow the system); any value other than 0, 1 or 2 leaves the night mode
        // unchanged.
        int appTheme = sharedPreferences.getInt("themes", 2);
        switch (appTheme) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }

        rootLayout = findViewById(R.id.rootLayout);
        scanProgress = findViewById(R.id.scan_progress);
        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        FloatingActionButton scanButton = findViewById(R.id.scan_button);

        groupNames.add(getString(R.string.header_favoritetags));
        groupNames.add(getString(R.string.header_otherknowntags));

        deviceList = findViewById(R.id.device_list);
        deviceListAdapter = new DeviceListAdapter(self, deviceList, executor, bluetoothAdapter, scanProgress, groupNames, deviceMap);
        deviceList.setAdapter(deviceListAdapter);
        // The favorites group opens expanded and the other known tags start collapsed.
        deviceList.expandGroup(0);
        deviceList.collapseGroup(1);

        scanButton.setOnClickListener(new ButtonClickListener(self, 0));

        // Request the necessary permissions
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), (ActivityResultCallback) new TaskDispatcher(self));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_itag_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdown lets a queued refresh finish but accepts no new tasks.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // stop ringtone on button press
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            clearNotification();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // stop ringtone on button press
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            clearNotification();
            return false;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_itag_update) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the app's store page through the store package; the exception thrown when
                // no store activity exists is ignored.
                intent.setData(Uri.parse("market://details?id=garlera.app.itag"));
                intent.setPackage("com.android.vending");
                startActivity(intent);
            } catch (Exception ignored) {
            }
        } else if (id == R.id.menu_itag_settings) {
            Intent settingsIntent = new Intent(self, SettingsActivity.class);
            startActivity(settingsIntent);
        } else if (id == R.id.sensors_menu) {
            Intent intent = new Intent(self, StepCountListActivity.class);
            startActivity(intent);
        } else if (id == R.id.menu_itag_info) {
            Intent launchInfo = new Intent(self, InfoActivity.class);
            startActivity(launchInfo);
        }
        // Every branch also falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // While the service is off the widget is refreshed; while it runs, returning to the screen
        // silences the alarm instead.
        if (!BleUtils.foregroundActive.get()) {
            BleUtils.updateConnectedWidget(self);
        }
        if (BleUtils.foregroundActive.get()) {
            clearNotification();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("INTENTACTION_CONNECTED_IN_FOREGROUND");
        filter.addAction("INTENTACTION_DISCONNECTED_IN_FOREGROUND");
        filter.addAction("INTENTACTION_CLOSED_IN_FOREGROUND");
        filter.addAction("INTENTACTION_UNABLE_TO_CONNECT_IN_FOREGROUND");
        filter.addAction("INTENTACTION_STOPSERVICE_IN_FOREGROUND");
        filter.addAction("INTENTACTION_GATTFAILURE");
        filter.addAction("INTENTACTION_RSSIVALUE");
        filter.addAction("INTENTACTION_BATTERYVALUE");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only app-internal actions are listed, so the receiver is registered as not exported
            // from API 33.
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, filter);
        }

        if (executor != null && !executor.isShutdown()) {
            // Each start queues one ListRefreshRunnable with the value 5.
            executor.submit(new ListRefreshRunnable(5, self));
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Paired with the registration in onStart; unregistering a receiver that is not registered
        // would throw.
        unregisterReceiver(stateReceiver);
    }

    public final void startScan() {
        //skip while the scan progress bar is showing
        if (scanProgress.getVisibility() == View.VISIBLE) {
            return;
        }
        // Permission results go to TaskDispatcher.
        if (!BleUtils.hasBluetoothPermissions(self)) {
            String[] permissionList = BleUtils.getBluetoothPermissions();
            permissionLauncher.launch(permissionList);
            return;
        }

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            Handler handler = new Handler(Looper.getMainLooper());
            // The scanning flag is set before startScan, so a second call while scanning does not
            // start another scan.
            if (!BleUtils.scanning.get() && BleUtils.hasBluetoothPermissions(self)) {
                scanProgress.post(new ProgressBarUpdater(scanProgress, themeDefault));
                foundDevices.clear();
                BleUtils.scanning.set(true);
                scanner.startScan(scanCallback);
                // The ScanThread receives the main-thread handler and the scanner; what start
                // returns is kept in BleUtils.progressTimer.
                BleUtils.progressTimer = new ScanThread(self, handler, scanner).start();
            }
        } else {
            // Reached when the adapter is null or disabled; the result goes to
            // BluetoothEnableResultHandler.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBluetoothLauncher.launch(enableBtIntent);
        }
    }

    /**
     * Gets the ringtone player and notification manager itself, so it works whether or not the
     * service is running, and stops the ringtone only while it is playing.
     */
    public final void clearNotification() {
        RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance(self);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (ringtonePlayer != null && ringtonePlayer.isRingtonePlaying()) {
            ringtonePlayer.stopRingtone();
        }
        if (notificationManager != null) {
            if (BleUtils.hasActiveNotification(notificationManager)) {
                notificationManager.cancel(56598);
            }
        }
    }
}
