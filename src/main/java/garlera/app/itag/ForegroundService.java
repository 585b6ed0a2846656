/*
 * Holds BLE GATT connections to paired tags and is driven by action strings sent in start intents.
 * onCreate registers three receivers and two notification channels, and onStartCommand dispatches
 * on the action to connect a tag, close a tag, silence the alarm or stop. Connected tags live in
 * the static map BleUtils.connectedDevices, keyed by MAC address, alongside the flag
 * BleUtils.foregroundActive, which the widget and MainActivity also read. stopTracking does the
 * full teardown: it clears the flag, stops the motion sensors, closes each GATT, queues a location
 * worker for tags still connected, unregisters the receivers and stops the service. Closing a
 * single tag queues the same worker for that one address.
 */
package garlera.app.itag;

import app.ble.BleGattCallback;
import app.ble.BleUtils;
import app.ble.NotificationHelper;
import app.ble.PairedDevice;
import app.ble.RingtonePlayer;
import app.ble.ServiceReceiver;
import app.ble.TaskRunner;
import app.ble.TrackingDatabase;

import app.itag.tracking.SignificantMotionListener;
import app.itag.tracking.StepCounter;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

public class ForegroundService extends Service {
    /**
     * Zero is the onStartCommand flags value for a plain start, as opposed to a redelivery or
     * retry; the same value is passed as a mode to the connect receiver and to TaskRunner.
     */
    public static final int defaultFlag = 0;
    public final ForegroundService self = this;
    public NotificationHelper notificationBuilder = null;
    public RingtonePlayer ringtonePlayer = null;
    public NotificationManager notificationManager = null;
    /**
     * Each receiver gets its own mode number (0, 1 or 2): connectReceiver handles the connection
     * actions, userPresentReceiver the unlock action and motionReceiver the motion actions.
     */
    public final ServiceReceiver connectReceiver = new ServiceReceiver(self, defaultFlag);
    public final ServiceReceiver userPresentReceiver = new ServiceReceiver(self, 1);
    public final ServiceReceiver motionReceiver = new ServiceReceiver(self, 2);

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding always throws, so the service can only be used through start intents.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final void onCreate() {
        // Must be set before dismissNotification runs; that method skips cancelling while it is
        // null.
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        ringtonePlayer = RingtonePlayer.getInstance(self);
        notificationBuilder = new NotificationHelper(self, 0);

        IntentFilter connectionStatus = new IntentFilter();
        connectionStatus.addAction("INTENTACTION_CONNECTED");
        connectionStatus.addAction("INTENTACTION_DISCONNECTED");
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering these
        // app-internal actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectReceiver, connectionStatus, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(connectReceiver, connectionStatus);
        }

        IntentFilter motionStatus = new IntentFilter();
        motionStatus.addAction("INTENTACTION_SIGNIFICANTMOTION_ENABLED");
        motionStatus.addAction("INTENTACTION_SIGNIFICANTMOTION_DISABLED");
        motionStatus.addAction("INTENTACTION_ACTIVITYRECOGNITION_ENABLED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(motionReceiver, motionStatus, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(motionReceiver, motionStatus);
        }

        notificationBuilder.createNotificationChannel(notificationManager, "54363925");
        notificationBuilder.createNotificationChannel(notificationManager, "36563925");

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        // ACTION_USER_PRESENT is a system broadcast, so it is registered without the export flag.
        registerReceiver(userPresentReceiver, intentFilter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // stopTracking clears the flag before it calls stopSelf, so this check keeps the teardown
        // from running a second time, which would also unregister receivers that are already gone.
        if (BleUtils.foregroundActive.get()) {
            stopTracking(getString(R.string.service_stopped_onreceiver));
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service; START_NOT_STICKY keeps it
        // from being restarted again.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        // A redelivered or retried start carries nonzero flags and is ignored.
        if (flags != defaultFlag) {
            return START_NOT_STICKY;
        }

        //connect tag
        if (intent.getAction().equalsIgnoreCase("connectTag_onStartCommand") && intent.getExtras() != null) {
            // A connect request first silences any alarm that is playing.
            dismissNotification();
            BluetoothDevice device = intent.getExtras().getParcelable("itagdevice");
            if (device != null && BleUtils.hasBluetoothPermissions(self)) {
                String deviceAddress = device.getAddress();
                // A tag already in the map gets no second GATT.
                if (!BleUtils.connectedDevices.containsKey(deviceAddress)) {
                    BleGattCallback gattCallback = new BleGattCallback(self);
                    // autoConnect true lets the connection wait until the tag comes into range;
                    // TRANSPORT_LE forces BLE.
                    BluetoothGatt connectedGatt = device.connectGatt(self, true, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    // null when Bluetooth is turned off meanwhile: nothing to track
                    if (connectedGatt == null) {
                        return START_NOT_STICKY;
                    }
                    BluetoothDevice connectedDevice = connectedGatt.getDevice();
                    String connectedMac = connectedDevice.getAddress();
                    PairedDevice pairedDevice = null;
                    // The database is closed after the lookup, and any exception leaves
                    // pairedDevice null, which closes the new GATT below.
                    try (TrackingDatabase db = TrackingDatabase.getInstance(self)) {
                        if (db.hasPairedDevice(connectedMac)) {
                            pairedDevice = db.getPairedDevice(connectedMac);
                        }
                    } catch (Exception ignored) {
                    }

                    // Only a device already stored in the database is tracked; otherwise the new
                    // GATT is closed and is not put in the map.
                    if (pairedDevice != null) {
                        // Assigned under the device's monitor, so code synchronizing on the same
                        // object sees the new GATT.
                        synchronized (pairedDevice) {
                            pairedDevice.gatt = connectedGatt;
                        }
                        // A fresh connection starts at alert level 0.
                        pairedDevice.alertLevel.set(0);
                        BleUtils.connectedDevices.putIfAbsent(connectedGatt.getDevice().getAddress(), pairedDevice);
                        Handler handler = new Handler();
                        // Handler() binds to the looper of the current thread, the main thread for
                        // onStartCommand, so TaskRunner runs there with mode 0 for this address
                        // after 10000 ms.
                        handler.postDelayed(new TaskRunner(this, defaultFlag, deviceAddress), 10000);
                    } else {
                        // Closing releases the GATT client so an unknown device does not keep a
                        // pending auto-connect.
                        connectedGatt.close();
                    }
                }
            }
        }

        //close tag
        else if (intent.getAction().equalsIgnoreCase("closeTag_onStartCommand") && intent.getExtras() != null) {
            dismissNotification();
            BluetoothDevice device = intent.getExtras().getParcelable("itagdevice");
            String deviceAddress = "";
            if (device != null) {
                deviceAddress = device.getAddress();
            }

            if (BleUtils.connectedDevices.containsKey(deviceAddress)) {
                PairedDevice pairedDevice = BleUtils.connectedDevices.get(deviceAddress);
                if (pairedDevice != null && pairedDevice.getGatt() != null) {
                    // The GATT is closed and marked disconnected before the entry leaves the map.
                    pairedDevice.getGatt().close();
                    pairedDevice.connected.set(false);
                    String deviceName = pairedDevice.name;
                    // Removed before the emptiness check below, so closing the last tag ends the
                    // session.
                    BleUtils.connectedDevices.remove(deviceAddress);

                    WorkManager workManager = WorkManager.getInstance(self);
                    // The worker input holds a one-element String array under "macaddress", the
                    // same key and type that stopTracking uses for its list of addresses.
                    Map<String, Object> dataKeyValue = new LinkedHashMap<>();
                    String[] macArray = new String[1];
                    macArray[0] = deviceAddress;
                    dataKeyValue.put("macaddress", macArray);
                    Data data = new Data(dataKeyValue);
                    Data.toByteArrayInternal(data);
                    // THEN create the work requests with data:
                    OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(startWorkWorker.class);
                    // Asks for expedited work, and falls back to regular work when the expedited
                    // quota is used up.
                    requestBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
                    requestBuilder.addTag("getLocationWorkerTag");
                    requestBuilder.setInputData(data);
                    OneTimeWorkRequest request = requestBuilder.build();
                    String cleanmac = deviceAddress.concat("_loc");
                    // The unique name is the address plus "_loc"; REPLACE cancels a pending
                    // request of the same name, so closing the same tag twice quickly leaves only
                    // the latest request.
                    workManager.enqueueUniqueWork(cleanmac, ExistingWorkPolicy.REPLACE, request);

                    //send broadcast to main activity if open, update tag view row
                    Intent i = new Intent("INTENTACTION_CLOSED_IN_FOREGROUND");
                    i.putExtra("devicename", deviceName);
                    // setPackage limits the broadcast to this app, whose MainActivity receiver is
                    // registered as not exported.
                    i.setPackage(self.getPackageName());
                    sendBroadcast(i);

                    //after exit remove notification if no other connections
                    if (BleUtils.connectedDevices.isEmpty() && BleUtils.foregroundActive.get()) {
                        stopTracking(getString(R.string.session_ended_timer));
                    }
                    //else update notification if there are other connections
                    else {
                        if (BleUtils.hasNotificationPermission(self)) {
                            // With two tags left the text is the connected label followed by ":
                            // 2".
                            String deviceStatus = BleUtils.concatStrings(getString(R.string.foreground_notification_connected), ": ", Integer.toString(BleUtils.countConnectedDevices()));
                            Notification notification = notificationBuilder.buildForegroundNotification(deviceStatus, BleUtils.getConnectedDeviceNames());
                            // Posting again under the same id replaces the foreground notification
                            // in place.
                            notificationManager.notify(52365, notification);
                        }
                        BleUtils.updateConnectedWidget(self);
                    }
                }
            }
        }

        //silence alarm
        else if (intent.getAction().equalsIgnoreCase("CloseAlarm_onStartCommand")) {
            // Only silences the alarm; the connections are untouched.
            dismissNotification();
        }

        //stop service
        else if (intent.getAction().equalsIgnoreCase("StopService_onStartCommand") && BleUtils.foregroundActive.get()) {
            // Requires the flag, so a repeated stop request does not tear down twice.
            stopTracking(getString(R.string.service_stopped_onreceiver));
        }

        //stop requested by the worker
        else if (intent.getAction().equalsIgnoreCase("StopServiceFromWorker_onStartCommand") && !BleUtils.connected.get()) {
            // Runs only while BleUtils.connected is false.
            stopTracking(getString(R.string.service_stopped_onreceiver));
        }

        return START_NOT_STICKY;
    }

    /**
     * status picks the outcome: only the service_stopped_onreceiver text makes MainActivity
     * receive a stop broadcast, so the timer-ended stop from closing the last tag sends none.
     */
    public final void stopTracking(String status) {
        // Cleared first so that the widget refresh below shows the off state and a later onDestroy
        // skips this teardown.
        BleUtils.foregroundActive.set(false);
        dismissNotification();

        //check for motion steptracker services
        StepCounter stepCounter;
        SignificantMotionListener sigmotionListener = SignificantMotionListener.getInstance(self);
        // getInstance may return null, which is checked before the listener is stopped.
        if (sigmotionListener != null && sigmotionListener.active.get()) {
            sigmotionListener.stop();
        }
        if (BleUtils.hasActivityRecognitionPermission(self)) {
            stepCounter = StepCounter.getInstance(self);
            if (stepCounter != null && stepCounter.active.get()) {
                synchronized (stepCounter) {
                    // The step counter is saved and its listener unregistered only when its static
                    // instance, sensor manager and sensor are all set; the static instance is then
                    // cleared.
                    if (StepCounter.instance != null && StepCounter.sensorManager != null && StepCounter.stepSensor != null) {
                        stepCounter.save(StepCounter.ctx);
                        StepCounter.sensorManager.unregisterListener(stepCounter, StepCounter.stepSensor);
                        stepCounter.active.set(false);
                        StepCounter.instance = null;
                    }
                }
            }
        }

        WorkManager workManager = WorkManager.getInstance(self);
        // Cancels all of the app's work, including per-tag location requests queued on close,
        // before one new request is queued below for tags still connected.
        workManager.cancelAllWork();
        if (!BleUtils.connectedDevices.isEmpty()) {
            // Starts at -1 and is incremented before each store, so it holds the last filled
            // index; with three tags of which two are connected, indices 0 and 1 are filled, index
            // 2 stays null, and the counter ends at 1.
            int countingPairedDevices = -1;
            String[] countedPairedDevices = new String[BleUtils.connectedDevices.size()];
            for (String mac : BleUtils.connectedDevices.keySet()) {
                PairedDevice pairedDevice = BleUtils.connectedDevices.get(mac);
                if (pairedDevice != null && pairedDevice.getGatt() != null && BleUtils.hasBluetoothPermissions(self)) {
                    if (pairedDevice.connected.get()) {
                        countingPairedDevices += 1;
                        countedPairedDevices[countingPairedDevices] = mac;
                    }
                    // Every GATT is closed, whether or not its tag is still connected.
                    pairedDevice.getGatt().close();
                }
            }
            // Above -1 means at least one tag was connected.
            if (countingPairedDevices > -1) {
                Map<String, Object> dataKeyValue = new LinkedHashMap<>();
                dataKeyValue.put("macaddress", countedPairedDevices);
                Data data = new Data(dataKeyValue);
                Data.toByteArrayInternal(data);
                // THEN create the work requests with data:
                OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(startWorkWorker.class);
                requestBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
                requestBuilder.addTag("getLocationWorkerTag");
                requestBuilder.setInputData(data);
                OneTimeWorkRequest request = requestBuilder.build();
                // Plain enqueue, not unique, because this request covers several addresses at
                // once.
                workManager.enqueue(request);
            }
        }
        BleUtils.connectedDevices.clear();
        BleUtils.updateConnectedWidget(self);

        if (status.equalsIgnoreCase(getString(R.string.service_stopped_onreceiver))) {
            Intent stopServiceMainIntent = new Intent("INTENTACTION_STOPSERVICE_IN_FOREGROUND");
            stopServiceMainIntent.setPackage(self.getPackageName());
            sendBroadcast(stopServiceMainIntent);
        }
        // Each receiver can be unregistered only once, which is why onDestroy and the stop action
        // check the flag first.
        unregisterReceiver(connectReceiver);
        unregisterReceiver(userPresentReceiver);
        unregisterReceiver(motionReceiver);
        // true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Stops the ringtone and cancels the alarm notification when BleUtils reports an active one.
     */
    public final void dismissNotification() {
        if (ringtonePlayer != null) {
            ringtonePlayer.stopRingtone();
        }
        if (notificationManager != null) {
            if (BleUtils.hasActiveNotification(notificationManager)) {
                notificationManager.cancel(56598);
            }
        }
    }
}
