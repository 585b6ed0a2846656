/*
 * Turns GATT events from a tag into broadcasts inside the app and into background work. A
 * successful connection starts service discovery and records the connect time. Discovery picks the
 * service and notifying characteristic whose notifications later count as button presses. Two
 * presses close together, well after connecting, enqueue a unique work request. Battery, signal
 * strength and connection changes are broadcast with the device address, and successful
 * alert-level writes are copied into the shared connected-device map.
 */
package app.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import garlera.app.itag.ForegroundService;
import garlera.app.itag.doWorkWorker;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import java.util.List;
import java.util.UUID;

public final class BleGattCallback extends BluetoothGattCallback {

    public final ForegroundService service;
    /**
     * Set by onServicesDiscovered and compared against every changed characteristic; when several
     * services or characteristics qualify, the last one discovered wins.
     */
    public UUID serviceUuid;
    public UUID characteristicUuid;
    /**
     * lastPressTime is the time of the last press that did not trigger, and connectTime is the
     * time of the last successful connection, both in wall-clock milliseconds.
     */
    public long lastPressTime;
    public long connectTime;

    public BleGattCallback(ForegroundService foregroundService) {
        this.service = foregroundService;
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        if (this.serviceUuid.equals(characteristic.getService().getUuid()) 
                && this.characteristicUuid.equals(characteristic.getUuid())) {
            long currentTime = System.currentTimeMillis();
            // A press counts as the second of a double press when it comes less than 2000 ms after
            // the recorded press and more than 10000 ms after connecting. With a connection at 0,
            // presses at 20000 and 21500 enqueue work on the second one, while presses at 5000 and
            // 6000 only update the recorded time. A press that triggers leaves lastPressTime
            // unchanged, so a third press before 22000 triggers again.
            if ((currentTime - this.lastPressTime) < 2000 && (currentTime - this.connectTime) > 10000) {
                ForegroundService foregroundService = this.service;
                WorkManager workManager = WorkManager.getInstance(foregroundService);
                OneTimeWorkRequest.Builder workReq = new OneTimeWorkRequest.Builder(doWorkWorker.class);
                workReq.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
                workReq.addTag("buttonServiceWorkerTag");
                // REPLACE cancels any pending or running work under the same unique name and
                // starts the new request; when the expedited quota is used up, the request runs as
                // ordinary work instead.
                workManager.enqueueUniqueWork("buttonServiceWorker", ExistingWorkPolicy.REPLACE, workReq.build());
            } else {
                this.lastPressTime = currentTime;
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, 
            BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        super.onCharacteristicRead(bluetoothGatt, bluetoothGattCharacteristic, status);
        ForegroundService foregroundService = this.service;
        Intent intent = new Intent("INTENTACTION_BATTERYVALUE");
        intent.putExtra("macaddress", bluetoothGatt.getDevice().getAddress());
        // The key is always present; it keeps this placeholder when a successful read was for some
        // other characteristic.
        intent.putExtra("batteryvalue", "");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (bluetoothGattCharacteristic.getUuid().equals(BleUtils.batteryLevelUuid)) {
                String valueBattery = Integer.toString(
                        bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                intent.putExtra("batteryvalue", valueBattery);
            }
        } else {
            // Any non-success status sends a fixed resource string instead of a number.
            String statusBattery = foregroundService.getString(2131820629);
            intent.putExtra("batteryvalue", statusBattery);
        }
        intent.setPackage(foregroundService.getPackageName());
        foregroundService.sendBroadcast(intent);
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onCharacteristicWrite(BluetoothGatt bluetoothGatt, 
            BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        super.onCharacteristicWrite(bluetoothGatt, bluetoothGattCharacteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (bluetoothGattCharacteristic.getUuid().equals(BleUtils.alertLevelUuid)) {
                String deviceAddressKey = bluetoothGatt.getDevice().getAddress();
                // Failed writes, other characteristics and devices missing from the shared map
                // leave every stored alert level unchanged.
                if (BleUtils.connectedDevices.containsKey(deviceAddressKey)) {
                    int alertValue = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    PairedDevice paired = BleUtils.connectedDevices.get(deviceAddressKey);
                    if (paired != null) {
                        // The alert level that was written is stored in alertLevel.
                        paired.alertLevel.set(alertValue);
                    }
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        ForegroundService foregroundService = this.service;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Discovery, the connect timestamp and the connected broadcast all need both a success
            // status and the permission check. A connection reported without the permissions sends
            // nothing. connectTime feeds the 10-second guard on button presses.
            if (newState == BluetoothProfile.STATE_CONNECTED && BleUtils.hasBluetoothPermissions(foregroundService)) {
                bluetoothGatt.discoverServices();
                this.connectTime = System.currentTimeMillis();
                Intent intent = new Intent("INTENTACTION_CONNECTED");
                intent.putExtra("macaddress", bluetoothGatt.getDevice().getAddress());
                intent.setPackage(foregroundService.getPackageName());
                foregroundService.sendBroadcast(intent);
            }
        } else if (status == BluetoothGatt.GATT_FAILURE) {
            Intent intent2 = new Intent("INTENTACTION_GATTFAILURE");
            intent2.putExtra("macaddress", bluetoothGatt.getDevice().getAddress());
            intent2.setPackage(foregroundService.getPackageName());
            foregroundService.sendBroadcast(intent2);
        }
        // This check ignores the status, so a disconnect is reported with or without an error, and
        // a failure can send both the failure and the disconnect broadcast.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Intent intent3 = new Intent("INTENTACTION_DISCONNECTED");
            intent3.putExtra("macaddress", bluetoothGatt.getDevice().getAddress());
            intent3.setPackage(foregroundService.getPackageName());
            foregroundService.sendBroadcast(intent3);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status) {
        ForegroundService foregroundService = this.service;
        Intent intent = new Intent("INTENTACTION_RSSIVALUE");
        intent.putExtra("macaddress", bluetoothGatt.getDevice().getAddress());
        intent.putExtra("rssivalue", "");
        // Works like onCharacteristicRead: the RSSI goes out as decimal text on success and as the
        // fixed resource string otherwise.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            String valueRssi = Integer.toString(rssi);
            intent.putExtra("rssivalue", valueRssi);
        } else {
            String statusRssi = foregroundService.getString(2131820629);
            intent.putExtra("rssivalue", statusRssi);
        }
        intent.setPackage(foregroundService.getPackageName());
        foregroundService.sendBroadcast(intent);
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        for (BluetoothGattService service : bluetoothGatt.getServices()) {
            // Only the first dash-separated group of the UUID is used, and it is uppercased so
            // that indexOf finds its digits in the table.
            String uuidPrefix = service.getUuid().toString().split("-")[0];
            int uuidValue = 0;
            String hex = "0123456789ABCDEF";
            uuidPrefix = uuidPrefix.toUpperCase();
            // parse the first UUID segment as a hexadecimal number
            for (int index = 0; index < uuidPrefix.length(); index++) {
                // Builds the value digit by digit in base 16. For example, "0000FFE0" gives 65504,
                // which passes the check below, while "0000180F" gives 6159 and is skipped. A
                // character outside the table adds -1.
                uuidValue = (16 * uuidValue) + hex.indexOf(uuidPrefix.charAt(index));
            }
            if (uuidValue > 65000) {
                this.serviceUuid = service.getUuid();
                if (!service.getCharacteristics().isEmpty()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        // Exactly READ plus NOTIFY; any other flag set on the characteristic means it
                        // is not matched.
                        if (characteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
                            this.characteristicUuid = characteristic.getUuid();
                            if (BleUtils.hasBluetoothPermissions(this.service)) {
                                // Local notifications are enabled only when the permission check
                                // passes, but the descriptor write below is attempted either way.
                                bluetoothGatt.setCharacteristicNotification(characteristic, true);
                            }
                            if (!characteristic.getDescriptors().isEmpty()) {
                                List descriptors = characteristic.getDescriptors();
                                // The first descriptor is looked up again by its UUID and set to
                                // the standard enable-notification value, which asks the tag to
                                // start sending notifications.
                                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                                        ((BluetoothGattDescriptor) descriptors.get(0)).getUuid());
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    bluetoothGatt.writeDescriptor(descriptor);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
