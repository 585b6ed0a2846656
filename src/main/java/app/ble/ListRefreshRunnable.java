/*
 * Runs one of several list-refresh, scan-finish, alarm and step-count jobs, chosen by an integer
 * task code and applied to the object passed in with it. Several cases load data from
 * TrackingDatabase and then hand a second instance of this class, with their own instance as its
 * target, to the UI thread or a handler for the redraw, so cases 4 and 7 unwrap the target twice.
 * Expandable device lists use group 0 for stored paired devices and group 1 for newly scanned
 * ones, and most refreshes open one group and close the other. Database failures in the loading
 * cases are swallowed, but the redraw step still runs.
 */
package app.ble;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.widget.ProgressBar;

import com.google.android.material.snackbar.Snackbar;

import garlera.app.itag.Auto.AutoDevicesScreen;
import garlera.app.itag.MainActivity;
import garlera.app.itag.MotionSensors.StepCountListActivity;

import app.itag.tracking.SignificantMotionListener;
import app.itag.tracking.StepCounter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shared runnable whose work is selected by {@code taskId}; {@code target} holds the object it acts on.
 */
public final class ListRefreshRunnable implements Runnable {
    /**
     * Selects the branch in run; a value with no matching case makes run return without doing
     * anything.
     */
    public final int taskId;
    /**
     * Cast in run to the type the chosen case expects, so pairing a taskId with the wrong kind of
     * object throws ClassCastException.
     */
    public final Object target;

    public ListRefreshRunnable(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }

    /**
     * Cases 0 to 9 and 17 drive the app's own screens; any other taskId does nothing.
     */
    @Override
    public final void run() {
        switch (this.taskId) {
            // Cases 0 and 2 redraw the same way: group 0 opened and group 1 closed after the
            // adapter is refreshed.
            case 0:
                DeviceTask deviceTask = (DeviceTask) this.target;
                deviceTask.adapter.notifyDataSetChanged();
                deviceTask.adapter.listView.expandGroup(0);
                deviceTask.adapter.listView.collapseGroup(1);
                return;
            case 1:
                DeviceRemoveTask removeTask = (DeviceRemoveTask) this.target;
                removeTask.adapter.notifyDataSetChanged();
                removeTask.adapter.listView.expandGroup(0);
                // A zero count closes group 1, and any other count, including a negative one,
                // opens it.
                if (removeTask.count == 0) {
                    removeTask.adapter.listView.collapseGroup(1);
                    return;
                } else {
                    removeTask.adapter.listView.expandGroup(1);
                    return;
                }
            case 2:
                DeviceSaveTask saveTask = (DeviceSaveTask) this.target;
                saveTask.adapter.notifyDataSetChanged();
                saveTask.adapter.listView.expandGroup(0);
                saveTask.adapter.listView.collapseGroup(1);
                return;
            case 3:
                // Cleared first, so the scanning flag is already false even if stopping the scan
                // or building the list below throws.
                BleUtils.scanning.set(false);
                ScanThread scanThread = (ScanThread) this.target;
                MainActivity activity = scanThread.activity;
                // stopScan is skipped when the adapter is off or permission is gone.
                if (activity.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON && BleUtils.hasBluetoothPermissions(activity.self)) {
                    scanThread.scanner.stopScan(activity.scanCallback);
                }
                ProgressBar progress = activity.scanProgress;
                // Posted to the bar so the change runs on the UI thread.
                progress.post(new ProgressBarUpdater(progress, 2));
                if (!activity.foundDevices.isEmpty()) {
                    TrackingDatabase store = TrackingDatabase.getInstance(activity.self);
                    ArrayList newDevices = new ArrayList();
                    Iterator it = activity.foundDevices.iterator();
                    while (it.hasNext()) {
                        BluetoothDevice bluetoothDevice = (BluetoothDevice) it.next();
                        // A found device is kept only if it is not already stored as paired,
                        // permission still holds, and both address and name are non-null and
                        // non-blank after trimming; a device whose name is only spaces is dropped.
                        if (!store.hasPairedDevice(bluetoothDevice.getAddress()) && BleUtils.hasBluetoothPermissions(activity.self)) {
                            String address = bluetoothDevice.getAddress();
                            String name = bluetoothDevice.getName();
                            if (address != null && name != null) {
                                String trimAddressResult = address.trim();
                                String trimNameResult = name.trim();
                                if (!trimAddressResult.isEmpty() && !trimNameResult.isEmpty()) {
                                    newDevices.add(new PairedDevice(trimNameResult, trimAddressResult));
                                }
                            }
                        }
                    }
                    // Replaces group 1 as a whole, so devices from an earlier scan do not linger.
                    activity.deviceMap.put(activity.groupNames.get(1), newDevices);
                    if (store != null) {
                        store.close();
                    }
                    // This message means devices were seen but all were filtered out; the else
                    // branch shows a different one when nothing was seen at all.
                    if (newDevices.isEmpty()) {
                        Snackbar.make(activity.rootLayout, 2131820619, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    activity.deviceMap.put(activity.groupNames.get(1), new ArrayList());
                    Snackbar.make(activity.rootLayout, 2131820755, Snackbar.LENGTH_SHORT).show();
                }
                activity.deviceListAdapter.notifyDataSetChanged();
                // Opens the scan results and closes the stored list.
                activity.deviceList.expandGroup(1);
                activity.deviceList.collapseGroup(0);
                return;
            // Target here is the case 5 runnable, whose own target is the MainActivity.
            case 4:
                ((MainActivity) ((ListRefreshRunnable) this.target).target).deviceListAdapter.notifyDataSetChanged();
                ((MainActivity) ((ListRefreshRunnable) this.target).target).deviceList.expandGroup(0);
                ((MainActivity) ((ListRefreshRunnable) this.target).target).deviceList.collapseGroup(1);
                return;
            case 5:
                MainActivity mainActivity = (MainActivity) this.target;
                try {
                    TrackingDatabase savedStore = TrackingDatabase.getInstance(mainActivity.self);
                    try {
                        ArrayList savedDevices = savedStore.getPairedDevices();
                        // Group 0 takes the stored paired devices, replacing any earlier list.
                        mainActivity.deviceMap.put(mainActivity.groupNames.get(0), savedDevices);
                    } catch (Throwable th) {
                        // Closes the store before rethrowing, adding any close failure as a
                        // suppressed exception so the original error is the one reported.
                        try {
                            throw th;
                        } finally {
                            if (savedStore != null) {
                                try {
                                    savedStore.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                            }
                        }
                    }
                    // On success the store is closed here instead.
                    savedStore.close();
                } catch (Exception ignored) {
                } finally {
                    // Runs whether or not loading failed, so the list is redrawn on the UI thread
                    // with whatever group 0 holds.
                    mainActivity.runOnUiThread(new ListRefreshRunnable(4, this));
                }
                return;
            case 6:
                SignificantMotionListener listener = (SignificantMotionListener) this.target;
                // An alarm fires only when more than 300000 ms have passed since the last one;
                // with the last alarm at 1000 and now at 301000 the difference is exactly 300000,
                // so nothing happens yet.
                if (System.currentTimeMillis() - listener.timestamp > 300000L) {
                    Context serviceContext = SignificantMotionListener.service;
                    NotificationHelper notificationHelper = new NotificationHelper(serviceContext, 0);
                    NotificationManager notificationManager = (NotificationManager) serviceContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The notification is skipped without notification permission or when
                    // hasActiveNotification reports one already shown, so repeated triggers do not
                    // stack it.
                    if (BleUtils.hasNotificationPermission(SignificantMotionListener.service) && !BleUtils.hasActiveNotification(notificationManager)) {
                        notificationManager.notify(56598, notificationHelper.buildAlarmNotification(serviceContext.getString(2131820795), serviceContext.getString(2131820578)));
                    }
                    RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance(SignificantMotionListener.service);
                    // Checked so a ringtone that is already playing is not restarted.
                    if (!ringtonePlayer.isRingtonePlaying()) {
                        ringtonePlayer.playRingtone();
                    }
                    // Reset only after an alarm, so the five-minute window counts from the last
                    // alarm rather than from each run.
                    listener.timestamp = System.currentTimeMillis();
                }
                // start is called again only while the static instance is non-null.
                if (SignificantMotionListener.instance != null) {
                    listener.start();
                    return;
                }
                return;
            // Target here is the case 8 runnable, whose own target is the StepCountListActivity.
            case 7:
                ((StepCountListActivity) ((ListRefreshRunnable) this.target).target).listAdapter.notifyDataSetChanged();
                return;
            case 8:
                StepCountListActivity stepActivity = (StepCountListActivity) this.target;
                ProgressBar progressBar = stepActivity.findViewById(2131296723);
                Handler handler = stepActivity.handler;
                try {
                    TrackingDatabase stepStore = TrackingDatabase.getInstance(stepActivity.context);
                    try {
                        // Progress is shown before the query, posted so it runs on the bar's UI
                        // thread.
                        progressBar.post(new ProgressBarUpdater(progressBar, 3));
                        ArrayList entries = stepStore.getStepRecords();
                        ArrayList list = stepActivity.records;
                        // The adapter's list is changed and redrawn on the UI thread only.
                        handler.post(() -> {
                            // A null result empties the list instead of keeping stale records.
                            if (entries != null) {
                                list.clear();
                                list.addAll(entries);
                            } else {
                                list.clear();
                            }
                            stepActivity.listAdapter.notifyDataSetChanged();
                        });
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            // Same close-and-suppress handling as in case 5, keeping the query's
                            // exception as the primary one.
                            if (stepStore != null) {
                                try {
                                    stepStore.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                            }
                        }
                    }
                    stepStore.close();
                } catch (Exception ignored) {
                } finally {
                    // Both steps run even after a failed query, so the bar is hidden and the list
                    // redrawn either way.
                    StepCountListActivity.hideProgressBar(stepActivity, progressBar);
                    handler.post(new ListRefreshRunnable(7, this));
                }
                return;
            // Saves with the static context held by StepCounter, not one taken from this runnable.
            case 9:
                ((StepCounter) this.target).save(StepCounter.ctx);
                return;
            case 17:
                AutoDevicesScreen screen = (AutoDevicesScreen) this.target;
                try {
                    TrackingDatabase autoStore = TrackingDatabase.getInstance(screen.context);
                    try {
                        // Left unchanged if the query throws.
                        screen.pairedDevices = autoStore.getPairedDevices();
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            if (autoStore != null) {
                                try {
                                    autoStore.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                            }
                        }
                    }
                    autoStore.close();
                } catch (Exception ignored) {
                } finally {
                    // Called even on failure, so the screen rebuilds with whatever pairedDevices
                    // currently holds.
                    screen.invalidateTemplate();
                }
                return;
        }
    }
}
