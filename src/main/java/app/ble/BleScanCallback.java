/*
 * Collects named BLE scan results into the activity's shared foundDevices list, but only while
 * BleUtils reports Bluetooth permissions for activity.self; results with no device or with a blank
 * name are dropped.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import garlera.app.itag.MainActivity;

/**
 * Callback para lidar com os resultados do scan de BLE.
 */
public final class BleScanCallback extends ScanCallback {

    public final MainActivity activity;

    public BleScanCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onScanResult(final int callbackType, final ScanResult results) {
        super.onScanResult(callbackType, results);

        if (BleUtils.hasBluetoothPermissions(activity.self)) {
            final BluetoothDevice device = results.getDevice();
            if (device != null) {
                final String name = device.getName();
                if (name != null && !name.trim().isEmpty()) {
                    // The contains check stops repeated advertisements from the same device from
                    // adding it more than once.
                    if (!activity.foundDevices.contains(device)) activity.foundDevices.add(device);
                }
            }
        }
    }
}
